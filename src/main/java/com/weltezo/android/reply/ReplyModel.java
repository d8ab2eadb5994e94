package com.weltezo.android.reply;

/**
 * State of the reply the current user is writing to a response; held by the response item it
 * belongs to.
 */
public class ReplyModel {
}
