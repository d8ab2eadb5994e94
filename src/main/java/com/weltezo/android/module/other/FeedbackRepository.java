/*
 * Sends a user feedback record as a signed form POST and hands back the parsed reply as an RxJava
 * Observable. submitFeedback fills in the content fields. postSignedForm adds shared user and
 * device fields, drops null entries, signs the map and builds the form body. requestObservable
 * wraps the call so that nothing goes over the network until someone subscribes. The caller's map
 * is changed in place along the way, so it must be mutable.
 */
package com.weltezo.android.module.other;

import android.os.Build;

import com.google.gson.Gson;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.FeedbackResponse;
import com.weltezo.android.util.PackageInfoUtil;
import com.weltezo.android.util.ChannelUtils;
import com.weltezo.android.util.Md5Utils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.HttpLoggingInterceptor;
import com.draratro.android.log.AppLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

public class FeedbackRepository {

    /**
     * A single client serves every request from this instance, and its interceptor logs full
     * request and response bodies.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .build();
    private Gson gson = new Gson();

    /**
     * A null qq value is allowed here, because removeNullEntries drops it before the map is
     * signed.
     */
    public Observable<FeedbackResponse> submitFeedback(String content, String qq) {
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("qq_number", qq);
        //注意这里是https; the system property "feedback.base.url" points it at another host
        return postSignedForm(System.getProperty("feedback.base.url", "https://feedback-center.example/") + "kf/feedback/api/submit_record",
                params);
    }

    /**
     * Order matters here. Common fields are merged after the caller's, so they win on a shared
     * key. Nulls are pruned before signing so that neither the signature string nor the form body
     * ever sees a null value.
     */
    public Observable<FeedbackResponse> postSignedForm(String url, Map<String, String> params) {
        params.putAll(commonParams());
        removeNullEntries(params);
        RequestBody formBody = buildSignedBody(params);
        return requestObservable(new Request.Builder()
                .url(url)
                .post(formBody)
                .build());
    }

    /**
     * The Observable is cold: execute() blocks on the subscribing thread, so the caller must
     * choose a background scheduler. A 2xx reply emits one parsed FeedbackResponse and then
     * completes. Any other status emits an HttpException that carries the code and the body text.
     * IOException is routed to onError, and RxJava's create also routes anything else thrown in
     * subscribe, such as a Gson parse failure, to onError.
     */
    private Observable<FeedbackResponse> requestObservable(final Request request) {
        return Observable.create(new ObservableOnSubscribe<FeedbackResponse>() {
            @Override
            public void subscribe(ObservableEmitter<FeedbackResponse> emitter) throws Exception {
                try {
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        FeedbackResponse resp = gson.fromJson(body, FeedbackResponse.class);
                        emitter.onNext(resp);
                        emitter.onComplete();
                    } else {
                        emitter.onError(HttpException.buildHttpException(
                                response.code(),
                                new Exception(response.body().string())));
                    }
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Fields are rebuilt on every call. timestamp and nonce come from two separate clock reads, so
     * they can differ by a millisecond.
     */
    private Map<String, String> commonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("feedback_type", "0");
        params.put("uid", String.valueOf(UserManager.getInstance().getUserId()));
        params.put("type", "1");
        params.put("instance", "weltezo");
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("nonce", String.valueOf(System.currentTimeMillis()));
        params.put("secret", "YOUR_FEEDBACK_SECRET");
        params.put("pfid", "145");
        params.put("channel", ChannelUtils.getChannel());
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("platfrom", "android");
        params.put("uc_param", buildUcParam());
        return params;
    }

    /**
     * The MD5 input starts with instance, secret and nonce concatenated, followed by key=value for
     * each remaining key in ascending String order, with no separators. Only sign, nonce,
     * timestamp and instance are skipped, so secret appears a second time. For example, {a=1, b=2,
     * instance=I, secret=S, nonce=N} produces "ISNa=1b=2secret=S".
     */
    private String createSignature(Map<String, String> params) {
        Map<String, String> treeMap = new TreeMap<>(params);
        // the secret is kept out of the log
        Map<String, String> loggedParams = new TreeMap<>(params);
        loggedParams.remove("secret");
        AppLogger.debug("params = %s", loggedParams);
        StringBuilder builder = new StringBuilder();
        builder.append(params.get("instance"));
        builder.append(params.get("secret"));
        builder.append(params.get("nonce"));

        for (String key : treeMap.keySet()) {
            if ("sign".equals(key) || "nonce".equals(key)
                    || "timestamp".equals(key)
                    || "instance".equals(key)) {
                continue;
            }
            builder.append(key);
            builder.append("=");
            builder.append(params.get(key));
        }
        String tmp = builder.toString();

        String sign = Md5Utils.toMd5(tmp);
        AppLogger.debug("after sign = %s", sign);
        return sign;
    }

    /**
     * The signature is computed before "sign" is put into the map, so it never covers itself. Form
     * field order follows HashMap iteration, which does not affect the sorted signature.
     */
    private RequestBody buildSignedBody(Map<String, String> params) {
        String sign = createSignature(params);
        params.put("sign", sign);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        for (String key : params.keySet()) {
            formBodyBuilder.add(key, params.get(key));
        }
        return formBodyBuilder.build();
    }

    /**
     * Joins the fields as key=value pairs separated by &, in HashMap iteration order, and then
     * removes the trailing &. The map is never empty, so deleteCharAt always has a character to
     * drop. Values are not URL-encoded, and ss is written as width*height, for example 1080*1920.
     */
    private String buildUcParam() {
        Map<String, String> params = new HashMap<>();
        params.put("sn", String.valueOf(UserManager.getInstance().getUserId()));
        params.put("fr", "android");
        params.put("ve", PackageInfoUtil.getVersionName(AppGlobals.getAppContext()));
        params.put("ch", ChannelUtils.getChannel());
        params.put("ut", com.ut.device.UTDevice.getUtdid(AppGlobals.getAppContext()));
        params.put("ds", com.ut.device.UTDevice.getUtdid(AppGlobals.getAppContext()));
        params.put("mi", android.os.Build.MODEL);
        params.put("ss", ScreenUtils.getScreenWidth() + "*" + ScreenUtils.getScreenHeight());
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            builder.append(key);
            builder.append("=");
            builder.append(params.get(key));
            builder.append("&");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Entries are removed through the key iterator, which avoids a ConcurrentModificationException
     * during the loop. A HashMap also accepts a null key, and that key is removed here too.
     */
    private void removeNullEntries(Map<String, String> params) {
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (params.get(key) == null || key == null) {
                keys.remove();
            }
        }
    }

}
