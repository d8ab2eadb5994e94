/*
 * Fans each Response out to every registered listener. The set is backed by a ConcurrentHashMap,
 * so adding during dispatch does not throw, and a listener added twice runs once.
 */
package com.draratro.android.http;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ResponseProcessor implements ResponseInterceptor {

    private Set<ResponseInterceptor> listeners = Collections.newSetFromMap(new ConcurrentHashMap<ResponseInterceptor, Boolean>());

    @Override
    public void onIntercept(Response response) {
        for (ResponseInterceptor limit : listeners) {
            limit.onIntercept(response);
        }
    }


    public void addInterceptor(ResponseInterceptor interceptor) {
        listeners.add(interceptor);
    }
}
