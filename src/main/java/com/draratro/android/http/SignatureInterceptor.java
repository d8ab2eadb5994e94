/*
 * Adds the common parameters to each outgoing request and, when built with signed true, a
 * qr-signature header. intercept starts a sampled stat record and places the parameters according
 * to the request's shape. It signs them together with the request's own parameters, adds
 * network-type, request-id and config-version headers, then proceeds and reports the outcome to
 * PendingRequests. A 200 response whose ucic-config-update header is 1 makes ResManager request an
 * update.
 */
package com.draratro.android.http;

import android.util.ArrayMap;

import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.SecurityGuardHelper;
import com.melbelio.easylib.network.NetworkUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.draratro.android.res.ResManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 将签名数据置于 Header 和 POST 请求参数中
 */

public class SignatureInterceptor implements Interceptor {


    private boolean signed;


    public SignatureInterceptor(boolean signed) {
        this.signed = signed;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        /*请求的唯一id*/
        String reqId = UUID.randomUUID().toString();
        // The same id is sent as qr-request-id below, so the stat record and the outgoing request
        // carry one id.
        PendingRequests.getInstance().recordStart(reqId, originalRequest.url().url());

        /*处理URL*/
        HttpUrl.Builder urlBuilder = originalRequest.url()
                .newBuilder()
                .scheme(originalRequest.url().scheme())
                .host(originalRequest.url().host()); /*不包含协议、Host地址和参数的URL剩下的主要部分*/

        final Map<String, String> allParams = HttpUtils.getCommonParams();

        // Only null values are removed; empty strings are kept and sent, since isNull checks for
        // null alone.
        removeNullValues(allParams);

        final Set<String> paramsKeys = allParams.keySet();
        Iterator<String> paramsIt;
        Request.Builder requestBuilder = null;

        if (originalRequest.method().equals("POST")) {
            // A JSON body is left as it is, and the common parameters travel as headers instead,
            // one header per key.
            if (originalRequest.body() instanceof JsonRequestBody) {
                /*请求的Post参数是json格式，则直接再添加*/
                requestBuilder = originalRequest.newBuilder();
                paramsIt = paramsKeys.iterator();

                while (paramsIt.hasNext()) {
                    String key = paramsIt.next();
                    String value = allParams.get(key);

                    if (!isNull(value)) {
                        requestBuilder.header(key, value);
                    }
                }
            } else if (originalRequest.body() instanceof FormBody) {
                /*请求的Post参数是Map结构，则解析参数，生成新的请求的Map结构Body*/
                FormBody.Builder formBuilder = new FormBody.Builder(Charset.forName("UTF-8"));
                FormBody formBody = (FormBody) originalRequest.body();

                // Original pairs are copied in encoded form so they are not encoded a second time;
                // the common parameters are added after them with add, which encodes them.
                for (int index = 0; index < formBody.size(); index++) {
                    formBuilder.addEncoded(
                            formBody.encodedName(index),
                            formBody.encodedValue(index)
                    );
                }

                paramsIt = paramsKeys.iterator();
                while (paramsIt.hasNext()) {
                    String key = paramsIt.next();
                    String value = allParams.get(key);

                    if (!isNull(value)) {
                        formBuilder.add(key, value);
                    }
                }

                FormBody newFormBody = formBuilder.build();
                requestBuilder = originalRequest.newBuilder().post(newFormBody);
            } else if (originalRequest.body().contentLength() == 0) {
                /*若 POST 内无信息，即可以视为 Params 在 URL中*/
                FormBody.Builder formBuilder = new FormBody.Builder(Charset.forName("UTF-8"));
                // Reached for a POST whose body is neither JSON nor a form and is empty; that body
                // is replaced by a form holding only the common parameters.
                paramsIt = paramsKeys.iterator();

                while (paramsIt.hasNext()) {
                    String key = paramsIt.next();
                    String value = allParams.get(key);

                    if (!isNull(value)) {
                        formBuilder.add(key, value);
                    }
                }

                FormBody formBody = formBuilder.build();
                requestBuilder = originalRequest.newBuilder().post(formBody);
            }

        } else {
            /*直接将原请求URL中Params参数添加到新的URL上*/
            paramsIt = paramsKeys.iterator();
            while (paramsIt.hasNext()) {

                String key = paramsIt.next();
                String value = allParams.get(key);

                if (!isNull(value)) {
                    urlBuilder.addQueryParameter(key, value);
                }
            }
        }

        // Non-POST requests get the URL now carrying the common parameters. A POST whose body is
        // not JSON, not a form and not empty also lands here, keeping its method, body and
        // unchanged URL, so it carries no common parameters.
        if (requestBuilder == null) {
            requestBuilder = originalRequest.newBuilder()
                    .method(originalRequest.method(), originalRequest.body())
                    .url(urlBuilder.build());

        }

        String pageId = ResManager.getInstance().getSnapshotId();

        if (signed) {
            // The signature is computed from the original request, not the rebuilt one, so the
            // common parameters enter it only through allParams.
            requestBuilder.header("qr-signature", computeSignature(allParams, originalRequest));
        }

        // String.valueOf turns a null snapshot id into the text "null" in the header.
        Request finalRequest = requestBuilder
                .header("qr-network-type", NetworkUtils.getNetworkType(AppGlobals.getAppContext()))
                .header("qr-request-id", reqId)
                .header("ucic-config-v", String.valueOf(pageId))
                .build();
        Response response;
        try {
            response = chain.proceed(finalRequest);
        } catch (Throwable t) {
            // Any failure, including one from a later interceptor, is recorded before being
            // rethrown unchanged.
            PendingRequests.getInstance().recordError(reqId, t);
            throw t;
        }
        PendingRequests.getInstance().recordHttpResponse(reqId, response);
        if (response.code() == 200) {
            try {
                // A missing header reads as 0. A value that is not an integer throws, and the
                // catch below ignores it, so the response is returned either way.
                boolean requiredUpdate = 1 == Integer.valueOf(response.header("ucic-config-update", "0"));
                if (requiredUpdate) {
                    ResManager.getInstance().requestUpdate();
                }
            }catch (Throwable ignore) {
            }
        }

        return response;
    }

    /**
     * Only form POST bodies and URL queries contribute; a JSON or other POST body adds nothing to
     * the signed string.
     */
    private Map<String, String> extractRequestParams(Request request) {
        if (request.method().equals("POST")) {
            if (request.body() instanceof FormBody) {
                return extractFormParams((FormBody) request.body());
            }
            return Collections.emptyMap();
        }
        return extractUrlParams(request.url());
    }

    private Map<String, String> extractUrlParams(HttpUrl url) {
        Map<String, String> map = new ArrayMap<>();
        int count = url.querySize();
        for (int i = 0; i < count; i++) {
            String key = url.queryParameterName(i);
            String value = url.queryParameterValue(i);
            // A query name without a value has a null value and is skipped. A repeated name keeps
            // its last value, so ?a=1&a=2 gives a=2.
            if (!isNull(key) && !isNull(value)) {
                map.put(key, value);
            }
        }
        AppLogger.debug("getSpecificParams = " + map);
        return map;
    }

    private Map<String, String> extractFormParams(FormBody formBody) {
        Map<String, String> map = new ArrayMap<>();
        int count = formBody.size();
        // Uses decoded names and values, while intercept copies the encoded forms, so the signed
        // string is built from decoded text.
        for (int i = 0; i < count; i++) {
            String key = formBody.name(i);
            String value = formBody.value(i);
            if (!isNull(key) && !isNull(value)) {
                map.put(key, value);
            }
        }
        AppLogger.debug("getSpecificParams = " + map);
        return map;
    }


    private String computeSignature(Map<String, String> commonParams, Request request) {
        // Request parameters are merged after the common ones, so a request key equal to a common
        // key replaces its value in the signed string; for example, a form field vc=9 wins over
        // the common vc.
        TreeMap<String, String> map = new TreeMap<>(commonParams);
        map.putAll(extractRequestParams(request));
        String params = HttpUtils.toQueryString(map);
        String signature = SecurityGuardHelper.getInstance().sign(params);
        AppLogger.debug("appid=%s, commonParams=%s", AppKeys.appKey, commonParams);
        AppLogger.debug("appid=%s, signature=%s, params=%s", AppKeys.appKey, signature, params);
        return signature;
    }

    private void removeNullValues(Map<String, String> params) {
        // Removing through the key-set iterator deletes the map entry without a
        // ConcurrentModificationException.
        Iterator<String> keyIt = params.keySet().iterator();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            final String value = params.get(key);
            if (isNull(value)) {
                keyIt.remove();
            }
        }
    }

    private static boolean isNull(CharSequence s) {
        return s == null;
    }
}
