/*
 * Holds a photo's path and tag with a CLEAR or SAVE flag; a plain mutable holder with a full
 * constructor, an empty one, and a getter and setter for each field.
 */
package com.zalsano.autolocator.events;

public class PhotoChangeEvent {

    private String photoPath;
    private String photoTag;
    private Flag flag;

    public PhotoChangeEvent(String photoPath, String photoTag, Flag flag) {
        this.photoPath = photoPath;
        this.photoTag = photoTag;
        this.flag = flag;
    }

    public PhotoChangeEvent() {
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    /**
     * Only two values exist, and nothing here ties a flag to the path or tag, so any combination
     * can be set.
     */
    public enum Flag {
        CLEAR, SAVE
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoTag() {
        return photoTag;
    }

    public void setPhotoTag(String photoTag) {
        this.photoTag = photoTag;
    }
}
