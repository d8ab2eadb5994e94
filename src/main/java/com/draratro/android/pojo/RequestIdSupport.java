/*
 * Lets an item carry the request id under which it was fetched.
 */
package com.draratro.android.pojo;

public interface RequestIdSupport {

    void setRequestId(String requestId);

    String getRequestId();
}
