/*
 * Bottom dialog for writing an answer to a question. It keeps the question id and a draft name in
 * its arguments and hands both to a DraftEditText for draft storage. The text, character count and
 * text-change events are bound to the view model under string keys. Publishing trims the text,
 * rejects an empty result, then calls the view model and dismisses. A callback provider must be
 * set before the view is created, because it is read only in onViewCreated.
 */
package com.draratro.android.question.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.util.KeyboardUtils;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseDialogFragment;
import com.draratro.android.question.viewmodel.PublishAnswerViewModel;
import com.draratro.android.widget.DraftEditText;
import com.melbelio.easylib.base.vm.StateObserver;

public class PublishAnswerDialog extends WeltezoBaseDialogFragment<PublishAnswerViewModel> {
    private static final String EXTRA_TARGET_ID = "extra_target_id";
    private static final String EXTRA_DRAFT_NAME = "extra_draft_name";
    private View mOutsideView;

    public static PublishAnswerDialog newInstance(String draftName, long questionId) {
        PublishAnswerDialog dialog = new PublishAnswerDialog();
        Bundle args = new Bundle();
        args.putLong(EXTRA_TARGET_ID, questionId);
        args.putString(EXTRA_DRAFT_NAME, draftName);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The window fills the width at the bottom, with a transparent background and no dimming.
        // Input is set to adjust-resize so the editor stays above the soft keyboard.
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOutsideView = view.findViewById(R.id.outside_view);
        // Tapping outside_view dismisses with dismiss(). That path does not call onCancel, so no
        // draft is saved from here.
        mOutsideView.setOnClickListener(v -> dismiss());
        final DraftEditText editText = view.findViewById(R.id.et_comment);
        String draftName = getArgumentsSafe().getString(EXTRA_DRAFT_NAME);
        // A missing argument reads as 0.
        long questionId = getArgumentsSafe().getLong(EXTRA_TARGET_ID);
        editText.setDraftContext(draftName, questionId);
        vm()
                .bind("k_question_id", questionId)
                .bind("k_answer_content", new StateObserver<String>() {
                    @Override
                    protected void onChanged(String text) {
                        // A null value is ignored. Otherwise the text replaces the editor content
                        // and the cursor moves to its end.
                        if (text != null) {
                            editText.setText(text);
                            editText.setSelection(text.length());
                        }
                    }
                })
                .bind("k_char_count", ViewBindings.bindView(view.findViewById(R.id.tv_char_count)))
                .bindViewEvent("ve_text_changed", editText, ViewEventWrappers.textChange);
        final Button sendBtn = view.findViewById(R.id.btn_publish);
        sendBtn.setOnClickListener((v) -> {
            final String content = editText.getText().toString().trim();
            // Whitespace-only input trims to empty and gets a toast instead of being published.
            if (content.isEmpty()) {
                Toast.makeText(getContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
            } else {
                vm().publish(content);
                dismiss();
            }
        });
        if (mCallbackProvider != null) {
            vm().setCallback(mCallbackProvider.get());
        }
        // The keyboard opens after a delay once the view exists, so the user can type straight
        // away.
        KeyboardUtils.showSoftInputDelayed(editText, getContext());
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Android calls onCancel on back press or an outside touch of the window, not on
        // dismiss(). The draft is therefore saved only on those paths.
        super.onCancel(dialog);
        ((DraftEditText) getDialog().findViewById(R.id.et_comment)).saveDraft();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.qx_layout_publish_comment;
    }

    private CallbackProvider mCallbackProvider;

    public void setCallbackProvider(CallbackProvider callbackProvider) {
        this.mCallbackProvider = callbackProvider;
    }

    public interface CallbackProvider {
        PublishAnswerViewModel.Callback get();
    }
}
