/*
 * Plain comment model; toString labels commentId as id and userInfo as fromUserInfo.
 */
package com.weltezo.android.polo;

public class Comment {
    public int commentId;
    public int contentType;
    public String text;
    public User userInfo;

    @Override
    public String toString() {
        return "Comment{" +
                "id=" + commentId +
                ", contentType=" + contentType +
                ", text='" + text + '\'' +
                ", fromUserInfo=" + userInfo +
                '}';
    }
}
