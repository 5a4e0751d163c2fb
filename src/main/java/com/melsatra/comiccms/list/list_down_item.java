package com.melsatra.comiccms.list;

public class list_down_item {
    private String name;
    private String size;

    public list_down_item(String name, String size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {return name;}

    public String getSize() {return size;}
}
