/*
 * Plain mutable holder for one advertised app: a title, an image URL and an app URL, each read and
 * written through its own getter and setter, all null until set.
 */
package com.pelrara.color.flashlight.Model;

public class AdsModel {

    private String title, imageUrl;
    private String urlApp;

    public String getUrlApp() {
        return urlApp;
    }

    public void setUrlApp(String urlApp) {
        this.urlApp = urlApp;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String gettitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
