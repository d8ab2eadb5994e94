/*
 * Reports timing and outcome for a sample of HTTP requests as http_start and http_end stat events.
 * SignatureInterceptor calls recordStart with a fresh request id, then either recordError or
 * recordHttpResponse. A non-200 HTTP code ends the record there, while a 200 leaves it open for
 * recordBizResponse to add the API's own code and message and end it. Open records live in a
 * concurrent map keyed by request id and are removed once reported.
 */
package com.draratro.android.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.weltezo.android.polo.InitConfigData;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;

import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class PendingRequests {
    private final Random random = new Random();
    private final Map<String, RequestStat> statMap = new ConcurrentHashMap<>();

    private PendingRequests() {
    }

    public static PendingRequests getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void recordStart(String reqId, URL url) {
        if (TextUtils.isEmpty(reqId)) return;
        if (url == null) return;
        InitConfigData config = AppGlobals.getInitConfig();
        if (config == null) return;
        // Samples one request in httpPerfFreq: nextInt returns 0 to freq-1 and only freq-1 passes,
        // so with freq 10 about one request in ten is tracked. freq must be positive, since
        // nextInt throws for zero or less.
        if (random.nextInt(config.httpPerfFreq ) != (config.httpPerfFreq - 1)) {
            AppLogger.debug("skip http stat, reqId:%s", reqId);
            return;
        }
        RequestStat stat = new RequestStat(reqId, url.toString(), url.getPath());
        statMap.put(reqId, stat);
        reportStart(stat);
    }

    public void recordError(String reqId, Throwable t) {
        if (TextUtils.isEmpty(reqId)) return;

        RequestStat stat = statMap.get(reqId);
        if (stat == null) return;
        // The HTTP code is set to the same value the field starts with, and the error text falls
        // back to "Unknown error" when no throwable is given.
        stat.httpCode = -39999;
        stat.errorMsg = t != null ? t.toString() : "Unknown error";
        stat.durationMs = SystemClock.elapsedRealtime() - stat.startTime;
        reportEnd(stat);
        statMap.remove(reqId);
    }

    public void recordHttpResponse(String reqId, okhttp3.Response response) {
        if (TextUtils.isEmpty(reqId)) return;
        RequestStat stat = statMap.get(reqId);
        if (stat == null) return;
        stat.httpCode = response.code();
        // A 200 clears the message and the record stays in the map; only other codes are reported
        // and removed here.
        stat.errorMsg = response.code() == 200 ? "" : response.message();
        stat.durationMs = SystemClock.elapsedRealtime() - stat.startTime;
        if (response.code() != 200) {
            reportEnd(stat);
            statMap.remove(reqId);
        }
    }

    public void recordBizResponse(String reqId, Response response) {
        if (TextUtils.isEmpty(reqId)) return;
        RequestStat stat = statMap.get(reqId);
        if (stat == null) return;
        stat.durationMs = SystemClock.elapsedRealtime() - stat.startTime;
        // A null response still ends the record, keeping the code and message set in earlier
        // steps.
        if (response != null) {
            stat.bizRetCode = response.code;
            stat.errorMsg = response.message;
        }
        reportEnd(stat);
        statMap.remove(reqId);
    }

    private void reportStart(RequestStat stat) {
        AppLogger.info("stat http start, reqId:%s", stat.reqId);
        Stat.allPageHit("http_start")
                .property("qe_url", stat.url)
                .property("qe_path", stat.path)
                .property("qe_req_id", stat.reqId)
                .send2();
    }

    private void reportEnd(RequestStat stat) {
        AppLogger.info("stat http end, reqId:%s", stat.reqId);
        Stat.allPageHit("http_end")
                .property("qe_url", stat.url)
                .property("qe_path", stat.path)
                .property("qe_req_id", stat.reqId)
                .longProperty("qe_ts", stat.durationMs)
                .intProperty("qe_http_code", stat.httpCode)
                .property("qe_http_err", stat.errorMsg)
                .intProperty("qe_biz_ret_code", stat.bizRetCode)
                .send2();
    }


    /**
     * The holder class creates the instance only when getInstance first touches it.
     */
    private static class SingletonHolder {
        private static PendingRequests INSTANCE = new PendingRequests();
    }

    private static class RequestStat {
        public String reqId;
        public String url;
        public String path;
        public int httpCode = -39999;
        public int bizRetCode = -39999;
        public String errorMsg;
        public long startTime;
        public long durationMs;

        public RequestStat(String reqId, String url, String path) {
            this.reqId = reqId;
            this.url = url;
            this.path = path;
            // elapsedRealtime is monotonic, so the durations computed from this start are
            // unaffected by wall-clock changes.
            this.startTime = SystemClock.elapsedRealtime();
        }
    }


}
