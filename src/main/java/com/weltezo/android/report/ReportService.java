/*
 * Sends a report for a user and tells the user the outcome with a toast. buildReportRequest
 * creates the request, and report subscribes to it.
 */
package com.weltezo.android.report;

import com.weltezo.android.util.ToastUtil;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

public class ReportService {

    /**
     * Starts the request without giving the caller anything to wait on. The outcome is shown only
     * as a toast.
     */
    public void report(long userId, int reportType, String content) {
        buildReportRequest(userId, reportType, content).subscribe(
                (Consumer<Response>) response -> onReportSuccess(response),
                throwable -> onReportError(throwable));
    }

    /**
     * The throwable is not examined. Every failure shows the same toast asking the user to try
     * again later.
     */
    private static void onReportError(final Throwable throwable) throws Exception {
        ToastUtil.showShortText("出错了，请稍后重试");
    }

    private static void onReportSuccess(final Response response) throws Exception {
        ToastUtil.showShortText("举报成功");
    }

    /**
     * The request runs on the IO scheduler, and results come back on the main thread, where the
     * toasts can be shown. Callers may subscribe to it themselves to handle the response.
     */
    public Observable<Response> buildReportRequest(long userId, int reportType, String content) {
        return ApiClient.getInstance()
                .getApiService()
                .qxReport(userId, reportType, content)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.checkSuccess())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}
