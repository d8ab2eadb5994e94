/*
 * Picks a card color theme from an author's gender and maps theme ids to gradient drawables.
 * Gender 1 draws from themes 3 and 4, and any other value draws from 1 and 2. getBackgroundRes
 * turns a theme into a drawable id and returns -1 for ids outside 1 to 4.
 */
package com.draratro.android.qa;

import com.draratro.android.R;

import java.util.Random;

public class CardGradient {
    private static final int[] maleThemeIds = new int[] {3,4};
    private static final int[] femaleThemeIds = new int[] {1,2};

    private static final Random random = new Random();

    public static int randomThemeIdForGender(int gender) {
        int[] ids;
        if (gender == 1) {
            ids = maleThemeIds;
        } else {
            ids = femaleThemeIds;
        }

        // With two ids the remainder is 0 or 1. Even Math.abs(Integer.MIN_VALUE), which stays
        // negative, gives index 0 because it is even.
        return ids[Math.abs(random.nextInt()) % ids.length];
    }

    public static int randomBackgroundForGender(int gender) {
        return getBackgroundRes(randomThemeIdForGender(gender));
    }

    public static int getBackgroundRes(int colorTheme) {
        int bgRes = -1;
        switch (colorTheme) {
            case 1:
                bgRes = R.drawable.bg_qa_card_gradient_red;
                break;
            case 2:
                bgRes = R.drawable.bg_qa_card_gradient_yellow;
                break;
            case 3:
                bgRes = R.drawable.bg_qa_card_gradient_blue;
                break;
            case 4:
                bgRes = R.drawable.bg_qa_card_gradient_purple;
                break;
        }
        return bgRes;
    }
}
