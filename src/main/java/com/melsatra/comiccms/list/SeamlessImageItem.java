/*
 * Describes one entry in a flat list that mixes chapter images, chapter headers, a loading row and
 * an end row, with getType telling which kind the entry is.
 */
package com.melsatra.comiccms.list;

public class SeamlessImageItem {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_CHAPTER_HEADER = 1;
    public static final int TYPE_LOADING = 2;
    public static final int TYPE_END = 3;
    
    private int type;
    private String imageUrl;
    private int chapterIndex;
    private String chapterName;
    private int imageIndexInChapter;
    private int totalImagesInChapter;
    
    /**
     * Sets only the type; every other field keeps its default (null strings, zero ints), and the
     * type is not checked against the four constants.
     */
    public SeamlessImageItem(int type) {
        this.type = type;
    }
    
    /**
     * Only image items carry a URL and a place within the chapter; imageIndexInChapter and
     * totalImagesInChapter are stored as given, without range checks.
     */
    public static SeamlessImageItem createImage(String imageUrl, int chapterIndex, 
                                               String chapterName, int imageIndexInChapter, 
                                               int totalImagesInChapter) {
        SeamlessImageItem item = new SeamlessImageItem(TYPE_IMAGE);
        item.imageUrl = imageUrl;
        item.chapterIndex = chapterIndex;
        item.chapterName = chapterName;
        item.imageIndexInChapter = imageIndexInChapter;
        item.totalImagesInChapter = totalImagesInChapter;
        return item;
    }
    
    public static SeamlessImageItem createChapterHeader(int chapterIndex, String chapterName) {
        SeamlessImageItem item = new SeamlessImageItem(TYPE_CHAPTER_HEADER);
        item.chapterIndex = chapterIndex;
        item.chapterName = chapterName;
        return item;
    }
    
    /**
     * Loading and end items carry no data, so their getters return null or 0; check getType first.
     */
    public static SeamlessImageItem createLoading() {
        return new SeamlessImageItem(TYPE_LOADING);
    }
    
    public static SeamlessImageItem createEnd() {
        return new SeamlessImageItem(TYPE_END);
    }
    
    // Getters
    public int getType() { return type; }
    public String getImageUrl() { return imageUrl; }
    public int getChapterIndex() { return chapterIndex; }
    public String getChapterName() { return chapterName; }
    public int getImageIndexInChapter() { return imageIndexInChapter; }
    public int getTotalImagesInChapter() { return totalImagesInChapter; }
}
