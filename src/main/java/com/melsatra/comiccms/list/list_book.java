/*
 * Holds the fields of one book entry, all as strings except the isUpdated flag. Title, pic, uptext
 * and id are fixed at construction, while thisposition, count, imgposition and the flag have
 * setters.
 */
package com.melsatra.comiccms.list;

public class list_book {
    private String title;
    private String pic;
    private String uptext;
    private String id;
    private String thisposition;
    private String count;
    private String imgposition;
    private boolean isUpdated;

    public list_book(String title, String pic, String uptext, String id, String thisposition, String count) {
        this.title = title;
        this.pic = pic;
        this.uptext = uptext;
        this.id = id;
        this.thisposition = thisposition;
        this.count = count;
        // imgposition always starts at "0" and isUpdated at false; only their setters change them.
        this.imgposition = "0";
        this.isUpdated = false; // 默认未更新
    }

    public String getId() {return id;}

    public String getUptext() {return uptext;}

    public String getPic() {return pic;}

    public String getTitle() {return title;}

    public String getCount() {return count;}

    public void setCount(String count) {this.count = count;}

    public String getThisposition() {return thisposition;}

    public void setThisposition(String thisposition) {this.thisposition = thisposition;}

    // 更新状态的 Getter 和 Setter
    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    public String getImgposition() {return imgposition;}

    public void setImgposition(String imgposition) {this.imgposition = imgposition;}
}
