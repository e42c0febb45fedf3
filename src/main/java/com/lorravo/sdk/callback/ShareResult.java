/*
 * Share outcome carrying the posted id; unlike the init and login results it sets no type itself.
 */
package com.lorravo.sdk.callback;

public class ShareResult extends Result {
    private String postId;

    public void setPostId(String postId) {
        this.postId = postId;
    }
}
