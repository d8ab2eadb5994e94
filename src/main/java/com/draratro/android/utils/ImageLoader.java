/*
 * Loads images into ImageViews with Glide, center-cropped and optionally rounded, showing a
 * placeholder drawable while loading and on error. bindImageWithRadius wraps this in a
 * ValueBinding, so each URL handed to the binding starts a load with the fixed radius. loadImage
 * first asks ImageCacheUtils for a cached bitmap. Only when none is found does it load the URL,
 * with a 150 ms cross-fade.
 */
package com.draratro.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.draratro.android.R;

public class ImageLoader {
    public static ValueBinding<ImageView, String> bindImage(final ImageView imageView) {
        return bindImageWithRadius(imageView, 0);
    }

    public static ValueBinding<ImageView, String> bindImageWithRadius(final ImageView imageView, final int radius) {
        return new ValueBinding<>(imageView, new ValueBinding.ValueConsumer<ImageView, String>() {
            @Override
            public void consume(ImageView view, String url) {
                // Loads into the captured imageView, not the view argument passed to consume.
                loadImageWithRadius(imageView, url, radius);
            }
        });
    }

    public static void loadImage(ImageView view, String url, int roundedCorner, RequestListener<Drawable> listener) {
        com.bumptech.glide.request.BaseRequestOptions options;
        // A radius of zero or less gives center-crop only. A positive radius crops first and then
        // rounds the corners of the cropped result.
        if (roundedCorner > 0) {
            options = new com.bumptech.glide.request.RequestOptions()
                    .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(roundedCorner));
        } else {
            options = new com.bumptech.glide.request.RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop());
        }
        RequestManager requestManager = com.bumptech.glide.Glide.with(view);
        // The cache lookup is a plain call, so it runs on the calling thread before Glide takes
        // over.
        Bitmap cachedImage = ImageCacheUtils.loadBitmap(view.getContext(), url);
        ((cachedImage != null) ? requestManager.load(cachedImage) : requestManager.load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(150)))
                .apply(options.error(R.drawable.place_holder_cover).placeholder(R.drawable.place_holder_cover))
                .listener(listener)
                .into(view);
    }

    /**
     * Same as loadImage, with no request listener.
     */
    public static void loadImageWithRadius(ImageView view, String url, int roundedCorner) {
        loadImage(view, url, roundedCorner, null);
    }

}
