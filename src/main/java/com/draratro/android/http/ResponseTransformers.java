/*
 * Reusable RxJava transformers that turn the server's Response envelope into either a value or an
 * error. Each one maps every emitted Response through isOK, passes successful ones on, and throws
 * for the rest, so the stream ends with onError. A code of 404 becomes ResourceNotFoundException;
 * any other failing code goes through HttpException.buildAPIException with the envelope's code and
 * message. The three variants differ only in what they emit downstream: the unwrapped data, the
 * raw Response, or the typed Response<T>.
 */
package com.draratro.android.http;

import com.draratro.android.exception.ResourceNotFoundException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

public class ResponseTransformers {

    /**
     * 提取业务数据
     */
    public static <T> ObservableTransformer<Response<T>, T> extractData() {
        // Emits value.data for a successful envelope; RxJava 2's map rejects null results, so a
        // successful response whose data is null fails the stream with a NullPointerException
        // instead of emitting.
        return new ObservableTransformer<Response<T>, T>() {
            @Override
            public ObservableSource<T> apply(Observable<Response<T>> upstream) {
                return upstream.map(new Function<Response<T>, T>() {
                    @Override
                    public T apply(Response<T> value) throws Exception {
                        if (value.isOK()) {
                            return value.data;
                        } else {
                            // 404 is checked before the generic error path, so callers can tell a
                            // missing resource from other API failures by exception type.
                            if (value.code == 404) {
                                throw new ResourceNotFoundException("资源不存在");
                            }
                            throw HttpException.buildAPIException(value.code, value.message);
                        }
                    }
                });
            }
        };
    }

    /**
     * 判断业务响应是否成功
     */
    public static ObservableTransformer<Response, Response> checkSuccess() {
        // Raw-typed variant for callers that only need the success check, as ContentLoader uses
        // it; the Response passes through unchanged.
        return new ObservableTransformer<Response, Response>() {
            @Override
            public ObservableSource<Response> apply(Observable<Response> upstream) {
                return upstream.map(new Function<Response, Response>() {
                    @Override
                    public Response apply(Response value) throws Exception {
                        if (value.isOK()) {
                            return value;
                        } else {
                            if (value.code == 404) {
                                throw new ResourceNotFoundException("资源不存在");
                            }
                            throw HttpException.buildAPIException(value.code, value.message);
                        }
                    }
                });
            }
        };
    }


    /**
     * 判断业务响应是否成功
     */
    public static <T> ObservableTransformer<Response<T>, Response<T>> checkResponse() {
        // Same check as checkSuccess, but it keeps the type parameter, so downstream operators
        // still see Response<T>.
        return new ObservableTransformer<Response<T>, Response<T>>() {
            @Override
            public ObservableSource<Response<T>> apply(Observable<Response<T>> upstream) {
                return upstream.map(new Function<Response<T>, Response<T>>() {
                    @Override
                    public Response<T> apply(Response<T> value) throws Exception {
                        if (value.isOK()) {
                            return value;
                        } else {
                            if (value.code == 404) {
                                throw new ResourceNotFoundException("资源不存在");
                            }
                            throw HttpException.buildAPIException(value.code, value.message);
                        }
                    }
                });
            }
        };
    }




}
