/*
 * OkHttp event listener that stamps elapsedRealtime at the start and end of each phase of a call.
 * On callEnd or callFailed it writes one log line: info level on success, error level on failure.
 * A phase is printed only if both of its stamps are positive and the end is later than the start.
 * Request and response phases are printed only on success. The fields are never reset, so each
 * call needs its own instance for the line to describe only that call.
 */
package com.draratro.android.download;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import javax.annotation.Nullable;

import com.draratro.android.log.AppLogger;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求计时器，请求结束时打印各阶段耗时
 */
public class TimingEventListener extends EventListener {
    /**
     * A value of 0 means the phase was never reached.
     */
    private long callEndTime;
    private long callStartTime;
    private long responseBodyEndTime;
    private long responseBodyStartTime;
    private long responseHeaderEndTime;
    private long responseHeaderStartTime;
    private long requestBodyEndTime;
    private long requestBodyStartTime;
    private long requestHeaderEndTime;
    private long requestHeaderStartTime;
    private long connectEndTime;
    private long connectStartTime;
    private long dnsEndTime;
    private long dnsStartTime;
    private Throwable callFailure;
    private Throwable connectFailure;

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        this.callStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        this.dnsStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        this.dnsEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        this.connectStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        this.connectEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // A failed attempt also stamps the end, so its duration still appears. Each connectStart
        // overwrites the start time, so with several attempts the line shows only the last one.
        this.connectEndTime = SystemClock.elapsedRealtime();
        // Kept so logCall can tell whether the call failed because of this connect failure.
        this.connectFailure = ioe;
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        this.requestHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        this.requestHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        this.requestBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        this.requestBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        this.responseHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        this.responseHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        this.responseBodyStartTime = SystemClock.elapsedRealtime();

    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        this.responseBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        this.callEndTime = SystemClock.elapsedRealtime();
        // The end is stamped before logging so that the total duration is complete.
        logCall(call, true);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        this.callEndTime = SystemClock.elapsedRealtime();
        this.callFailure = ioe;
        logCall(call, false);
    }

    private void logCall(Call call, boolean succ) {
        StringBuilder sb = new StringBuilder();
        sb.append("call ");
        if (succ) {
            sb.append("succ");
        } else {
            // When the call failure is the same object as the connect failure, the head says only
            // "failed", because the connect section prints the exception.
            if (callFailure == connectFailure) {
                sb.append("failed");
            } else {
                sb.append(callFailure != null ? describeThrowable(callFailure) : "unknown");
            }
        }
        // For example, callStart at 1000 and callEnd at 1350 give "total ts:350ms".
        if (callStartTime > 0 && callEndTime > 0 && callEndTime > callStartTime) {
            sb.append(",");
            sb.append("total ts:").append(callEndTime - callStartTime).append("ms");
        }
        sb.append("; ");
        if (dnsStartTime > 0 && dnsEndTime > 0 && dnsEndTime > dnsStartTime) {
            sb.append("dns ts:").append(dnsEndTime - dnsStartTime).append("ms");
            sb.append("; ");
        }
        // The failure description goes before the connect time, as in "connect
        // SocketTimeoutException|timeout, connect ts:80ms".
        if (connectStartTime > 0 && connectEndTime > 0 && connectEndTime > connectStartTime) {
            if (connectFailure != null) {
                sb.append("connect ").append(describeThrowable(connectFailure)).append(", ");
            }
            sb.append("connect ts:").append(connectEndTime - connectStartTime).append("ms");
            sb.append("; ");
        }
        // On failure these phases are left out, even if they were stamped.
        if (succ) {
            if (requestHeaderStartTime > 0 && requestHeaderEndTime > 0 && requestHeaderEndTime > requestHeaderStartTime) {
                sb.append("requestHeader ts:").append(requestHeaderEndTime - requestHeaderStartTime).append("ms");
                sb.append("; ");
            }
            if (requestBodyStartTime > 0 && requestBodyEndTime > 0 && requestBodyEndTime > requestBodyStartTime) {
                sb.append("requestBody ts:").append(requestBodyEndTime - requestBodyStartTime).append("ms");
                sb.append("; ");
            }
            if (responseHeaderEndTime > 0 && responseHeaderEndTime > 0 && responseHeaderEndTime > responseHeaderStartTime) {
                sb.append("responseHeader ts:").append(responseHeaderEndTime - responseHeaderStartTime).append("ms");
                sb.append("; ");
            }
            if (responseBodyStartTime > 0 && responseBodyEndTime > 0 && responseBodyEndTime > responseBodyStartTime) {
                sb.append("responseBody ts:").append(responseBodyEndTime - responseBodyStartTime).append("ms");
                sb.append("; ");
            }
        }
        // The line ends with the request URL followed by "; ".
        if (call != null && call.request() != null) {
            sb.append(call.request().url());
        }
        sb.append("; ");
        if (succ) {
            AppLogger.info(sb.toString());
        } else {
            AppLogger.error(sb.toString());
        }
    }

    /**
     * Formats a throwable as "SimpleName|message"; a null message prints as "null".
     */
    private String describeThrowable(Throwable t) {
        if (t == null) {
            return "";
        }
        return t.getClass().getSimpleName() + "|" + t.getMessage();
    }
}
