/*
 * Uploads local files to Alibaba Cloud OSS with STS credentials and reports progress and results
 * through OSSUploadDispatcher. A caller builds an OSSUploadInfo with createUploadInfo, which
 * hashes the file and derives the object key, then passes it to startUpload. When no client is
 * ready, startUpload uses a cached token from preferences or requests a new one, builds the client
 * in initOss, and then runs doUpload on the main thread. While a token request is in flight, other
 * callers poll again every 100 ms. A service error resets readiness and clears the cached token.
 */
package com.weltezo.android.manager.oss;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.callback.OSSRetryCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.weltezo.android.polo.OssToken;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 阿里云的文件上传
 */

public class OSSUploadManager {

    private static final String KEY_OSS_TOKEN = "key_oss_token";

    private static OSSUploadManager instance;

    /**
     * Holds the infos passed to startUpload, each added once. Only the cancel methods remove
     * entries, so finished uploads stay in the list. It is a plain ArrayList with no locking.
     */
    private List<OSSUploadInfo> uploadInfos = new ArrayList<>();

    private OssToken ossToken;

    /**
     * Set while a token fetch started by startUpload is running, so other startUpload calls poll
     * again instead of starting a second fetch. doFinally clears it on success and on error.
     */
    private boolean tokenRequesting;
    private OSS oss;
    /**
     * True only after initOss has built a client; any service error in doUpload sets it back to
     * false, so the next startUpload fetches a token again.
     */
    private boolean ossReady;

    private OSSUploadManager() {

    }

    public static OSSUploadManager getInstance() {
        if (instance == null) {
            synchronized (OSSUploadManager.class) {
                if (instance == null) {
                    instance = new OSSUploadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before doUpload, which reads both oss and ossToken. It replaces any earlier client,
     * and startUpload calls it from the token stream's doOnNext, before the switch to the main
     * thread.
     */
    private synchronized void initOss(OssToken ossToken) {
        this.ossToken = ossToken;
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                ossToken.accessKeyId,
                ossToken.accessKeySecret,
                ossToken.securityToken);

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(5); // 失败后最大重试次数，5次

        if (AppGlobals.isDebug()) {
            OSSLog.enableLog();
        }

        oss = new OSSClient(AppGlobals.getApplication(), ossToken.endPoint, credentialProvider, conf);
        ossReady = true;
    }

    /**
     * 上传本地文件,不建议使用，使用 {@link OSSUploadManager#createUploadInfo(String)}
     *
     * @param filePath 本地文件的路径
     */
    @Deprecated
    public void uploadFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        OSSUploadInfo ossUploadTask = createUploadInfo(filePath);
        startUpload(ossUploadTask);
    }

    public void cancelByTaskTag(String taskTag) {
        if (TextUtils.isEmpty(taskTag)) {
            return;
        }

        // Matches are gathered first and removed after the loops, so uploadInfos is never changed
        // while it is being iterated. Infos with a null taskTag never match.
        List<OSSUploadInfo> tempList = new ArrayList<>();
        for (OSSUploadInfo ossUploadInfo : uploadInfos) {
            if (taskTag.equals(ossUploadInfo.taskTag)) {
                tempList.add(ossUploadInfo);
            }
        }

        for (OSSUploadInfo ossUploadInfo : tempList) {
            // Only a task that has neither completed nor been canceled is canceled; an info whose
            // upload never started has a null uploadTask and is only removed.
            if (ossUploadInfo.uploadTask != null
                    && !ossUploadInfo.uploadTask.isCompleted()
                    && !ossUploadInfo.uploadTask.isCanceled()) {
                ossUploadInfo.uploadTask.cancel();
            }
        }


        uploadInfos.removeAll(tempList);
        tempList.clear();
    }

    public void cancelUpload(OSSUploadInfo ossUploadInfo) {
        if (ossUploadInfo == null) {
            return;
        }

        if (ossUploadInfo.uploadTask != null
                && !ossUploadInfo.uploadTask.isCompleted()
                && !ossUploadInfo.uploadTask.isCanceled()) {
            ossUploadInfo.uploadTask.cancel();
        }

        // The info is removed even when no task was running, so a later startUpload with the same
        // info adds it again.
        uploadInfos.remove(ossUploadInfo);
    }

    /**
     * 开始上传文件
     */
    @SuppressLint("CheckResult")
    public void startUpload(OSSUploadInfo ossUploadInfo) {
        // A null info cannot be tracked, so the failure goes to state listeners as an app-side
        // error instead of to upload listeners.
        if (ossUploadInfo == null) {
            OSSUploadDispatcher.getInstance().dispatchError(new OSSException(OSSException.Type.WELTEZO_EXCEPTION, new Throwable("OSSUploadInfo is null")));
            return;
        }

        AppLogger.info("startUpload, localPath: %s", ossUploadInfo.localFilePath);

        if (!uploadInfos.contains(ossUploadInfo)) {
            uploadInfos.add(ossUploadInfo);
        }

        if (oss == null || !ossReady) {
            AppLogger.info("start upload but oss is null or token is invalid, request token");

            // Another call is already fetching a token. This info is retried after 100 ms on
            // RxJava's delay scheduler, and it keeps retrying until the flag clears. At that point
            // it either finds ossReady true and uploads, or starts its own fetch.
            if (tokenRequesting) {
                Observable.just(ossUploadInfo)
                        .delay(100, TimeUnit.MILLISECONDS)
                        .subscribe(new Consumer<OSSUploadInfo>() {
                            @Override
                            public void accept(OSSUploadInfo ossUploadInfo) throws Exception {
                                startUpload(ossUploadInfo);
                            }
                        });
                return;
            }

            AppLogger.info("start upload lock");
            tokenRequesting = true;

            // Any unfinished task from an earlier attempt is canceled before the info is uploaded
            // again with the new client.
            if (ossUploadInfo.uploadTask != null
                    && !ossUploadInfo.uploadTask.isCompleted()) {
                ossUploadInfo.uploadTask.cancel();
            }
            ossUploadInfo.uploadTask = null;


            // loadCachedToken returns null when nothing valid is cached, and that null selects
            // requestStsToken.
            Observable<OssToken> stsToken = loadCachedToken();

            if (stsToken == null) {
                stsToken = requestStsToken();
            }

            // doFinally releases the lock whether the token stream completes or fails. doOnNext
            // throws on an invalid token, which sends control to the error consumer; otherwise it
            // builds the client, and observeOn then passes the token to the main thread, where
            // doUpload runs.
            stsToken
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            AppLogger.info("startUpload unlock");
                            tokenRequesting = false;
                        }
                    })
                    .doOnNext(new Consumer<OssToken>() {
                        @Override
                        public void accept(OssToken ossToken) throws Exception {
                            // requestStsToken emits a token even when saveToken refused to cache
                            // it, so validity must still be checked here before the token becomes
                            // the client's credentials.
                            if (!ossToken.isTokenValid()) {
                                throw new Exception("oss token is invalid");
                            }
                            initOss(ossToken);
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<OssToken>() {
                        @Override
                        public void accept(OssToken ossToken) throws Exception {
                            doUpload(ossUploadInfo);
                            AppLogger.info("accept success");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            AppLogger.error(Log.getStackTraceString(throwable));
                            // Every token failure, including the invalid-token exception thrown
                            // above, reaches state listeners only; upload listeners get no
                            // onFailure for this info, and its state is left unchanged.
                            OSSUploadDispatcher.getInstance().dispatchError(new OSSException(OSSException.Type.WELTEZO_EXCEPTION, throwable));
                            AppLogger.info("accept throwable: %s", throwable == null ? "" : throwable.getLocalizedMessage());
                        }
                    });


        } else {
            AppLogger.info("start asyn upload file");
            // With a ready client, the upload is handed to the SDK directly from the caller's
            // thread.
            doUpload(ossUploadInfo);
        }
    }

    private Observable<OssToken> loadCachedToken() {
        Gson gson = new Gson();
        String cachedToken = PreferenceUtils.getString2(AppGlobals.getAppContext(), KEY_OSS_TOKEN);
        if (TextUtils.isEmpty(cachedToken)) {
            return null;
        }

        // A null parse result, or a token that fails isTokenValid, is treated the same as having
        // no cache.
        OssToken ossToken = gson.fromJson(cachedToken, OssToken.class);
        if (ossToken != null && ossToken.isTokenValid()) {
            return Observable.just(ossToken);
        }

        return null;
    }

    private Observable<OssToken> requestStsToken() {
        // The returned stream is cold, so no request is made until something subscribes. Each
        // emitted token goes through saveToken, which drops invalid ones.
        return ApiClient.getInstance().getApiService()
                .getStsToken()
                .compose(ResponseTransformers.<OssToken>extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(new Consumer<OssToken>() {
                    @Override
                    public void accept(OssToken ossToken) throws Exception {
                        AppLogger.info("doOnNext OssToken = " + ossToken);
                        saveToken(ossToken);
                    }
                });
    }

    /**
     * Requests a new STS token now; requestStsToken saves it.
     */
    public void requestUploadToken() {
        // The empty success consumer exists only to start the request; an error is logged and is
        // not sent to any listener.
        requestStsToken().subscribe(new Consumer<OssToken>() {
            @Override
            public void accept(OssToken ossToken) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                AppLogger.error(Log.getStackTraceString(throwable));
            }
        });
    }

    private void saveToken(OssToken ossToken) {
        // Null or invalid tokens are never cached, so loadCachedToken only sees tokens that were
        // valid when they were stored.
        if (ossToken == null || !ossToken.isTokenValid()) {
            return;
        }

        Gson gson = new Gson();
        String json = gson.toJson(ossToken);
        PreferenceUtils.putString(AppGlobals.getAppContext(), KEY_OSS_TOKEN, json);
    }

    private void clearToken() {
        PreferenceUtils.remove(AppGlobals.getAppContext(), KEY_OSS_TOKEN);
    }

    /**
     * Requires initOss to have run, since it dereferences ossToken and oss. The SDK task is stored
     * in uploadInfo.uploadTask so the cancel methods can stop it. Progress, success and failure
     * are forwarded to OSSUploadDispatcher.
     */
    private void doUpload(final OSSUploadInfo uploadInfo) {
        final String filePath = uploadInfo.localFilePath;
        final String key = uploadInfo.objectKey;

        uploadInfo.state = OSSUploadInfo.State.STATE_UPLOADING;
        ObjectMetadata meta = new ObjectMetadata();
        // This is null when hashing failed in createUploadInfo.
        meta.setContentMD5(uploadInfo.contentMD5);

        PutObjectRequest put = new PutObjectRequest(ossToken.getBucketName(uploadInfo), key, filePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                OSSUploadDispatcher.getInstance().dispatchProgress(uploadInfo, currentSize, totalSize);
            }
        });
        put.setRetryCallback(new OSSRetryCallback() {
            @Override
            public void onRetryCallback() {
                AppLogger.error("onRetryCallback");
            }
        });

        put.setMetadata(meta);

        uploadInfo.uploadTask = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    AppLogger.error("clientException = " + clientException.getMessage());
                }
                // Any service error, not just an auth error, marks the client unusable and deletes
                // the cached token, which forces a fresh token on the next startUpload.
                if (serviceException != null) {
                    AppLogger.error("serviceException " + serviceException.toString());

                    ossReady = false;
                    clearToken();
                }

                // InvalidAccessKeyId restarts the whole flow: since ossReady is now false,
                // startUpload fetches a new token and uploads again, and upload listeners hear
                // nothing about the failed attempt. All other errors, including client-side ones,
                // set STATE_ERROR and notify the upload listeners.
                if (serviceException != null
                        && "InvalidAccessKeyId".equals(serviceException.getErrorCode())) {
                    AppLogger.info("asyn upload file error cause token is invalid, restart upload");
                    startUpload(uploadInfo);
                } else {
                    uploadInfo.state = OSSUploadInfo.State.STATE_ERROR;

                    OSSUploadDispatcher.getInstance().dispatchFailure(uploadInfo, toOSSException(clientException, serviceException));
                }
            }

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                OSSUploadInfo ossInfo = uploadInfo;
                ossInfo.state = OSSUploadInfo.State.STATE_SUCCESS;

                // ossFilePath must be set before buildCdnFilePath runs, because that method parses
                // it.
                ossInfo.ossFilePath = oss.presignPublicObjectURL(ossToken.getBucketName(uploadInfo), key);
                ossInfo.cdnFilePath = buildCdnFilePath(uploadInfo, ossToken);
                ossInfo.eTag = result.getETag();
                AppLogger.info(" PutObject UploadSuccess = %s,key = %s", request, request.getObjectKey());


                OSSUploadDispatcher.getInstance().dispatchSuccess(ossInfo);
            }
        });
    }

    /**
     * 根据本地文件路径创建 OSSUploadInfo
     *
     * @param filePath 本地文件路径
     */
    public static OSSUploadInfo createUploadInfo(String filePath) {
        // Hashing reads the whole file on the calling thread; the time it takes is logged below.
        OSSUploadInfo ossUploadInfo = new OSSUploadInfo(filePath);

        long startTime = System.currentTimeMillis();

        String contentMD5 = null;
        String md5 = null;
        byte[] md5Bytes;

        try {
            // One MD5 digest supplies both forms: Base64 for Content-MD5 and a string form used to
            // build the object key.
            md5Bytes = BinaryUtil.calculateMd5(filePath);
            contentMD5 = BinaryUtil.toBase64String(md5Bytes);
            md5 = BinaryUtil.getMd5StrFromBytes(md5Bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String key = buildObjectKey(filePath, md5);

        AppLogger.info("uploadFilePath = %s", filePath);
        AppLogger.info("getMd5ByFile cost %d ms", System.currentTimeMillis() - startTime);
        AppLogger.info("getMd5ByFile contentMD5 = %s", contentMD5);
        AppLogger.info("getMd5ByFile md5 = %s", md5);

        // A null key from buildObjectKey becomes the current time in milliseconds, written as a
        // decimal string.
        if (TextUtils.isEmpty(key)) {
            key = String.valueOf(System.currentTimeMillis());
        }

        ossUploadInfo.contentMD5 = contentMD5;
        ossUploadInfo.md5 = md5;
        ossUploadInfo.objectKey = key;

        return ossUploadInfo;
    }

    /**
     * When both exceptions are present, the client exception wins; when neither is, an
     * UNKNOW_EXCEPITON wrapping a descriptive message is built.
     */
    private OSSException toOSSException(ClientException clientException, ServiceException serviceException) {

        int type;
        Throwable throwable;

        if (clientException != null) {
            type = OSSException.Type.OSS_CLIENT_EXCEPTION;
            throwable = clientException;
        } else if (serviceException != null) {
            type = OSSException.Type.OSS_SERVICE_EXCEPTION;
            throwable = serviceException;
        } else {
            type = OSSException.Type.UNKNOW_EXCEPITON;
            throwable = new Exception("oss clientException & serviceException all is null");
        }

        return new OSSException(type, throwable);
    }

    /**
     * Stores a token built from fixed field values; saveToken keeps it only if isTokenValid
     * accepts it. It takes effect only through the next loadCachedToken, because the current
     * client is left untouched.
     */
    public void useTestToken() {
        OssToken ossToken = new OssToken();
        ossToken.accessKeyId = "YOUR_ACCESS_KEY_ID";
        ossToken.accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
        ossToken.expiration = "2019-02-12T06:46:00Z";
        ossToken.securityToken = "YOUR_SECURITY_TOKEN";

        saveToken(ossToken);
    }


    /**
     * Returns null for a missing file, which makes createUploadInfo fall back to a timestamp key.
     * md5 must have at least four characters for the substrings. For example, a path ending in
     * a.mp3 with md5 0123456789abcdef0123456789abcdef gives
     * audio/01/23/0123456789abcdef0123456789abcdef.mp3.
     */
    private static String buildObjectKey(String filePath, String md5) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        // 文件没有扩展名时使用空扩展名
        int dotIndex = filePath.lastIndexOf(".");
        // The extension keeps its dot and is taken from the last dot anywhere in the path.
        String extensionName = dotIndex >= 0 ? filePath.substring(dotIndex) : "";
        // Without a hash, the whole local path, slashes included, is appended after the audio/
        // prefix.
        if (TextUtils.isEmpty(md5)) {
            return "audio/" + filePath;
        }

        String md51 = md5.substring(0, 2);
        String md52 = md5.substring(2, 4);
        String objectKey = "audio/" + md51 + "/" + md52 + "/" + md5 + extensionName;
        AppLogger.info("getMd5ByFile objectKey = %s", objectKey);
        return objectKey;
    }

    /**
     * 此处的CDN路径为新的域名
     *
     * @param uploadInfo {@link OSSUploadInfo#ossFilePath}
     */
    private static String buildCdnFilePath(OSSUploadInfo uploadInfo, OssToken ossToken) {

        // Only the CDN URL's encoded authority is used; the scheme, path and query all come from
        // ossFilePath. For example, an OSS URL with path /audio/01/23/x.mp3 keeps that path and
        // gets the CDN host in place of the bucket host.
        Uri cdnUri = Uri.parse(ossToken.getCDNUrl(uploadInfo));

        AppLogger.info("ossFilePath = %s,cdnUri = %s", uploadInfo.ossFilePath, cdnUri.toString());
        Uri tmp = Uri.parse(uploadInfo.ossFilePath);

        String result = tmp.buildUpon().encodedAuthority(cdnUri.getEncodedAuthority()).build().toString();
        AppLogger.info("result = %s", result);
        return result;
    }

}
