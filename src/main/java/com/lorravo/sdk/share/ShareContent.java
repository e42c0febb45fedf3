/*
 * Holds the title, description, link and image of a Facebook share; only the title and description
 * have setters, so contentUrl and imageUrl cannot be set through this class's methods.
 */
package com.lorravo.sdk.share;

/** What a Facebook share posts. */
public class ShareContent {
    private String contentTitle;
    private String contentDescription;
    private String contentUrl;
    private String imageUrl;

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
