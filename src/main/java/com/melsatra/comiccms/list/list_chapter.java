package com.melsatra.comiccms.list;

public class list_chapter {
    private String bt;
    private String time;
    private String id;

    public list_chapter(String bt, String time, String id) {
        this.bt = bt;
        this.time = time;
        this.id = id;
    }

    public String getBt() {return bt;}

    public void setBt(String bt) {this.bt = bt;}

    public String getTime() {return time;}

    public String getId() {return id;}
}
