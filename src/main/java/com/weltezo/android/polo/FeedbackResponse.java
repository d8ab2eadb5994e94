package com.weltezo.android.polo;

/**
 * Reply of the feedback center to a submitted form.
 */
public class FeedbackResponse {
    public int code;
    public String message;

    public boolean isSuccessful() {
        return code == 200;
    }

    @Override
    public String toString() {
        return "FeedbackResponse{code=" + code + ", message='" + message + "'}";
    }
}
