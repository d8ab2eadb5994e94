/*
 * Holds two fixed lookup tables that turn numeric web error codes into readable names for logs and
 * stats. One table covers SSL certificate errors; the other covers WebViewClient load errors plus
 * app-defined codes. Both lookups fall back to "UNKNOWN" for any code not in their table.
 */
package com.draratro.android.web;

import android.net.http.SslError;
import android.util.SparseArray;
import android.webkit.WebViewClient;

public class WebErrorNames {


    /**
     * SparseArray keeps int keys without boxing. Both tables are filled once in the static block
     * and only read afterwards.
     */
    private static final SparseArray<String> sslErrorNames = new SparseArray<>();
    private static final SparseArray<String> httpErrorNames = new SparseArray<>();

    static {
        //Notifies that the certificate is not yet valid.
        sslErrorNames.put(SslError.SSL_NOTYETVALID, "SSL_NOTYETVALID");
        //Notifies that the certificate has expired.
        sslErrorNames.put(SslError.SSL_EXPIRED, "SSL_EXPIRED");
        //Notifies that the certificate Hostname mismatch.
        sslErrorNames.put(SslError.SSL_IDMISMATCH, "SSL_IDMISMATCH");
        //Notifies that the certificate authority is untrusted.
        sslErrorNames.put(SslError.SSL_UNTRUSTED, "SSL_UNTRUSTED");
        //Notifies that the certificate date is invalid.
        sslErrorNames.put(SslError.SSL_DATE_INVALID, "SSL_DATE_INVALID");
        //A generic error.
        sslErrorNames.put(SslError.SSL_INVALID, "SSL_INVALID");


        //通用错误类型
        httpErrorNames.put(WebViewClient.ERROR_UNKNOWN, "UNKNOWN");
        // WebViewClient load error codes are negative numbers, so they cannot clash with the
        // positive app-defined codes below.
        httpErrorNames.put(WebViewClient.ERROR_HOST_LOOKUP, "ERROR_HOST_LOOKUP");
        httpErrorNames.put(WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME, "ERROR_UNSUPPORTED_AUTH_SCHEME");
        httpErrorNames.put(WebViewClient.ERROR_AUTHENTICATION, "ERROR_AUTHENTICATION");
        httpErrorNames.put(WebViewClient.ERROR_PROXY_AUTHENTICATION, "ERROR_PROXY_AUTHENTICATION");
        httpErrorNames.put(WebViewClient.ERROR_CONNECT, "ERROR_CONNECT");
        httpErrorNames.put(WebViewClient.ERROR_IO, "ERROR_IO");
        httpErrorNames.put(WebViewClient.ERROR_TIMEOUT, "ERROR_TIMEOUT");
        httpErrorNames.put(WebViewClient.ERROR_REDIRECT_LOOP, "ERROR_REDIRECT_LOOP");
        httpErrorNames.put(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "ERROR_UNSUPPORTED_SCHEME");
        httpErrorNames.put(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "ERROR_FAILED_SSL_HANDSHAKE");
        httpErrorNames.put(WebViewClient.ERROR_BAD_URL, "ERROR_BAD_URL");
        httpErrorNames.put(WebViewClient.ERROR_FILE, "ERROR_FILE");
        httpErrorNames.put(WebViewClient.ERROR_FILE_NOT_FOUND, "ERROR_FILE_NOT_FOUND");
        httpErrorNames.put(WebViewClient.ERROR_TOO_MANY_REQUESTS, "ERROR_TOO_MANY_REQUESTS");
        httpErrorNames.put(WebViewClient.ERROR_UNSAFE_RESOURCE, "ERROR_UNSAFE_RESOURCE");

        //自定义错误,从10000开始
        httpErrorNames.put(10000, "custom_err" + ", js error");
        // Each custom name is the shared prefix plus a reason, e.g. 10001 gives "custom_err, still
        // loading".
        httpErrorNames.put(10001, "custom_err" + ", still loading");
        httpErrorNames.put(10002, "custom_err" + ", no data");
    }

    public static String getSslErrorName(SslError error) {
        // Only the primary error is looked up, which is the most severe one the SslError holds;
        // any other errors it carries are not named.
        return sslErrorNames.get(error.getPrimaryError(), "UNKNOWN");
    }

    public static String getErrorName(int errCode) {

        // e.g. WebViewClient.ERROR_TIMEOUT gives "ERROR_TIMEOUT", 10002 gives "custom_err, no
        // data", and any unlisted code gives "UNKNOWN". ERROR_UNKNOWN also maps to "UNKNOWN", so
        // those two cases read the same.
        return httpErrorNames.get(errCode, "UNKNOWN");
    }
}
