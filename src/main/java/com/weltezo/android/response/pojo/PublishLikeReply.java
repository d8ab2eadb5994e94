package com.weltezo.android.response.pojo;

import com.weltezo.android.polo.ShuoshuoInfo;

/**
 * Reply of type PUBLISH_LIKE: someone liked one of the current user's shuoshuo.
 */
public class PublishLikeReply extends CommonReply {
	public ShuoshuoInfo shuoshuoInfo;
}
