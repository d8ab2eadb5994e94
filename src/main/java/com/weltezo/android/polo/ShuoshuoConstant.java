/*
 * Source-only IntDef annotations let lint check ints against allowed post material types, post
 * types and page types.
 */
package com.weltezo.android.polo;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShuoshuoConstant {

    /**
     * SOURCE retention keeps the check at compile time; nothing is kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PublicShuoshuoMaterialType.RESPONSE,
            PublicShuoshuoMaterialType.TOPIC,
            PublicShuoshuoMaterialType.TOPIC_FOLLOW_UP
    })
    public @interface PublicShuoshuoMaterialType {
        int RESPONSE = 1; // 响应式
        int TOPIC = 5; // 拟态式
        int TOPIC_FOLLOW_UP = 6; // 拟态式--后续说说

        // 带个默认的类型
        int DEFAULT = 100; // 仅仅作为标志位，真正的type 是 RESPONSE、TOPIC、TOPIC_FOLLOW_UP 其中一个
    }

    /**
     * 100 is REPLAY_RESPONSE here but DEFAULT in PublicShuoshuoMaterialType, and 1 appears in all
     * three sets, so a bare int doesn't show which set it came from.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ShuoshuoType.PRIVATE,
            ShuoshuoType.PUBLIC,
            ShuoshuoType.PUBLIC_FOLLOW_UP,
            ShuoshuoType.DEFAULT,
            ShuoshuoType.REPLAY_RESPONSE
    })
    public @interface ShuoshuoType {
        // 常规的说说类型
        int PRIVATE = 1;
        int PUBLIC = 10;
        int PUBLIC_FOLLOW_UP = 11;


        // 带个默认的类型
        int DEFAULT = 12; // 仅仅作为标志位，真正的type 是PRIVATE、PUBLIC、PUBLIC_FOLLOW_UP 其中一个

        // 带回复的瀑布流
        int REPLAY_RESPONSE = 100;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            ShuoshuoPageType.PUBLIC,
            ShuoshuoPageType.PRIVATE
    })
    public @interface ShuoshuoPageType {
        // 公共页面
        int PUBLIC = 1;
        // 个人页面
        int PRIVATE = 2;
    }
}
