/*
 * Single-replier message: getUser returns the replier, and validity also needs that replier to be
 * non-null.
 */
package com.weltezo.android.polo;

public class AuthorThankBack extends UserResponse {
    public User replierUserInfo;

    @Override
    public User getUser() {
        return replierUserInfo;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && replierUserInfo != null;
    }
}
