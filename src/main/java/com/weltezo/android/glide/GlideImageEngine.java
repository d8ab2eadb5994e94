package com.weltezo.android.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.e;
import com.bumptech.glide.request.d;
import com.zhihu.matisse.engine.ImageEngine;

public class GlideImageEngine implements ImageEngine {
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder,
            ImageView imageView, Uri uri) {
        // Same chain as loadGifThumbnail: a square resize-by-resize request that shows the
        // placeholder.
        e.b(context)
                .c()
                .a(uri)
                .a(new d().c(resize, resize)
                        .b(placeholder)
                        .h())
                .a(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder,
            ImageView imageView, Uri uri) {
        e.b(context)
                .c()
                .a(uri)
                .a(new d().c(resize, resize)
                        .b(placeholder)
                        .h())
                .a(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY,
            ImageView imageView, Uri uri) {
        // Differs from loadGifImage only in the call after e.b(context). Both request resizeX by
        // resizeY at high priority.
        e.b(context)
                .a(uri)
                .a(new d().c(resizeX, resizeY)
                        .a(Priority.HIGH)
                        .j())
                .a(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView,
            Uri uri) {
        e.b(context)
                .d()
                .a(uri)
                .a(new d().c(resizeX, resizeY)
                        .a(Priority.HIGH)
                        .j())
                .a(imageView);
    }

    @Override
    public boolean supportAnimatedGif() {
        // Tells the picker that the GIF methods above are available.
        return true;
    }
}
