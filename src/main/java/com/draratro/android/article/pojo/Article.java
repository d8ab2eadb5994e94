/*
 * Holds an article's content, optional dub audio, cover URLs, extra key-value data and sentence
 * list, on top of the shared fields in BaseArticleInfo. The nested Sentence type carries
 * per-sentence like state, and its equality depends only on id, so sentences can be matched across
 * reloads by id alone.
 */
package com.draratro.android.article.pojo;

import com.draratro.android.edit.pojo.BaseArticleInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Article POJO.
 */
public class Article extends BaseArticleInfo {

  public String content;
  public Dub articleDub;
  public List<String> coverURLList;
  public Map<String, String> extra;
  public List<Sentence> sentenceList;

  @Override
  public String toString() {
    // Includes the inherited fields but leaves out the extra map.
    return "Article{"
        + "content='"
        + content
        + '\''
        + ", articleDub="
        + articleDub
        + ", coverURLList="
        + coverURLList
        + ", sentenceList="
        + sentenceList
        + ", id="
        + id
        + ", title='"
        + title
        + '\''
        + ", shareUrl='"
        + shareUrl
        + '\''
        + ", commentCount="
        + commentCount
        + ", shareCount="
        + shareCount
        + ", likeCount="
        + likeCount
        + ", isFeatured="
        + isFeatured
        + ", isLiked="
        + isLiked
        + ", createTime="
        + createTime
        + ", auditStatus="
        + auditStatus
        + ", tagList="
        + tagList
        + ", userInfo="
        + userInfo
        + ", abstractContent='"
        + abstractContent
        + '\''
        + ", isAnonymous="
        + isAnonymous
        + ", publishState="
        + publishState
        + ", progress="
        + progress
        + '}';
  }

  // 配音相关
  public static class Dub {
    public String title;
    public long duration;
    public String voiceUrl;

    @Override
    public String toString() {
      return "Dub{" +
          "duration=" + duration +
          ", title='" + title + '\'' +
          ", voiceUrl='" + voiceUrl + '\'' +
          '}';
    }
  }

  public static class Sentence {

    /**
     * Like and unlike action values for a sentence, matching the 1/-1 convention used for comment
     * likes.
     */
    public static final int SENTENCE_LIKE = 1;
    public static final int SENTENCE_UNLIKE = -1;

    public String content;
    public long id;
    public int isSaying;

    public int likeNum;

    public List<String> likeUserAvatarList;

    public int isLiked;

    @Override
    public String toString() {
      return "Sentence{"
          + "content='"
          + content
          + '\''
          + ", id="
          + id
          + ", isSaying="
          + isSaying
          + ", likeNum="
          + likeNum
          + ", likeUserAvatarList="
          + likeUserAvatarList
          + ", isLiked="
          + isLiked
          + '}';
    }

    /**
     * True only when isLiked is exactly 1; 0 and any other value count as not liked.
     */
    public boolean isLiked() {
      return isLiked == 1;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Uses getClass rather than instanceof, so a subclass instance never equals a plain Sentence
      // with the same id.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Sentence sentence = (Sentence) o;
      return id == sentence.id;
    }

    @Override
    public int hashCode() {
      return Objects.hash(id);
    }
  }
}
