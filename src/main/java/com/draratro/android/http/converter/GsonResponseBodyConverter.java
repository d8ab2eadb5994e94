/*
 * Decodes a response body into T with a Gson TypeAdapter and rejects bodies that hold anything
 * after the first JSON value. Decoded Response envelopes go to the optional interceptor before
 * they are returned.
 */
package com.draratro.android.http.converter;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseInterceptor;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * 将响应数据转换为领域对象
 */
final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    private ResponseInterceptor interceptor;

    GsonResponseBodyConverter(Gson gson,
                              TypeAdapter<T> adapter,
                              ResponseInterceptor interceptor) {
        this.gson = gson;
        this.adapter = adapter;
        this.interceptor = interceptor;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());

        try {
            T result = adapter.read(jsonReader);

            // Anything left after the first value fails the conversion rather than being ignored.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }

            // The interceptor runs only for envelope types and only when one was set; if it
            // throws, the conversion fails with that exception.
            if (result instanceof Response && interceptor != null) {
                interceptor.onIntercept((Response) result);
            }

            return result;
        } finally {
            value.close();
        }
    }
}
