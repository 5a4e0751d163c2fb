package com.melsatra.comiccms.list;

public class list_comicimage {
    private String imageurl;

    public list_comicimage(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getImageurl() {return imageurl;}
}
