/*
 * Holds a user id in a public field that anyone can change. toString prints it as
 * UserIdImage{userId=N}.
 */
package com.weltezo.android.userid;

public class UserIdImage {

    public long userId;

    @Override
    public String toString() {
        return "UserIdImage{" +
                "userId=" + userId +
                '}';
    }
}
