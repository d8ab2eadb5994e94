/*
 * Contract a caller fills in to describe content to share, with shareType choosing between a link
 * and a local image.
 */
package com.weltezo.android.manager.social;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface  IShareInfo
{

    String shareTitle();

    String shareDesc();

    String shareText();

    String shareUrl();

    int shareType();

    String localImagePath();


    @Retention(RetentionPolicy.SOURCE)
    @interface ShareType
    {
        int TYPE_LINK = 0x01;
        int TYPE_IMAGE = 0x02;
    }

}
