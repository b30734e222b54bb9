/*
 * Serializable holder for one found video, so that a list of them can travel in a Bundle to the
 * chooser dialog. Width and height are kept as strings and are only joined as text into labels
 * such as "400 x 224".
 */
package com.fenbelor.wfbdownloader.model;

import java.io.Serializable;

public class Video implements Serializable {
    private String url;
    private String width;
    private String height;
    private String title;
    private String description;
    private String image_url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
