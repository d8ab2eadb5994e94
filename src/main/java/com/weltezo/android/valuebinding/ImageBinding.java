package com.weltezo.android.valuebinding;

import android.view.View;
import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.e;
import com.bumptech.glide.load.resource.bitmap.i;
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
            // For an IdentityImageView the image goes into its inner avatar view. Any other
            // non-ImageView is rejected.
            if (avatarView instanceof IdentityImageView) {
                imageView = ((IdentityImageView) avatarView).getAvatarImageView();
            } else if (avatarView instanceof ImageView) {
                imageView = (ImageView) avatarView;
            } else {
                throw new IllegalArgumentException("context view is not an ImageView");
            }
            // The request is started from the outer view but targets the resolved imageView.
            // ic_default_avatar is passed to both drawable calls.
            e.a(avatarView)
                    .a(avatarUrl)
                    .a(R.drawable.ic_default_avatar)
                    .b(R.drawable.ic_default_avatar)
                    .a(com.bumptech.glide.request.d.b(
                            new i()))
                    .a(imageView);
        }
    }
}
