/*
 * Plain data holder for a comment's ids, its reply target and type, and its text, plus source-only
 * constants for its content kind.
 */
package com.weltezo.android.response.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CommentInfo {

	public int    commentId;
	public int    replyToId;
	public int    replyType;
	public String content;
	/**
	 * Read by the like list's click handler as the post to open for a comment like.
	 */
	public int publishId;

	// int content type text:1,voice:2
	@Retention(RetentionPolicy.SOURCE)
	public @interface ContentType {
		int TEXT = 1;
		int VOICE = 2;
	}
}
