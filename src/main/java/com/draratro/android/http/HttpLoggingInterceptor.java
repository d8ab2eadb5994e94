/*
 * Logs each OkHttp request and its response through a Logger, with the detail set by Level: status
 * lines, then headers, then bodies. intercept tags every line with a number from a counter shared
 * by all instances, so lines from concurrent calls can be matched. Logging is skipped, and the
 * call simply proceeds, in release builds, for URLs containing "/log/v1/add", and at Level.NONE.
 * isPlaintext and isEncoded decide whether a body is printed or replaced by a size note.
 */
package com.draratro.android.http;

import android.util.Log;

import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.internal.platform.Platform;

import okio.Buffer;
import okio.BufferedSource;

/**
 * An OkHttp interceptor which logs request and response information.
 */
public class HttpLoggingInterceptor implements Interceptor {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private final Logger logger;
    /**
     * Shared across every instance and read-then-incremented under the class lock in intercept.
     * The value before the increment becomes the line tag, so the first request logs as 0 and the
     * next as 1.
     */
    private static int requestCount = 0;

    public HttpLoggingInterceptor() {
        this(Logger.DEFAULT);
    }

    public HttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    /**
     * Change the level at which this interceptor logs.
     */
    public HttpLoggingInterceptor setLevel(Level level) {
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        this.level = level;
        return this;
    }

    public enum Level {
        /**
         * No logs.
         */
        NONE,
        /**
         * Logs request and response lines.
         */
        BASIC,
        /**
         * Logs request and response lines and their respective headers.
         */
        HEADERS,
        /**
         * Logs request and response lines and their respective headers and bodies (if present).
         */
        BODY
    }

    public interface Logger {
        void log(String message);

        /**
         * A {@link Logger} defaults output appropriate for the current platform.
         */
        Logger DEFAULT = new Logger() {
            @Override
            public void log(String message) {
                Platform.get().log(Log.INFO, message, null);
            }
        };
    }

    /**
     * Volatile so a level set on one thread is seen by requests running on others. It starts at
     * NONE, so a new interceptor logs nothing until setLevel is called, as OkHttpClientHolder
     * does.
     */
    private volatile Level level = Level.NONE;

    @Override
    public Response intercept(Chain chain) throws IOException {
        int INFO;
        // The class lock, not the instance, guards the static counter, since several interceptor
        // instances can run at once.
        synchronized (HttpLoggingInterceptor.class) {
            INFO = requestCount++;
        }
        StringBuilder reqRA = new StringBuilder();
        // Read once into a local so the whole request is logged at one level even if setLevel runs
        // meanwhile.
        Level level = this.level;

        long startT = System.nanoTime();
        Request request = chain.request();
        long time2 = System.nanoTime() - startT;
        reqRA.append("Request Time: " + time2 + "\n");
        AppLogger.debug("Http Request: " + request);


         /*releaseZ时 不再显示请求日志*/
        if (!AppGlobals.isRelease() && !request.url().toString().contains("/log/v1/add")
                && level != Level.NONE) {

            // BODY implies headers too: at BODY both flags are true, at HEADERS only logHeaders is
            // true, and at BASIC neither is.
            boolean logBody = level == Level.BODY;
            boolean logHeaders = logBody || level == Level.HEADERS;

            RequestBody requestBody = request.body();
            boolean hasRequestBody = requestBody != null;

            Connection connection = chain.connection();
            String requestStartMessage = INFO + " --> " + request.method() + ' ' + request.url()
                    + (connection != null ? " " + connection.protocol() : "");
            // At BASIC the body size is folded into the start line, because the header block that
            // would show Content-Length is not printed. The length reads -1 when unknown.
            if (!logHeaders && hasRequestBody) {
                requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
            }
            logger.log(requestStartMessage);
            reqRA.append(requestStartMessage + "\n");

            if (logHeaders) {
                if (hasRequestBody) {
                    // Request body headers are only present when installed as a network interceptor. Force
                    // them to be included (when available) so there values are known.
                    if (requestBody.contentType() != null) {
                        String cT = INFO + " Content-Type: " + requestBody.contentType();
                        logger.log(cT);
                        reqRA.append(cT + "\n");
                    }
                    if (requestBody.contentLength() != -1) {
                        String cT = INFO + " Content-Length: " + requestBody.contentLength();
                        logger.log(cT);
                        reqRA.append(cT + "\n");
                    }
                }

                Headers headers = request.headers();
                // Content-Type and Content-Length were printed from the body above, so header
                // copies of them are skipped here and not logged twice.
                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    // Skip headers from the request body as they are explicitly logged above.
                    if (!"Content-Type".equalsIgnoreCase(name)
                            && !"Content-Length".equalsIgnoreCase(name)) {
                        logger.log(INFO + " " + name + ": " + headers.value(i));
                    }
                }

                // Body text is printed only at BODY with a body present. A body with a
                // non-identity Content-Encoding is noted as omitted, because its bytes are not
                // readable text.
                if (!logBody || !hasRequestBody) {
                    logger.log(INFO + " --> END " + request.method());
                } else if (isEncoded(request.headers())) {
                    logger.log(INFO + " --> END " + request.method() + " (encoded body omitted)");
                } else {
                    // The body is written into a separate buffer that readString then consumes, so
                    // the printout works on its own copy of the bytes.
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);

                    Charset charset = UTF8_CHARSET;
                    MediaType contentType = requestBody.contentType();
                    // The charset comes from the body's media type, with UTF-8 as the fallback
                    // when there is no type or no charset parameter.
                    if (contentType != null) {
                        charset = contentType.charset(UTF8_CHARSET);
                    }
                    logger.log("");
                    if (isPlaintext(buffer)) {
                        String cT = "--> END " + request.method()
                                + " (" + requestBody.contentLength() + "-byte body)";
                        logger.log(INFO + " " + buffer.readString(charset));
                        logger.log(INFO + " " + cT);
                        reqRA.append(cT + "\n");
                    } else {
                        String cT = INFO + " --> END " + request.method() + " (binary "
                                + requestBody.contentLength() + "-byte body omitted)";
                        logger.log(cT);
                        reqRA.append(cT + "\n");
                    }
                }
            }

            // Timing wraps only chain.proceed, so the reported milliseconds cover the rest of the
            // chain and the network, not the logging above.
            long startNs = System.nanoTime();
            Response response;
            try {
                response = chain.proceed(request);

                /*可在此打印 缓存Cache命中情况*/
                if (response.cacheResponse() != null) {
                    // A response served wholly from cache has a cache response and no network
                    // response. A conditional hit revalidated with the server has both, so it is
                    // not reported here.
                    if (response.networkResponse() == null) logger.log("The request hit cache!");
                }
            } catch (Exception e) {
                // The failure is logged with the request's tag and then rethrown, so callers still
                // see the original exception.
                logger.log(INFO + " <-- HTTP FAILED: " + e);
                throw e;
            }
            long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

            ResponseBody responseBody = response.body();
            long contentLength = responseBody.contentLength();
            // An unknown length shows as unknown-length. For example, a 512-byte body that took 40
            // ms at BASIC gives a status line like "<-- 200 OK (40ms, 512-byte body)".
            String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
            String Msg = "<-- "
                    + response.code() + (response.message().isEmpty() ? "" : ' ' + response.message())
                    + ' ' + '(' + tookMs + "ms" + (!logHeaders ? ", " + bodySize + " body" : "") + ')';
            logger.log(INFO + " " + Msg);

            reqRA.append("Request totalTime: " + tookMs + "\n");
            reqRA.append(Msg + "\n");

            if (logHeaders) {
                Headers headers = response.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    logger.log(INFO + " " + headers.name(i) + ": " + headers.value(i));
                    reqRA.append(headers.name(i) + ": " + headers.value(i) + "\n");
                }

                // HttpHeaders.hasBody judges from the method, status and headers whether the
                // response carries a body at all; a 204 or a reply to HEAD does not.
                if (!logBody || !HttpHeaders.hasBody(response)) {
                    logger.log(INFO + " <-- END HTTP");
                    reqRA.append("<-- END HTTP" + "\n");
                } else if (isEncoded(response.headers())) {
                    logger.log(INFO + " <-- END HTTP (encoded body omitted)");
                    reqRA.append("<-- END HTTP (encoded body omitted)" + "\n");
                } else {
                    responseBody.byteStream();
                    BufferedSource source = responseBody.source();
                    // The whole body is pulled into the source's own buffer, so a caller reading
                    // the body later still gets every byte.
                    source.request(Long.MAX_VALUE); // Buffer the entire body.

                    Buffer buffer = source.buffer();

                    Charset charset = UTF8_CHARSET;
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(UTF8_CHARSET);
                    }

                    // A binary body ends logging early and returns the response untouched,
                    // skipping the text dump below.
                    if (!isPlaintext(buffer)) {
                        logger.log("");
                        String cT = INFO + " <-- END HTTP (binary " + buffer.size() + "-byte body omitted)";
                        logger.log(cT);
                        reqRA.append(cT + "\n");
                        return response;
                    }

                    // A declared length of 0 prints nothing, while -1 (unknown) still prints.
                    // clone() reads from a copy and leaves the buffered body in place for the
                    // caller.
                    if (contentLength != 0) {
                        logger.log("");
                        logger.log(INFO + " " + buffer.clone().readString(charset));
                    }
                    String cT = INFO + " <-- END HTTP (" + buffer.size() + "-byte body)\n";
                    logger.log(cT);
                    reqRA.append(cT + "\n");
                }
            }

            return response;
        }
        return chain.proceed(request);
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    static boolean isPlaintext(Buffer buffer) {
        // Samples at most 64 bytes and at most 16 code points: a 10-byte buffer copies all 10 and
        // stops when they run out, while a 1000-byte one copies 64. Whitespace controls such as
        // tab and newline are allowed. Any other ISO control character marks the body as binary,
        // and an empty buffer counts as text.
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * A missing header or "identity" means the body travels as is. Any other value, such as gzip,
     * means it is compressed, so it is not printed.
     */
    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}
