/*
 * Represents one emoji category, its first memes and a more-available flag.
 */
package com.draratro.android.article.pojo;

import java.util.List;

public class EmotionCategoryInfo {
  public long categoryId;
  public String categoryName;
  public List<EmotionInfo> memoList;
  public boolean hasMore; // 是否还有更多
}
