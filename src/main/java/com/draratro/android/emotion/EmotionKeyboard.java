/*
 * Holds only a callback interface for emotion button clicks that returns a boolean.
 */
package com.draratro.android.emotion;

import android.view.View;

public class EmotionKeyboard {

    //----------------------------内部接口---------------------------------------
    public interface OnEmotionButtonOnClickListener {
        boolean onEmotionButtonOnClickListener(View view);
    }
}
