/*
 * Holds AvatarBinding, a value binding that loads an avatar URL into a view with Glide. The image
 * is circle-cropped, and the default avatar drawable is used both while loading and on error.
 */
package com.weltezo.android.valuebinding;

import android.view.View;
import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;

public class ImageBinding {

    public static class AvatarBinding extends ValueBinding<View, String> {
        public AvatarBinding(View context) {
            super(context, null, null, (ValueConsumer<View, String>) (avatarView, avatarUrl) -> {
                loadAvatar(avatarView, avatarUrl);
            });
        }

        private static void loadAvatar(View avatarView, String avatarUrl) {
            ImageView imageView;
            // IdentityImageView is tested before ImageView, so its inner avatar image view is the
            // target. A plain ImageView is used directly, and any other view type throws
            // IllegalArgumentException.
            if (avatarView instanceof IdentityImageView) {
                imageView = ((IdentityImageView) avatarView).getAvatarImageView();
            } else if (avatarView instanceof ImageView) {
                imageView = (ImageView) avatarView;
            } else {
                throw new IllegalArgumentException("context view is not an ImageView");
            }
            // The request is scoped with the bound view passed to Glide.with, while the image
            // itself goes into the resolved ImageView.
            Glide.with(avatarView)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(
                            new CircleCrop()))
                    .into(imageView);
        }
    }
}
