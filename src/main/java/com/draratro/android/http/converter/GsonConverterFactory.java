/*
 * Retrofit converter factory that serializes request bodies and parses response bodies with Gson.
 * Response converters are cached per TypeToken in a concurrent map and carry the static
 * interceptor, so a decoded Response can be inspected before it reaches the caller. Request
 * converters are built anew on each call. The no-argument create builds a Gson with
 * ExcludeFieldStrategy as its exclusion strategy.
 */
package com.draratro.android.http.converter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.common.gson.ExcludeFieldStrategy;
import com.draratro.android.http.ResponseInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * retrofit返回数据转换
 */
public final class GsonConverterFactory extends Converter.Factory {

    /**
     * Static, and read only when a response converter is first built for a type, so setInterceptor
     * must run before Retrofit asks for converters; converters already cached keep whichever
     * interceptor they captured, including null.
     */
    private static ResponseInterceptor interceptor;

    private Map<TypeToken, Converter<ResponseBody, ?>> converterCache = new ConcurrentHashMap<>();

    private final Gson gson;

    public static void setInterceptor(ResponseInterceptor interceptor) {
        GsonConverterFactory.interceptor = interceptor;
    }

    public static GsonConverterFactory create() {
        return create(new GsonBuilder().setExclusionStrategies(ExcludeFieldStrategy.INSTANCE).create());
    }

    /**
     * Create an instance using {@code gson} for conversion. Encoding to JSON and decoding from JSON
     * (when no charset is specified by a header) will use UTF-8.
     */
    @SuppressWarnings("ConstantConditions") // Guarding public API nullability.
    public static GsonConverterFactory create(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new GsonConverterFactory(gson);
    }

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations,
                                                            Retrofit restApi) {

        Converter<ResponseBody, ?> converter = null;
        TypeToken typeToken = TypeToken.get(type);

        // The get and the put are separate steps, so two threads can each build a converter for
        // the same type; the later put replaces the earlier entry.
        converter = converterCache.get(typeToken);

        if (converter == null) {
            TypeAdapter adapter = gson.getAdapter(typeToken);
            converter = new GsonResponseBodyConverter<>(gson, adapter, interceptor);
            converterCache.put(typeToken, converter);
        }

        return converter;

    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit restApi) {
        // Nothing is cached at this level: each call asks Gson for the adapter, and Gson keeps its
        // own per-type adapter cache.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
