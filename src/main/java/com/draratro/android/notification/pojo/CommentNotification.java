/*
 * Comment notification: the shared notification fields plus the comment's id and text.
 */
package com.draratro.android.notification.pojo;

public class CommentNotification extends CommonNotification{

    public long commentId;
    public String commentContent;

}
