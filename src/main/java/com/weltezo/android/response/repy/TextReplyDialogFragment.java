/*
 * Bottom dialog for writing a text reply of at most 140 characters, with a switch to a recorder
 * panel. In text mode a placeholder view, sized to the measured keyboard height, sits under the
 * input; in audio mode the recorder layout replaces it and the keyboard is hidden. The
 * KeyboardHeightProvider is created in onActivityCreated and started after a post. It gets this
 * dialog as observer from onStart to onStop and is closed on dismiss. When the keyboard closes
 * during text mode, the dialog dismisses itself. Publishing trims the text, validates it,
 * dismisses, and then hands the text to the ReplyPanelArgs listener.
 */
package com.weltezo.android.response.repy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.au.vm.Binding;
import com.weltezo.android.reply.ReplyPanelArgs;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseDialogFragment;

public class TextReplyDialogFragment extends WeltezoBaseDialogFragment implements View.OnClickListener, KeyboardHeightProvider.KeyboardHeightObserver {

	/**
	 * Boolean argument, default true: true opens in text mode with the keyboard, false opens in
	 * recorder mode.
	 */
	public static final String EXTRA_OPEN_SOFT_KEYBOARD = "extra_open_soft_keyboard";
	public static final String PRIVATE_CHAT             = "private_chat";
	public static final String EXTRA_COMMENT_HINT       = "extra_comment_hint";

	private EditText            mEtReplyContent;
	private ReplyPanelArgs          mReplyServiceListener;
	private View.OnClickListener   mRecordBtnClickListener;
	private boolean             isOpenSOftKeyboard;
	private ImageView           mIvSwitchRecord;
	private View                mLayoutRecorder;
	private View                mPlaceHolderView;
	private KeyboardHeightProvider mKeyboardHeightProvider;

	@Override
	protected int getLayoutResId() {
		return R.layout.text_reply_dialog;
	}

	@Override
	public int getTheme() {
		return R.style.CommentDialogStyle;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read again here because views now exist; the same flag already set the initial
		// visibilities in initViews.
		isOpenSOftKeyboard = getArgumentsSafe().getBoolean(EXTRA_OPEN_SOFT_KEYBOARD, true);

		if (isOpenSOftKeyboard) {
			KeyboardUtils.showSoftInputDelayed(mEtReplyContent, getActivity());
		} else {
			showReplyAudioUI();
		}

		mKeyboardHeightProvider = new KeyboardHeightProvider(getActivity());

		// Deferred with post so the provider starts after the dialog's views are laid out. onStart
		// and onDismiss use this field, so they rely on this method having run.
		mLayoutRecorder.post(() -> mKeyboardHeightProvider.start());
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The keyboard does not resize the window; the placeholder reserves the keyboard's space
		// instead.
		dialog.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Height callbacks only reach the dialog while it is started; onStop removes the observer.
		mKeyboardHeightProvider.setKeyboardHeightObserver(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		mKeyboardHeightProvider.setKeyboardHeightObserver(null);
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		mKeyboardHeightProvider.close();
	}

	private void initViews(View view) {
		mPlaceHolderView = view.findViewById(R.id.view_placeholder);
		mLayoutRecorder  = view.findViewById(R.id.layout_recorder);
		mEtReplyContent  = view.findViewById(R.id.et_reply_content);
		// The input gets a white background with rounded corners of 20 dp.
		mEtReplyContent.setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, (float) ScreenUtils.dpToPx(20.0f)));
		// A tap on the root view, outside the child views, closes the dialog.
		view.setOnClickListener(v -> dismiss());

		mIvSwitchRecord = view.findViewById(R.id.iv_switch_record);
		mIvSwitchRecord.setColorFilter(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_gray70));
		mIvSwitchRecord.setOnClickListener(this);

		// Chooses which of the placeholder and the recorder is visible first, and colors the
		// switch icon blue only in recorder mode.
		isOpenSOftKeyboard = getArgumentsSafe().getBoolean(EXTRA_OPEN_SOFT_KEYBOARD, true);
		if (isOpenSOftKeyboard) {
			mPlaceHolderView.setVisibility(View.VISIBLE);
			mLayoutRecorder.setVisibility(View.GONE);
			mIvSwitchRecord.setColorFilter(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_gray70));
		} else {
			mPlaceHolderView.setVisibility(View.GONE);
			mLayoutRecorder.setVisibility(View.VISIBLE);
			mIvSwitchRecord.setColorFilter(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.themecolor_blue));
		}

		String hint = getArgumentsSafe().getString(EXTRA_COMMENT_HINT);

		if (!TextUtils.isEmpty(hint)) {
			mEtReplyContent.setHint(hint);
		}

		new Binding(this)
				.bindClick(view.findViewById(R.id.record_btn), this::onRecordBtnClick)
				.bindClick(view.findViewById(R.id.tv_publish), this::onPublishBtnClick)
				.bindClick(view.findViewById(R.id.layout_recorder), null)
				.bindAfterTextChanged(R.id.et_reply_content, this::onContentAfterTextChanged);
	}

	public void setReplyServiceListener(ReplyPanelArgs replyServiceListener) {
		mReplyServiceListener = replyServiceListener;
	}

	/**
	 * The record button does nothing until a listener is set here.
	 */
	public void setRecordBtnClickListener(View.OnClickListener recordBtnClickListener) {
		this.mRecordBtnClickListener = recordBtnClickListener;
	}

	private void onRecordBtnClick(View v) {
		if (mRecordBtnClickListener != null) {
			mRecordBtnClickListener.onClick(v);
		}
	}

	/**
	 * The publish button is enabled and fully opaque only when there is text, and otherwise dimmed
	 * to half opacity. Text over 140 characters is not cut; each change then repeats the toast,
	 * and onPublishBtnClick refuses it.
	 */
	void onContentAfterTextChanged(Editable s) {
		TextView publishBtn = (TextView) getView().findViewById(R.id.tv_publish);
		int length         = s.length();
		if (length > 0) {
			publishBtn.setEnabled(true);
			publishBtn.setAlpha(1.0f);
		} else {
			publishBtn.setEnabled(false);
			publishBtn.setAlpha(0.5f);
		}
		AppLogger.debug("onContentAfterTextChanged length = %s", s.length());
		if (length > 140) {
			ToastUtil.showShortText("最多只能140字哦");
		}
	}

	/**
	 * The text is trimmed first, so "  hi " is sent as "hi", while only spaces count as empty.
	 * Dismissal happens before the listener call, and the listener receives false as its second
	 * argument.
	 */
	private void onPublishBtnClick(View v) {
		String textContent = StringUtils.trim(mEtReplyContent.getText()
				.toString());
		if (textContent == null || textContent.isEmpty()) {
			ToastUtil.showShortText("不能回复空的内容哦");
			return;
		}

		if (textContent.length() > 140) {
			ToastUtil.showShortText("最多只能140字哦");
			return;
		}
		dismiss();

		if (mReplyServiceListener != null) {

			mReplyServiceListener.onReply(textContent, false);

		}
	}

	void onReplyContentFocusChange(View v, boolean hasFocus) {
		AppLogger.debug("onReplyContentFocusChange v = %s, hasFocus = %b", v, hasFocus);
		if (hasFocus) {

			showReplyTextUI();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// Only the switch icon is handled here, and it always moves to recorder mode.
		if (id == R.id.iv_switch_record) {
			showReplyAudioUI();
		}
	}

	@Override
	public void onKeyboardHeightChanged(int height, int orientation) {
		AppLogger.debug("onKeyboardHeightChanged = %d", height);
		// A positive height means the keyboard is showing. The placeholder takes that height so
		// the input sits just above the keyboard, and text mode is shown.
		if (height > 0) {
			// keyboard is opened
			setLayoutRecorderHeight(height);
			showReplyTextUI();
		} else {
			// A zero height during text mode dismisses the dialog. In recorder mode the
			// placeholder is gone, so closing the keyboard leaves the dialog open.
			if (mPlaceHolderView.getVisibility() == View.VISIBLE) {
				// reply text ui is open
				dismiss();
			}
		}
	}

	private void setLayoutRecorderHeight(int height) {
		if (mPlaceHolderView == null) {
			return;
		}
		// The cast requires the placeholder's parent to be a FrameLayout. New params are applied
		// only when the height changes, which avoids needless relayouts.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPlaceHolderView.getLayoutParams();
		AppLogger.debug("layoutParams height = %d", layoutParams.height);
		if (layoutParams.height != height) {
			layoutParams.height = height;
			mPlaceHolderView.setLayoutParams(layoutParams);
		}
	}

	private void showReplyTextUI() {
		mLayoutRecorder.setVisibility(View.GONE);
		mPlaceHolderView.setVisibility(View.VISIBLE);

		KeyboardUtils.showSoftInput2(mEtReplyContent, getContext());

		mIvSwitchRecord.setColorFilter(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_gray70));
	}

	/**
	 * Focus is cleared and the keyboard hidden before the recorder is shown, so the input does not
	 * keep or reopen the keyboard.
	 */
	private void showReplyAudioUI() {
		mEtReplyContent.clearFocus();
		KeyboardUtils.hideSoftInput(mEtReplyContent, getContext());

		mLayoutRecorder.setVisibility(View.VISIBLE);
		mPlaceHolderView.setVisibility(View.GONE);

		mIvSwitchRecord.setColorFilter(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.themecolor_blue));
	}

}
