/*
 * Base type for received-reply rows. It holds the fields every kind shares, and Gson picks the
 * concrete subclass from the JSON "replyType" field through the nested adapter factory.
 */
package com.weltezo.android.response.pojo;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@JsonAdapter(CommonReply.JsonAdapterFactory.class)
public class CommonReply {
	public long createTime;
	public User user;
	/**
	 * 0 marks an unread row; the like list's click handler sets it to 1.
	 */
	public int  readState;
	public int flag;

	@Retention(RetentionPolicy.SOURCE)
	public static @interface Type {
		int PUBLISH_REPLY = 1;
		int PUBLISH_LIKE  = 2;
		int COMMENT_LIKE  = 3;
		int COMMENT_REPLY = 4;
	}

	public static final class JsonAdapterFactory extends RuntimeTypeAdapterFactory<CommonReply> {
		public JsonAdapterFactory() {
			// "replyType" is the JSON field whose value selects the registered subtype.
			super(CommonReply.class, "replyType", true);
			// Only two kinds are registered, keyed by the string forms "2" and "3"; any other
			// replyType value has no subclass registered here.
			registerSubtype(PublishLikeReply.class, String.valueOf(Type.PUBLISH_LIKE));
			registerSubtype(CommentLikeReply.class, String.valueOf(Type.COMMENT_LIKE));
		}
	}

}
