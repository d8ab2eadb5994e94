/*
 * Connects UserIdImage models to Glide: the factory builds a stateless loader that accepts every
 * UserIdImage and pairs each with a new AvatarFetcher, keyed for caching by the model object
 * itself.
 */
package com.weltezo.android.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.weltezo.android.userid.UserIdImage;

import java.io.InputStream;

public class AvatarModelLoader implements ModelLoader<UserIdImage, InputStream> {

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull UserIdImage avatar, int width, int height,
            @NonNull Options options) {
        return createLoadData(avatar, width, height, options);
    }

    @Nullable
    public LoadData<InputStream> createLoadData(@NonNull UserIdImage avatar, int width, int height,
            @NonNull Options options) {
        // ObjectKey compares with the avatar's equals and hashCode, so equal UserIdImage values
        // share cache entries; width, height and options do not change the key.
        return new LoadData<>(new ObjectKey(avatar), new AvatarFetcher(avatar));
    }

    @Override
    public boolean handles(@NonNull UserIdImage avatar) {
        return canHandle(avatar);
    }

    public boolean canHandle(@NonNull UserIdImage avatar) {
        // Always true, so Glide routes every UserIdImage model to this loader.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<UserIdImage, InputStream> {

        @NonNull
        @Override
        public ModelLoader<UserIdImage, InputStream> build(
                @NonNull MultiModelLoaderFactory unused) {
            // Each build call returns a new loader; the loader holds no state, so teardown has
            // nothing to release.
            return new AvatarModelLoader();
        }

        @Override
        public void teardown() {

        }

    }
}
