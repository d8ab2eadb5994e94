package com.weltezo.android.response.pojo;

/**
 * Reply of type COMMENT_LIKE: someone liked one of the current user's comments.
 */
public class CommentLikeReply extends CommonReply {
	public CommentInfo commentInfo;
}
