/*
 * Callback that receives each API Response handed to it.
 */
package com.draratro.android.http;

public interface ResponseInterceptor {

    void onIntercept(Response response);
}
