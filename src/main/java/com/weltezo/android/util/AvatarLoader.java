/*
 * Loads user avatars into image views through Glide as circle-cropped images, with the same
 * default drawable as both placeholder and error image. loadAvatar accepts either an
 * IdentityImageView or a plain ImageView. For an IdentityImageView, the inner image view receives
 * the picture and the identity badge is toggled by isIdentityUser. buildAvatarRequest returns an
 * unstarted bitmap request with the same options. Identity users come from the init config's
 * avatarIdentityList when that list is non-empty; otherwise only the workgroup chat id counts.
 */
package com.weltezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.polo.User;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;

/**
 * 头像加载辅助类
 */
public class AvatarLoader {

    /**
     * 圆形头像加载器
     */
    public static void loadAvatar(View avatarDraweeView, User user) {
        if (avatarDraweeView == null) {
            return;
        }

        Context context = avatarDraweeView.getContext();
        // A null context, or an Activity that is already finishing, ends the call before any Glide
        // request is made.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }

        // A null user gives an empty URL, leaving the placeholder and error drawable, both the
        // default avatar, to fill the view.
        String avatarUri = user != null ? user.avatarUrl : "";
        ImageView imageView = null;
        // IdentityImageView is checked before ImageView. Its badge is set before the load starts,
        // so the badge reflects the current user even if the image fails.
        if (avatarDraweeView instanceof IdentityImageView) {
            IdentityImageView identityImageView = (IdentityImageView) avatarDraweeView;
            imageView = identityImageView.getAvatarImageView();
            identityImageView.setShowIdentityIcon(isIdentityUser(user));
        } else if (avatarDraweeView instanceof ImageView) {
            imageView = (ImageView) avatarDraweeView;
        }

        // Views that are neither an IdentityImageView nor an ImageView are left untouched.
        if (imageView == null) {
            return;
        }

        Glide.with(imageView)
                .load(avatarUri)
                .placeholder(avatarRes(user))
                .error(avatarRes(user))
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .into(imageView);
    }

    /**
     * Unlike loadAvatar, this does no null or finishing-context checks and does not start the
     * load; the caller finishes it with into or submit.
     */
    public static RequestBuilder<Bitmap> buildAvatarRequest(ImageView imageView, User user) {
        String avatarUri = user != null ? user.avatarUrl : "";
        return Glide.with(imageView)
                .asBitmap()
                .load(avatarUri)
                .placeholder(avatarRes(user))
                .error(avatarRes(user))
                .apply(RequestOptions.bitmapTransform(new CircleCrop()));
    }

    public static boolean isIdentityUser(@Nullable User user) {
        return user != null && isIdentityUserId(user.userId);
    }

    public static boolean isIdentityUserId(long userId) {
        // When the config list exists and is non-empty, membership in it decides alone. The
        // workgroup id counts only when there is no such list.
        if (AppGlobals.getInitConfig() != null && !CollectionUtil.isEmpty(AppGlobals.getInitConfig().avatarIdentityList)) {
            return AppGlobals.getInitConfig().avatarIdentityList.contains(userId);
        } else {
            return userId == MessageConstant.CHAT_WORKGROUP_ID;
        }
    }

    @DrawableRes
    public static int defaultAvatarRes(int position) {
        return avatarRes(null);
    }

    /**
     * Every user, including null, maps to ic_default_avatar. Both avatar loaders use it for
     * placeholder and error alike.
     */
    public static int avatarRes(User user) {
        return R.drawable.ic_default_avatar;
    }
}
