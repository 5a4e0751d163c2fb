package com.melsatra.comiccms.list;

import java.util.ArrayList;
import java.util.List;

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

    /** Copies of the chapters, for a download sheet that writes its status into its own rows. */
    public static List<list_chapter> copyOf(List<list_chapter> chapters) {
        List<list_chapter> copies = new ArrayList<>();
        for (list_chapter chapter : chapters) copies.add(new list_chapter(chapter.bt, chapter.time, chapter.id));
        return copies;
    }
}
