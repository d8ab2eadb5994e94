/*
 * Represents one emoji meme; equality and hash use only memeId, so two instances with different
 * image URLs still count as the same meme.
 */
package com.draratro.android.article.pojo;

import java.util.Objects;

public class EmotionInfo {
  public String imgUrl;
  public long memeId; // 表情id

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EmotionInfo that = (EmotionInfo) o;
    return memeId == that.memeId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(memeId);
  }

  @Override
  public String toString() {
    return "EmotionInfo{" + "imgUrl='" + imgUrl + '\'' + ", memeId=" + memeId + '}';
  }
}
