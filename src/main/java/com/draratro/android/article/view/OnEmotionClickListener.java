/*
 * Callback that EmotionListFragment calls with the tapped emotion's EmotionInfo.
 */
package com.draratro.android.article.view;

import com.draratro.android.article.pojo.EmotionInfo;

public interface OnEmotionClickListener {

    void onClick(EmotionInfo emotion);
}
