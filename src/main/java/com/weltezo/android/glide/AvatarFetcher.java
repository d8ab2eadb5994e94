/*
 * Supplies Glide with avatar bytes for a UserIdImage. loadData requests the user by userId,
 * unwraps the response to a User, picks a default avatar drawable from the user's maskId, renders
 * it into a bitmap, encodes that as PNG and passes the bytes to Glide's callback as an
 * InputStream; any error along the chain goes to onLoadFailed instead. Each fetcher serves the one
 * avatar given to its constructor.
 */
package com.weltezo.android.glide;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.weltezo.android.userid.UserIdImage;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AvatarFetcher implements DataFetcher<InputStream> {

    private final UserIdImage avatar;
    private InputStream stream;

    public AvatarFetcher(UserIdImage avatar) {
        this.avatar = avatar;
    }

    /**
     * Suppresses the lint warning for ignoring the Disposable that subscribe returns below.
     */
    @SuppressLint("CheckResult")
    @Override
    public void loadData(@NonNull Priority priority,
            @NonNull DataCallback<? super InputStream> callback) {
        AppLogger.debug("%d loadData start", avatar.userId);
        // Each stage runs in order: request with userId and false, extractData unwraps to a User,
        // map builds the stream, and subscribe delivers it or the error.
        ApiClient.getInstance()
                .getApiService()
                .getUserInfo(avatar.userId, false)
                .compose(ResponseTransformers.extractData())
                .map(new Function<User, InputStream>() {
                    @Override
                    public InputStream apply(User user) throws Exception {
                        AppLogger.debug("%d user to InputStream", avatar.userId);
                        // Only the user's maskId is used; it selects a local drawable, so the
                        // image bytes come from app resources, not from the response.
                        return userToStream(user);
                    }
                })
                .subscribe(new Consumer<InputStream>() {
                    @Override
                    public void accept(InputStream in) throws Exception {
                        AppLogger.debug("%d data ready", avatar.userId);
                        callback.onDataReady(in);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error("%d data failed", avatar.userId);
                        AppLogger.error(Log.getStackTraceString(throwable));
                        // The new Exception copies the throwable's message and takes the
                        // throwable's own cause, not the throwable itself, as its cause.
                        callback.onLoadFailed(new Exception(throwable.getMessage(), throwable.getCause()));
                    }
                });
    }

    @Override
    public void cleanup() {
        // With no stream held this is a no-op, and the finally block clears the field even when
        // close throws, so repeat calls do nothing.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignored
            } finally {
                stream = null;
            }
        }
    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
}

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Reported as REMOTE because the data depends on a network request, even though the pixels
        // are drawn locally.
        return DataSource.REMOTE;
    }

    private InputStream userToStream(User user) {
        int res = AvatarLoader.defaultAvatarRes(user.maskId);
        Drawable drawable = ContextCompat.getDrawable(AppGlobals.getAppContext(), res);
        return drawableToStream(drawable);
    }

    private InputStream drawableToStream(Drawable drawable) {
        Bitmap bitmap = drawableToBitmap(drawable);
        return bitmapToStream(bitmap);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size; createBitmap throws
        // IllegalArgumentException when either is zero or negative (a drawable without an
        // intrinsic size reports -1), and inside map that reaches onLoadFailed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw; a drawable's default bounds are empty, which would leave
        // the bitmap transparent.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private InputStream bitmapToStream(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the whole encoded image is held
        // in memory as a byte array.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

}
