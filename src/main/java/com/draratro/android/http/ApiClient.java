/*
 * Hands out Retrofit service proxies that run over the signed OkHttp client from
 * OkHttpClientHolder, use RxJava2 call adapters and share one GsonConverterFactory. getInstance
 * returns the single ApiClient. getApiService asks getService for APIService at BASE_URL, and
 * getService builds each service class once and then caches it. addResponseInterceptor hands an
 * interceptor to the shared converter factory, which is the same object every built service uses.
 */
package com.draratro.android.http;

import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.converter.GsonConverterFactory;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Retrofit2 API接口
 */

public class ApiClient {

    private static final String IP_DEBUG = "http://gateway-daily.example";
    private static final String IP_ONLINE = "https://api.example";

    /**
     * Fixed from AppGlobals.isDebug() when the class loads; the system property "api.base.url"
     * points it at another server (the backend stand-in on this machine).
     */
    public static final String BASE_URL = System.getProperty("api.base.url", AppGlobals.isDebug() ? IP_DEBUG : IP_ONLINE);


    /**
     * One factory instance is given to every Retrofit built in getService, so an interceptor set
     * through addResponseInterceptor lands on the object all services share.
     */
    private static GsonConverterFactory interceptorGroup = GsonConverterFactory.create();

    /*存储 OkHttp 创建的 retrofit2的 Service对象*/
    private static Map<Class<?>, Object> serviceCache = new HashMap<>();

    private static ApiClient instance = null;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    private ApiClient() {
    }

    public APIService getApiService() {
        return getService(APIService.class, BASE_URL);
    }

    /**
     * The cache is keyed by service class only, so the base URL of the first call wins. After
     * getService(X, urlA), a call to getService(X, urlB) returns the proxy bound to urlA. The
     * method is synchronized so two threads cannot both build and store a service for the same
     * class.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> serviceClass, String baseUrl) {
        Object service = serviceCache.get(serviceClass);
        if (service == null) {
            service = new Retrofit.Builder()
                    .client(OkHttpClientHolder.getInstance().getSignedClient())
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(interceptorGroup)
                    .build()
                    .create(serviceClass);
            serviceCache.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * 可设置多个拦截器 不需要传回调直接设置 （eg:response->设备被挤下线）
     */
    public void addResponseInterceptor(ResponseInterceptor interceptor) {
        interceptorGroup.setInterceptor(interceptor);
    }

}
