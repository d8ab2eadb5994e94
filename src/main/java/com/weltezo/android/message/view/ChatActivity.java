/*
 * Chat screen for one session. It finds the session in the intent extras, then in saved state,
 * then in the data URI's query parameters, and finishes if none of these yields one. It then binds
 * a view model that renders the message rows and raises named events, and the activity reacts to
 * those events with scrolls, toasts or finishing. Text, voice messages recorded in a fragment, and
 * images picked after a permission request and compressed off the main thread are all handed to
 * the view model to send. A placeholder sized to the keyboard height records whether the keyboard
 * is shown, which drives the voice panel toggle and the record icon tint.
 */
package com.weltezo.android.message.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.glide.GlideImageEngine;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.view.chatitem.ChatInfoBinding;
import com.weltezo.android.message.view.chatitem.IncomingImageBinding;
import com.weltezo.android.message.view.chatitem.IncomingTextBinding;
import com.weltezo.android.message.view.chatitem.IncomingVoiceBinding;
import com.weltezo.android.message.view.chatitem.OutgoingImageBinding;
import com.weltezo.android.message.view.chatitem.OutgoingTextMessageBinding;
import com.weltezo.android.message.view.chatitem.OutgoingVoiceMessageBinding;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PictureCompressor;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.draratro.android.stat.PageName;
import com.draratro.android.voicemsg.OnVoiceMsgDialogListener;
import com.draratro.android.voicemsg.VoiceMsgInfo;
import com.draratro.android.voicemsg.VoiceMsgInputFragment;
import com.draratro.android.widget.NormalRefreshHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import pub.devrel.easypermissions.EasyPermissions;

@PageName("friend_chat")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ChatActivity extends WeltezoBaseActivity<ChatViewModel>
    implements KeyboardHeightProvider.KeyboardHeightObserver, EasyPermissions.PermissionCallbacks {

  /**
   * Checked in onActivityResult to recognise the image picker's result. It differs from the
   * permission request code, 1004, declared below.
   */
  private static final int REQUEST_CODE_CHOOSE_IMAGE = 1003;

  /**
   * Used both as the intent extra key and as the saved-state bundle key, so one lookup key serves
   * a fresh start and a restore.
   */
  public static final String EXTRA_CHAT_SESSION = "extra_session";
  /**
   * This key and the next are query parameter names read from the data URI when no session is
   * passed as a parcelable.
   */
  public static final String EXTRA_CHAT_TYPE = "type";
  public static final String EXTRA_CHAT_ID = "id";

  private KeyboardHeightProvider keyboardHeightProvider;
  private RecyclerView mRecyclerView;
  private SmartRefreshLayout mSwipeRefreshLayout;
  private EditText mEtMessage;
  private TextView mBtnSend;
  private ImageView mIvRecord;
  private ImageView mIvChooseImage;
  /**
   * onKeyboardHeightChanged sets its height to the keyboard height. Its visibility is the only
   * signal isKeyboardShown reads.
   */
  private View mViewPlaceHolder;
  private ViewGroup mLayoutVoiceInputPanel;
  /**
   * Passed to EasyPermissions when the image button is tapped, and matched again in
   * onPermissionsGranted.
   */
  private static final int REQUEST_CODE_STORAGE_AND_CAMERA_PERMISSIONS = 1004;

  @Override
  protected int getContentLayoutResId() {
    return R.layout.activity_chat;
  }

  @Override
  protected int getLayoutResID() {
    return R.layout.activity_chat_header;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mRecyclerView = (RecyclerView) findViewById(R.id.rv_chat_message_list);
    mEtMessage = (EditText) findViewById(R.id.et_text_message);
    mBtnSend = (TextView) findViewById(R.id.btn_send);
    mIvRecord =  (ImageView) findViewById(R.id.iv_record);
    mIvChooseImage = (ImageView) findViewById(R.id.iv_choose_image);
    mViewPlaceHolder = findViewById(R.id.view_placeholder);
    mLayoutVoiceInputPanel = (ViewGroup) findViewById(R.id.layout_voice_input_panel);

    Drawable editBgDrawable = DrawableUtils.createSolidDrawable(getResources().getColor(R.color.constant_white), ScreenUtils.dpToPx(20.0f));
    mEtMessage.setBackground(editBgDrawable);

    // Lookup order: intent extra first, then saved state, then the URI.
    ChatSessionMinimal sess = getExtraSafe().getParcelable(EXTRA_CHAT_SESSION);
    if (sess == null && savedInstanceState != null) {
      sess = savedInstanceState.getParcelable(EXTRA_CHAT_SESSION);
    }
    if (sess == null) {
      Uri uri = getIntent().getData();
      try {
        // Any failure, such as a null URI, a missing parameter or a non-numeric value, is
        // swallowed, so sess stays null. For example, "?type=1&id=42" yields ChatSession(1, 42).
        int chatType = Integer.parseInt(uri.getQueryParameter(EXTRA_CHAT_TYPE));
        long chatId = Long.parseLong(uri.getQueryParameter(EXTRA_CHAT_ID));
        sess = new ChatSession(chatType, chatId);
      } catch (Throwable e) {
      }
    }
    if (sess == null) {
      // Returning here skips all setup below, so keyboardHeightProvider stays null. onDestroy
      // checks for that.
      finish();
      return;
    }
    ChatActivity activity = ChatActivity.this;
    getHeaderView().setBackClickListener((v) -> {
      activity.finish();
      KeyboardUtils.hideActivitySoftInput(activity);
    });

    // Only a type 1 chat whose receiver is the workgroup id lacks the more menu. Every other
    // session gets the blacklist and report menu.
    if (!(sess.chatType==1 && sess.receiver == MessageConstant.CHAT_WORKGROUP_ID)) {
      getHeaderView().setEndImageResource(R.drawable.ic_more);
      getHeaderView().getEndImageView().setColorFilter(getResources().getColor(R.color.default_text1));
      getHeaderView().setEndImageVisibility(View.VISIBLE);
      getHeaderView().setOnEndClickListener((v) -> {
        activity.showMenu(v);
      });
    }
    getHeaderView().getTitleView().setOnClickListener((v) -> {
      activity.onTitleClick();
    });

    mSwipeRefreshLayout = findViewById(R.id.layout_swipe_refresh);
    // Only pull-down refresh is used, and it loads older history.
    mSwipeRefreshLayout.setEnableLoadMore(false);
    mSwipeRefreshLayout.setRefreshHeader(new NormalRefreshHeader(this));

    keyboardHeightProvider = new KeyboardHeightProvider(this);
    keyboardHeightProvider.setKeyboardHeightObserver(this);
    // post defers start until after onCreate returns and the view hierarchy is attached.
    mRecyclerView.post(() -> {
      activity.keyboardHeightProvider.start();
    });
    closeKeyboardWhenScrollingRecyclerView();

    // The invalid-session and session-deleted events both close the screen. New-message and
    // failed-send events carry an adapter position to scroll to; the failed-send scroll is smooth
    // and deferred through post.
    vm()
        .bindVmEventHandler("vm_ev_invalid_chat_sess", (o) -> activity.finish())
        .bindVmEventHandler("vm_ev_operation_result", (o) -> {
          Toast.makeText(activity, o.toString(), Toast.LENGTH_SHORT).show();
        })
        .bindVmEventHandler("vm_ev_sess_deleted", (o) -> activity.finish())
        .bindVmEventHandler("vm_ev_new_msgs_appended",
            (VmEventHandler<Integer>) (i) -> activity.mRecyclerView.scrollToPosition(i))
        .bindVmEventHandler("vm_ev_send_msg_failed",
            (VmEventHandler<Integer>) (i) -> activity.mRecyclerView.post(() -> activity.mRecyclerView.smoothScrollToPosition(i)))
        .bindVmEventHandler("vm_ev_preview_chat_images",
            (VmEventHandler<Pair>) (apair) -> {
              // The event's pair holds the image list first and the starting index second.
              Navigator.openPreviewAt(activity,
                  (ArrayList) apair.first, (Integer) apair.second,
                  ActivityOptions.makeSceneTransitionAnimation(activity));
            });
    // A copy that is never reassigned, because the lambda below cannot capture sess, which is
    // reassigned above.
    ChatSessionMinimal chatSession = sess;
    vm().tryBinding(vm -> {
      // One binder per row kind: incoming and outgoing text, voice and image, plus an info row.
      RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
          .setRecyclerView(activity.mRecyclerView)
          .setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
          .addItemBinder(new IncomingTextBinding(activity.vm()))
          .addItemBinder(new OutgoingTextMessageBinding(activity.vm()))
          .addItemBinder(new IncomingVoiceBinding(activity.vm()))
          .addItemBinder(new OutgoingVoiceMessageBinding(activity.vm()))
          .addItemBinder(new IncomingImageBinding(activity.vm()))
          .addItemBinder(new OutgoingImageBinding(activity.vm()))
          .addItemBinder(new ChatInfoBinding(activity))
          .build();
      // The message list starts empty and is filled by the query at the end of this block. The
      // title shows a placeholder until the view model replaces it.
      activity.vm().bind("key_chat_session", chatSession)
          .bind("key_chat_message_list", Collections.emptyList(), recyclerViewBinding)
          .bind("key_title",
              ViewBindings.bindViewWithValue(activity.findViewById(R.id.tv_title), "Initial Title"))
          .bind("key_text_message", ViewBindings.bindView(activity.mEtMessage))
      ;
      // Send clicks are debounced. Text changes go to the view model, which answers with
      // vm_ev_msg_content_updated. A pull to refresh is turned into a load-history event with null
      // arguments.
      activity.vm()
          .bindViewEvent("view_ev_send_text_message",
              activity.findViewById(R.id.btn_send), ViewEventWrappers.debouncedClick)
          .bindViewEvent("view_ev_msg_content_changed", activity.mEtMessage,
              ViewEventWrappers.textChange)
          .bindViewEvent("view_ev_load_chat_history", activity.mSwipeRefreshLayout,
              (ViewEventWrapper<SmartRefreshLayout>) (eventKey, rl, handler) -> rl.setOnRefreshListener((_rl) -> handler.onViewEvent(eventKey, null, null)))
          .bindVmEventHandler("vm_ev_done_loading_chat_history", (VmEventHandler<String>) (errorMessage) -> {
            // The refresh spinner always stops; a toast appears only when an error message is
            // non-empty.
            activity.mSwipeRefreshLayout.finishRefresh();
            if (!TextUtils.isEmpty(errorMessage)) {
              Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
          }).bindVmEventHandler("vm_ev_msg_content_updated", (VmEventHandler<Boolean>) (hasText) -> {
        // Text present shows Send and hides the image chooser; no text reverses this. The
        // visibility checks skip redundant updates on every keystroke.
        if (hasText && activity.mBtnSend.getVisibility() != View.VISIBLE) {
          activity.mBtnSend.setVisibility(View.VISIBLE);
          activity.mIvChooseImage.setVisibility(View.GONE);
        }
        if (!hasText && activity.mBtnSend.getVisibility() != View.GONE) {
          activity.mBtnSend.setVisibility(View.GONE);
          activity.mIvChooseImage.setVisibility(View.VISIBLE);
        }
      });
      // Runs after all bindings and event handlers exist, so the results land in the bound list
      // and the completion events are handled.
      activity.vm().queryChatMessageList();
    });

    ViewUtils.setDebouncedClickListener(findViewById(R.id.btn_start_record), (v)->{
      showRecordFragment();
    });

    ViewUtils.setDebouncedClickListener(mIvRecord,(v)->{
      // The keyboard is hidden before the toggle so the panel opens in its place. The list then
      // jumps to the newest message.
      activity.mEtMessage.clearFocus();
      KeyboardUtils.hideSoftInput(activity.mEtMessage, activity);
      activity.showOrHideVoiceInputPanel();
      activity.mRecyclerView.scrollToPosition(activity.mRecyclerView.getAdapter().getItemCount() - 1);
    });

    ViewUtils.setDebouncedClickListener(findViewById(R.id.iv_choose_image),(v)->{
      // An open voice panel is closed before the permission prompt and the picker appear.
      if (activity.mLayoutVoiceInputPanel.getVisibility() == View.VISIBLE) {
        activity.showOrHideVoiceInputPanel();
      }
      EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_request_choose_image_permissions_tips), REQUEST_CODE_STORAGE_AND_CAMERA_PERMISSIONS,
          Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    });

    // Recomputed on every layout pass. The icon is highlighted only while the panel is visible and
    // the keyboard is hidden; otherwise it is gray.
    mLayoutVoiceInputPanel.getViewTreeObserver().addOnGlobalLayoutListener(()->{
      int tintRes = (activity.mLayoutVoiceInputPanel.getVisibility() != View.VISIBLE || activity.isKeyboardShown()) ?
          R.color.default_gray70 : R.color.primarytheme1_2;
      activity.mIvRecord.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(tintRes)));
    });
  }

  //声音消息弹层
  private void showRecordFragment(){
    VoiceMsgInputFragment inputFragment = VoiceMsgInputFragment.newInstance(true, false);
    inputFragment.setOnVoiceMsgDialogListener(new OnVoiceMsgDialogListener() {
      @Override
      public void onCancel() {
        inputFragment.dismiss();
      }

      @Override
      public void onSendBtnClick(VoiceMsgInfo info) {
        vm().sendVoiceMessage(info);
        inputFragment.dismiss();
      }
    });
    // Both cancel and send dismiss the fragment, so either way the voice panel ends up hidden.
    inputFragment.setOnDismissListener((innerFragment)->{
      mLayoutVoiceInputPanel.setVisibility(View.GONE);
    });
    inputFragment.showFragment(getSupportFragmentManager());
  }

  private void closeKeyboardWhenScrollingRecyclerView() {
    ChatActivity activity = ChatActivity.this;
    // Any touch-down in the list hides the keyboard and the voice panel. Returning false leaves
    // the event to the RecyclerView, so scrolling still works.
    mRecyclerView.setOnTouchListener((v, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        KeyboardUtils.hideSoftInput(activity.mEtMessage, activity);
        activity.mEtMessage.clearFocus();
        activity.mLayoutVoiceInputPanel.setVisibility(View.GONE);
      }
      return false;
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results are ignored for every request code.
    if (resultCode != RESULT_OK) {
      return;
    }
    if (requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
      List<String> uris = Matisse.obtainPathResult(data);
      ChatActivity activity = ChatActivity.this;
      // Each image is compressed to at most 1920x1920 at quality 80 into the chat image directory
      // on a computation thread. The list of files is then sent by the view model on the main
      // thread, and a failure shows a short toast instead.
      io.reactivex.Observable.fromCallable((Callable<List>) () -> new PictureCompressor().compressPictures(activity, uris, 1920, 1920, 80, FileUtils.getChatImageDir(activity).getAbsolutePath()))
          .subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe((Consumer<List>) (compressedImageFiles) -> {
            activity.vm().sendImageMessages(compressedImageFiles);
          }, (e) -> {
            ToastUtil.showShortText("格式化图片出错");
          });
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Forward results to EasyPermissions
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    if (requestCode == REQUEST_CODE_STORAGE_AND_CAMERA_PERMISSIONS) {
      // Storage is required; without it the picker never opens. Camera is optional: with storage
      // only, the picker opens without a capture option.
      if (!perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        return;
      }
      // Images only, numbered selection, at most 9 per pick.
      SelectionCreator sc = Matisse.from(this)
        .choose(MimeType.ofImage())
        .showSingleMediaType(true)
        .countable(true)
        .maxSelectable(9);
      if (perms.contains(Manifest.permission.CAMERA)) {
        // Captured photos are written through the FileProvider authority built from the package
        // name plus ".provider".
        sc.capture(true)
          .captureStrategy(new CaptureStrategy(false, getPackageName() + ".provider"));
      }
      // Grid cells aim at a quarter of the screen width.
      sc.gridExpectedSize(ScreenUtils.getScreenWidth() / 4)
          .restrictOrientation(-1)
          .thumbnailScale(0.85f)
          .imageEngine(new GlideImageEngine())
          .theme(R.style.PicSelectorStyle)
          .forResult(REQUEST_CODE_CHOOSE_IMAGE);
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, @NonNull List<String> deniedPerms) {
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open voice panel; only a second press leaves the screen.
    if (mLayoutVoiceInputPanel.getVisibility() == View.VISIBLE) {
      showOrHideVoiceInputPanel();
    } else {
      super.onBackPressed();
    }
  }

  //切换语音录制键盘
  private void showOrHideVoiceInputPanel() {
    // The panel hides only when it is visible and the keyboard is hidden; in every other case it
    // is shown. So with the keyboard up and the panel visible, the toggle keeps it visible while
    // the keyboard is being hidden.
    mLayoutVoiceInputPanel.setVisibility((!isKeyboardShown() && mLayoutVoiceInputPanel.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
  }

  private void onTitleClick() {
    // The session receiver is used as the user id to open. Navigation errors are printed, not
    // rethrown.
    long otherSideUserId = this.vm().getChatSession().receiver;
    try {
      Navigator.openUserById(this, otherSideUserId);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private void showMenu(View v) {
    // The first label reflects the current blacklist state. In the listener below, index 0 toggles
    // the blacklist and index 1 opens the report dialog.
    PopupItem[] items = new PopupItem[]{
        vm().isUserBlacklisted() ?
            new PopupItem<>(getString(R.string.removed_from_blacklist), null) :
            new PopupItem<>(getString(R.string.add_to_blacklist), null),
        new PopupItem<>(getString(R.string.report), null)
    };
    SimplePopupWindow popupWindow = new SimplePopupWindow(this, items);
    ChatActivity activity = ChatActivity.this;
    popupWindow.setItemClickListener((index, item) -> {
      switch (index) {
        case 0:
          activity.vm().toggleUserBlacklist();
          break;
        case 1:
          PopupHelper.showItemDialog(activity, (i, reportInfo) -> activity.vm().report(reportInfo));
          break;
      }
    });
    popupWindow.showAt(v);
  }

  private boolean isKeyboardShown() {
    // Kept in step by onKeyboardHeightChanged, which shows the placeholder only for a height above
    // zero.
    return mViewPlaceHolder.getVisibility() == View.VISIBLE;
  }

  @Override
  public void onKeyboardHeightChanged(int height, int orientation) {
    // The placeholder takes the keyboard's height so the input bar sits above it. For example, a
    // height of 800 shows it and scrolls to the last message, and 0 hides it.
    ViewGroup.LayoutParams layoutParams = mViewPlaceHolder.getLayoutParams();
    layoutParams.height = height;
    mViewPlaceHolder.setLayoutParams(layoutParams);
    if (height > 0) {
      mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
      mViewPlaceHolder.setVisibility(View.VISIBLE);
    } else {
      mViewPlaceHolder.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // onCreate may have finished early without creating the provider
    if (keyboardHeightProvider != null) {
      keyboardHeightProvider.close();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The view model's current session is stored under the same key that onCreate reads back from
    // savedInstanceState.
    outState.putParcelable(EXTRA_CHAT_SESSION, vm().getChatSession());
  }
}
