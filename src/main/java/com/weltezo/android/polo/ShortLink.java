package com.weltezo.android.polo;

/**
 * Data of generateShortLink: the short form of a share URL.
 */
public class ShortLink {
    public String link;
}
