package com.draratro.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.i;
import com.bumptech.glide.load.resource.bitmap.q;
import com.bumptech.glide.request.RequestListener;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.draratro.android.R;

public class ImageLoader {
    public static ValueBinding<ImageView, String> bindImage(final ImageView imageView) {
        return bindImageWithRadius(imageView, 0);
    }

    public static ValueBinding<ImageView, String> bindImageWithRadius(final ImageView imageView, final int radius) {
        // The consumer loads into the captured imageView and ignores its view argument.
        return new ValueBinding<>(imageView, new ValueBinding.ValueConsumer<ImageView, String>() {
            @Override
            public void consume(ImageView view, String url) {
                loadImageWithRadius(imageView, url, radius);
            }
        });
    }

    public static void loadImage(ImageView view, String url, int roundedCorner, RequestListener<Drawable> listener) {
        com.bumptech.glide.request.a options;
        // A radius of 0 or below applies only the first transform, with no rounding.
        if (roundedCorner > 0) {
            options = new com.bumptech.glide.request.d()
                    .a(new com.bumptech.glide.load.resource.bitmap.g(), new q(roundedCorner));
        } else {
            options = new com.bumptech.glide.request.d().a(new com.bumptech.glide.load.resource.bitmap.g());
        }
        i requestManager = com.bumptech.glide.e.a(view);
        // A bitmap found by ImageCacheUtils is loaded directly, and the url is then not requested.
        Bitmap cachedImage = ImageCacheUtils.loadBitmap(view.getContext(), url);
        ((cachedImage != null) ? requestManager.a(cachedImage) : requestManager.a(url).a(com.bumptech.glide.load.resource.b.c.a(150)))
                .a(options.b(R.drawable.place_holder_cover).a(R.drawable.place_holder_cover))
                .a(listener)
                .a(view);
    }

    public static void loadImageWithRadius(ImageView view, String url, int roundedCorner) {
        // No listener is attached on this path.
        loadImage(view, url, roundedCorner, null);
    }

}
