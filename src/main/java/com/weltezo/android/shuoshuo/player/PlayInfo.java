/*
 * Mutable fields describing what the player notification shows; hasCover counts a resource id only
 * when it is positive, since it defaults to -1.
 */
package com.weltezo.android.shuoshuo.player;

import android.graphics.Bitmap;
import android.net.Uri;

public class PlayInfo {

    public Bitmap cover;
    public int coverResId = -1;
    public Uri coverUri;
    public String title, artist;
    public boolean playing, prevEnabled, nextEnabled;

    public boolean hasCover() {
        return cover != null || coverResId > 0 || coverUri != null;
    }
}
