/*
 * A value binding that passes each bound User to AvatarLoader.loadAvatar for the
 * IdentityImageView. All rendering decisions are made there.
 */
package com.weltezo.android.valuebinding;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.widget.IdentityImageView;

public class UserAvatarBinding extends ValueBinding<IdentityImageView, User> {

    public UserAvatarBinding(IdentityImageView context) {
        super(context, null, null, new ValueBinding.ValueConsumer<IdentityImageView, User>() {
            @Override
            public void consume(IdentityImageView c, User a) {
                bindUser(c, a);
            }

            public void bindUser(IdentityImageView identityImageView, User user) {
                // The view and user are passed through unchanged, including a null user.
                AvatarLoader.loadAvatar(identityImageView, user);
            }
        });
    }

}
