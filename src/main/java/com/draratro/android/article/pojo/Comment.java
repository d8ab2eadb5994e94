/*
 * Models a comment and its nested replies for Gson. The JSON "bizType" value picks the concrete
 * class: "11" produces a VoteComment, and any other value falls back to a plain Comment.
 */
package com.draratro.android.article.pojo;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;
import com.draratro.android.module.vote.pojo.VoteComment;

import java.util.List;

@JsonAdapter(Comment.JsonAdapterFactory.class)
public class Comment {

  public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<Comment> {

    public JsonAdapterFactory() {
      super(Comment.class, "bizType", true);
      registerUnknownType(Comment.class);

      registerSubtype(VoteComment.class, String.valueOf(11));
    }
  }

  public long id;

  public String content;
  public User toUserInfo;
  public User fromUserInfo;
  public List<Comment> subCommentList;
  public int bizType;
  public long createTime;
  public int subCommentNum;
  public int likeNum;
  public int isFeatured;
  /**
   * 1 means the current user has liked the comment; CommentModel compares against 1.
   */
  public int isLiked;
  public String imgUrl;
}
