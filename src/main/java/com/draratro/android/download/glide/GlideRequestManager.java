/*
 * Subclasses Glide's RequestManager so that the request builders it hands out are typed as
 * GlideRequestBuilder. Each typed method calls the matching superclass method and casts the
 * result. The overrides of the superclass signatures further down forward into those typed
 * methods, so callers on either signature get the same builder. asType is the one place a
 * GlideRequestBuilder is constructed directly, and setRequestOptions makes sure the options kept
 * by the superclass are a MyRequestOptions instance.
 */
package com.draratro.android.download.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;
import java.net.URL;

public class GlideRequestManager extends com.bumptech.glide.RequestManager {

    public GlideRequestManager(@NonNull com.bumptech.glide.Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @NonNull
    public <ResourceType> GlideRequestBuilder<ResourceType> asType(@NonNull Class<ResourceType> cls) {
        // No cast is needed here because the builder is created directly from the inherited glide
        // and context fields plus this manager; the overridden as(Class) below routes into this
        // method.
        return new GlideRequestBuilder<>(glide, this, cls, context);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast holds only while super.asBitmap() returns a GlideRequestBuilder. Any other builder
        // fails here with ClassCastException at runtime, and the same applies to every cast below.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<GifDrawable> asGif() {
        return (GlideRequestBuilder<GifDrawable>) super.asGif();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadBitmap(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadDrawable(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<Drawable>) super.load(drawable);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadString(@Nullable String str) {
        return (GlideRequestBuilder<Drawable>) super.load(str);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadUri(@Nullable Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadFile(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadResourceId(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Deprecated
    @CheckResult
    public GlideRequestBuilder<Drawable> loadUrl(@Nullable URL url) {
        // Kept deprecated to match the superclass load(URL) that it wraps.
        return (GlideRequestBuilder<Drawable>) super.load(url);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadBytes(@Nullable byte[] bytes) {
        return (GlideRequestBuilder<Drawable>) super.load(bytes);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadObject(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> downloadFile() {
        // Wraps the superclass downloadOnly. The downloadOnly override below forwards here, and
        // because this calls super, the two do not loop.
        return (GlideRequestBuilder<File>) super.downloadOnly();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> download(@Nullable Object model) {
        // Gives the same File-typed builder as downloadFile, with the given model passed to the
        // superclass download call.
        return (GlideRequestBuilder<File>) super.download(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> asFile() {
        return (GlideRequestBuilder<File>) super.asFile();
    }

    // 父类方法的重写，全部转到上面带具体类型的实现
    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder as(@NonNull Class cls) {
        // In Glide, the superclass asBitmap, asDrawable, asGif, asFile and load methods build
        // their builders through as(Class), so sending that call to asType is what lets the casts
        // in the typed methods above succeed. The raw Class and RequestBuilder types make this an
        // unchecked conversion.
        return asType(cls);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable Bitmap bitmap) {
        // This override and the ones after it forward to their typed counterparts, which call
        // super rather than this, so there is no recursion and both signatures return the same
        // GlideRequestBuilder.
        return loadBitmap(bitmap);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable String str) {
        return loadString(str);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable Uri uri) {
        return loadUri(uri);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable File file) {
        return loadFile(file);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Deprecated
    @CheckResult
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable URL url) {
        return loadUrl(url);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable byte[] bytes) {
        return loadBytes(bytes);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder load(@Nullable Object model) {
        return loadObject(model);
    }

    @CheckResult
    @NonNull
    @Override
    public com.bumptech.glide.RequestBuilder downloadOnly() {
        return downloadFile();
    }

    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
        // The superclass keeps whatever is passed on, so every stored options object ends up as
        // MyRequestOptions. For example, a plain RequestOptions configured with centerCrop becomes
        // a new MyRequestOptions with those settings copied in by Glide's apply, while a
        // MyRequestOptions is stored unchanged.
        if (options instanceof MyRequestOptions) {
            super.setRequestOptions(options);//如果传过来MyRequestOptions直接使用
        } else {
            //如果传过来其他的RequestOptions（例如父类的RequestOptions）需要包装成MyRequestOptions
            super.setRequestOptions(new MyRequestOptions().apply(options));
        }
    }

}
