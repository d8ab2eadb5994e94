/*
 * Wraps each API reply: a business code, a message, a request id and a typed data payload. isOK
 * treats only code 200 as success, and the constants name other codes callers compare against.
 */
package com.draratro.android.http;

public class Response<T> {

    public static final int CODE_NOT_LOGIN = 401;
    public static final int CODE_FORWARD_LOGIN = 303;
    public static final int CODE_LOGIN_KICK_OUT = 413;
    public static final int CODE_PHONE_EXIST = 40002;
    public static final int CODE_VERIFY_CODE_ERROR = 40003;
    public static final int CODE_PHONE_NOT_EXIST = 40007;
    public static final int CODE_OPEN_ID_NOT_EXIST = 40008;
    public static final int CODE_PHONE_ALREADY_BIND = 40010;

    public String requestId = "";
    public int code;
    public String message;
    public T data;

    public boolean isOK() {
        return code == 200;
    }

    public String fullErrorMsg() {
        StringBuilder msg = new StringBuilder();
        // An empty or missing message falls back to the code in parentheses, so code 401 with no
        // message gives "(401)".
        if (null == message || message.isEmpty()) {
            msg.append("(");
            msg.append(code);
            msg.append(")");
        } else {
            msg.append(message.trim());
        }

        return msg.toString();
    }
}
