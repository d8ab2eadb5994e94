/*
 * Shows a centered, dimmed alert after an article is published, filled from an ActivityHashTagInfo
 * passed as a Parcelable argument under EXTRA_ACTIVITY_HASH_TAG. The window is set up like the
 * notification prompt: transparent background, 0.3 dim, wrap-content height and no cancel on
 * outside touch. The view shows the tag's prompt text and cover image. The OK button dismisses the
 * alert, and a missing tag dismisses it at once.
 */
package com.weltezo.android.notification;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.weltezo.android.polo.ActivityHashTagInfo;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;

public class PublishArticleSuccessAlertDialogFragment extends WeltezoBaseDialogFragment {

    public static final String EXTRA_ACTIVITY_HASH_TAG = "extra_activity_hash_tag";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        params.gravity = Gravity.CENTER;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.3f;
        window.setAttributes(params);

        // Outside touches are ignored, so the OK button is the way to close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Debounced so rapid taps trigger a single dismiss.
        ViewUtils.setDebouncedClickListener(view.findViewById(R.id.btn_ok), v -> dismiss());

        final ActivityHashTagInfo hashTag = getArgumentsSafe().getParcelable(EXTRA_ACTIVITY_HASH_TAG);
        // Without a tag there is nothing to show, so the dialog closes and the views keep their
        // layout defaults.
        if (hashTag == null) {
            dismiss();
        } else {
            // The cover loads asynchronously into iv_image, which shows ic_mailbox until the image
            // arrives.
            TextView tvPromptText = view.findViewById(R.id.tv_prompt_text);
            tvPromptText.setText(hashTag.promptText);

            ((RequestBuilder) Glide.with(getContext())
                    .load(hashTag.coverUrl)
                    .placeholder(R.drawable.ic_mailbox))
                    .into((ImageView) view.findViewById(R.id.iv_image));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_publish_article_success_alert;
    }
}
