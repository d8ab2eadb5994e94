package com.weltezo.android.message.pojo;

/**
 * Data of isUserBlacklisted: whether the current user has put the contact on the blacklist.
 */
public class CheckUserBlacklist {
    public Boolean isBlacklisted;
}
