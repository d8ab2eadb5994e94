/*
 * Builds the code, message and payload sent back to JavaScript. The success factories set code to
 * SUCCESS (200). The single-argument failure factory leaves code at its default of 0, so any code
 * other than 200 marks a failure.
 */
package com.draratro.android.dsbridge.pojo;

/**
 * js调用安卓方法的返回结果
 */
public class ResultForJs<T> {
    public static final int SUCCESS = 200;

    public int code;
    public String msg;
    public T data;

    public static <T> ResultForJs<T> newSuccessInstance() {
        ResultForJs<T> result = new ResultForJs<>();
        result.code = SUCCESS;
        return result;
    }

    public static <T> ResultForJs<T> newSuccessInstance(T data) {
        ResultForJs<T> result = new ResultForJs<>();
        result.code = SUCCESS;
        result.data = data;
        return result;
    }

    /**
     * code stays 0 here, which never equals SUCCESS.
     */
    public static <T> ResultForJs<T> newFailureInstance(String msg) {
        ResultForJs<T> result = new ResultForJs<>();
        result.msg = msg;
        return result;
    }

    public static <T> ResultForJs<T> newFailureInstance(int code, String msg) {
        ResultForJs<T> result = new ResultForJs<>();
        result.code = code;
        result.msg = msg;
        return result;
    }

    @Override
    public String toString() {
        return "ResultForJs{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * Raw HTTP reply passed through the bridge: a status code, the body as a string and a message.
     */
    public static class HttpResponse {
        public int code;
        public String msg;
        public String data;

        /**
         * The parameter order (code, data, msg) differs from the field order, so callers must pass
         * the body second.
         */
        public HttpResponse(int code, String data, String msg) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }
}
