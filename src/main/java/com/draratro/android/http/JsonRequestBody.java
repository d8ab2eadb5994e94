/*
 * Wraps an already serialized JSON string as an OkHttp request body: contentType always reports
 * application/json with UTF-8, and writeTo encodes the string to UTF-8 bytes and writes them to
 * the sink in one call.
 */
package com.draratro.android.http;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;

/**
 * json 提交 request body
 */
public class JsonRequestBody extends RequestBody {

    /**
     * Parsed once and shared by every instance; its charset parameter matches the encoding writeTo
     * uses.
     */
    private static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    private static final Charset charset = Util.UTF_8;

    private String content;


    public JsonRequestBody(String content) {
        this.content = content;
    }

    @Override
    @Nullable
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        byte[] bytes = content.getBytes(charset);

        if (bytes == null) {
            throw new NullPointerException("content == null");
        }
        // The range is the whole array, offset 0 and length bytes.length, so this check always
        // passes.
        Util.checkOffsetAndCount(bytes.length, 0, bytes.length);

        sink.write(bytes, 0, bytes.length);
    }


    public static RequestBody create(@NonNull String content) {
        return new JsonRequestBody(content);
    }


}
