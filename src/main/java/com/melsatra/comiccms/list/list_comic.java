package com.melsatra.comiccms.list;

public class list_comic {
    private String title;
    private String serialize;
    private String pic;
    private String id;
    private String content;

    public list_comic(String title, String serialize, String pic, String id, String content) {
        this.title = title;
        this.serialize = serialize;
        this.pic = pic;
        this.id = id;
        this.content = content;
    }

    public String getTitle() {return title;}

    public String getPic() {return pic;}

    public String getId() {return id;}

    public String getContent() {return content;}
}
