/*
 * Carries both transport failures and server-reported API errors as one checked exception, with
 * errorType telling them apart. The two builders fill in the type and code, and the static helpers
 * let callers examine any Throwable without casting.
 */
package com.draratro.android.http;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class HttpException extends Exception {

  /**
   * Only the builders set this; an instance from a bare constructor keeps 0, which matches neither
   * constant, so the helpers treat it as a non-API error.
   */
  public int errorType;
  public int errorCode;
  public String errorMsg;

  public HttpException(String detailMessage) {
    super(detailMessage);
  }

  public HttpException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  @ErrorType
  public int getErrorType() {
    return errorType;
  }

  public static HttpException buildAPIException(int errorCode, String errorMsg) {
    HttpException httpException = new HttpException(
        String.format(Locale.CHINA, "API Error code: %d, message: %s", errorCode, errorMsg));
    httpException.errorType = ErrorType.API_ERROR;
    httpException.errorCode = errorCode;
    httpException.errorMsg = errorMsg;
    return httpException;
  }

  /**
   * Only the cause's message text is kept; errorMsg stays null, so getAPIErrorMsg returns its
   * default for these.
   */
  public static HttpException buildHttpException(int errorCode, @NonNull Throwable cause) {
    HttpException httpException = new HttpException(
        "Http Error message: " + cause.getMessage());
    httpException.errorType = ErrorType.HTTP_ERROR;
    httpException.errorCode = errorCode;
    return httpException;
  }

  /**
   * SOURCE retention limits this to compile-time checks; at runtime the values are plain ints.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface ErrorType {

    int HTTP_ERROR = 1;
    int API_ERROR = 2;
  }

  /**
   * Example: an API error with code 401 matches 401, but an HTTP error with code 500 never
   * matches, even against 500.
   */
  public static boolean matchErrorCode(Throwable throwable, int errorCode) {
    if (throwable instanceof HttpException) {
      HttpException exception = (HttpException) throwable;
      return exception.errorType == ErrorType.API_ERROR && exception.errorCode == errorCode;
    } else {
      return false;
    }
  }

  public static int getAPIErrorCode(Throwable throwable) {
    if (throwable instanceof HttpException) {
      HttpException exception = (HttpException) throwable;
      if (exception.errorType == ErrorType.API_ERROR) {
        return exception.errorCode;
      }
    }
    return -1;
  }

  public static String getAPIErrorMsg(Throwable throwable, String defMessage) {
    if (throwable instanceof HttpException) {
      HttpException exception = (HttpException) throwable;
      if (exception.errorType == ErrorType.API_ERROR) {
        return exception.errorMsg;
      }
    }
    return defMessage;
  }

}
