/*
 * Shows a bottom-anchored share sheet over a dimmed, see-through window for one ShareInfo taken
 * from the launching intent. onCreate binds that info and a horizontal platform list to
 * ShareViewModel. A platform tap makes the view model fetch a short link and fire
 * VM_EVENT_CREATE_SHARE_INFO_COMPLETE, and the handler here passes the info to SocialManager
 * together with mShareListener. Completion, error and cancel all close the screen and, if the
 * launcher asked for it, post a ShareEvent on EventBus. For shareType 2 the shared image is shown
 * and a blurred copy becomes the background.
 */
package com.weltezo.android.module.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialListener;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.event.ShareEvent;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import org.greenrobot.eventbus.EventBus;

/**
 * <pre>
 * desc:分享界面[来自用户选择分享某个作品进入分享页面]
 * </pre>
 */
public class ShareActivity extends WeltezoBaseActivity<ShareViewModel> {

    /**
     * Intent extra read in initShareListener; when false, share results never reach EventBus.
     */
    public static final String KEY_POST_SHARE_EVENT = "key_post_share_event";

    public static final String KEY_SHARE_INFO = "key_share_info";

    /**
     * 分享结果回调
     */
    private SocialListener<ShareInfo> mShareListener;

    /**
     * 分享图片
     */
    private ImageView mIvImage;
    private RecyclerView mRecyclerView;

    /**
     * Convenience overload that launches without posting ShareEvents.
     */
    public static void openShareActivity(Context context, ShareInfo shareInfo) {
        openShareActivity(context, shareInfo, false);
    }

    /**
     * The ShareInfo travels as a parcelable extra, and onCreate finishes at once if it comes back
     * null.
     */
    public static void openShareActivity(Context context, ShareInfo shareInfo, boolean postShareEvent) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(KEY_SHARE_INFO, shareInfo);
        intent.putExtra(KEY_POST_SHARE_EVENT, postShareEvent);
        Navigator.startActivitySafe(context, intent);
        // The fade transition can only be overridden when the caller is an Activity, so launches
        // from other contexts use the default animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected boolean isOrientationPortrait() {
        return false;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareInfo shareInfo = getExtraSafe().getParcelable(KEY_SHARE_INFO);
        // The screen ends before any binding when the info is missing, so everything below may
        // assume shareInfo is non-null.
        if (shareInfo == null) {
            ToastUtil.showLongText("分享信息不能为null");
            finish();
            return;
        }

        // The activity's KEY_SHARE_INFO has the same string value as
        // ShareViewModel.KEY_SHARE_INFO, so the view model's getBindingValue reads this object.
        vm().bind(KEY_SHARE_INFO, shareInfo);

        View viewContent = findViewById(android.R.id.content);
        if (viewContent != null) {
            // A transparent content root lets the blurred bitmap set later, or the window behind,
            // show through, while layout_container paints the constant_black40 color over it.
            viewContent.setBackgroundColor(0);
            findViewById(R.id.layout_container).setBackgroundColor(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.constant_black40));
            // Taps that reach the content root, rather than a child that handles them, close the
            // sheet.
            viewContent.setOnClickListener(view -> finish());
        }

        mIvImage = findViewById(R.id.iv_share_image);
        mRecyclerView = findViewById(R.id.recycler_view);

        // Gives the share panel a white background with a 20dp corner setting from DrawableUtils.
        findViewById(R.id.layout_share).setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, ScreenUtils.dpToPx(20)));
        setWindowPosition();

        // Computed once and returned for every position by the decoration's lambda, so each gap is
        // 19dp whatever the index.
        int spaceWidth = ScreenUtils.dpToPx(19);
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding
                .Builder()
                .setRecyclerView(mRecyclerView)
                .setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
                .setItemDecoration(new SpaceItemDecoration(Color.WHITE,
                        4, (position, parent, view) -> spaceWidth))
                .setOnItemClickListener(ShareViewModel.VIEW_EVENT_ITEM_CLICK, vm())
                .addItemBinder(new PlatformItemBinder())
                .build();
        // Binds the view model's own list instance, so the rows show exactly the five platforms
        // built in ShareViewModel.initData.
        vm().bind(ShareViewModel.KEY_RECYCLER_VIEW, vm().getPlatformInfoList(), recyclerViewBinding);


        vm().bind(ShareViewModel.KEY_SHARE_IMAGE, shareInfo, new ValueBinding<>(mIvImage, (target, shareInfo1) -> {
            // Only shareType 2 and 1 change the image view; for any other value its visibility
            // stays as the layout set it.
            if (shareInfo1.shareType == 2) {
                mIvImage.setVisibility(View.VISIBLE);
                // Loads the image as a Bitmap so the listener can cast the resource and blur it.
                Glide.with(mIvImage)
                        .asBitmap()
                        .load(shareInfo.localImagePath())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target target, boolean isFirstResource) {
                                // Returning false lets Glide go on with its normal failure
                                // handling on the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model,
                                                           Target target, DataSource dataSource, boolean isFirstResource) {
                                // Glide hands the resource as an Object here, and the cast is
                                // sound because the request was built with asBitmap.
                                return blurAndApply((Bitmap) resource, model, target, dataSource, isFirstResource);
                            }

                            private boolean blurAndApply(Bitmap resource, Object model,
                                                         Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                                long start = System.currentTimeMillis();
                                // The radius is a fraction of screen width: at density 3 on a
                                // 1080px screen, 90px / 1080 ≈ 0.083.
                                float outRadius = ScreenUtils.dpToPx(30) * 1.0f / ScreenUtils.getScreenWidth();
                                // Runs on the thread Glide calls listeners on, and its cost is
                                // logged just below.
                                Bitmap bluredBitmap = BitmapUtils.blurBitmap(ShareActivity.this, resource, 15, outRadius);
                                long cost = System.currentTimeMillis() - start;
                                AppLogger.info("blur cost " + cost + "ms");
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), bluredBitmap);
                                if (viewContent != null) {
                                    // The blurred copy fills the transparent content root behind
                                    // the panel, while the sharp bitmap still goes into mIvImage.
                                    viewContent.setBackground(drawable);
                                }
                                // Returning false lets Glide still deliver the unblurred bitmap to
                                // mIvImage.
                                return false;
                            }
                        }).into(mIvImage);
            } else if (shareInfo1.shareType == 1) {
                // A shareType of 1 hides the image area entirely.
                mIvImage.setVisibility(View.GONE);
            }
        }));

        // Must run before the share-complete handler below is bound, because that handler passes
        // mShareListener to SocialManager and would otherwise pass null.
        initShareListener();


        // Fired by ShareViewModel after the short-link request, on success or failure, so a share
        // always starts once the platform is installed.
        vm().bindVmEventHandler(ShareViewModel.VM_EVENT_CREATE_SHARE_INFO_COMPLETE, new VmEventHandler<ShareInfo>() {
            @Override
            public void onEvent(ShareInfo shareInfo) {
                handleShareInfo(shareInfo);
            }

            public void handleShareInfo(ShareInfo shareInfo) {
                AppLogger.info("ShareInfo = %s", shareInfo);
                // This activity is handed to SocialManager as the share host, which is why
                // onActivityResult forwards results back to it.
                SocialManager.getInstance(AppGlobals.getAppContext()).share(ShareActivity.this,
                        shareInfo.sharePlatform, shareInfo, mShareListener);
            }
        });

        // The view model fires this with the bound ShareInfo when the chosen platform's app is
        // absent, and it is reported with the same code 3 as a share error.
        vm().bindVmEventHandler(ShareViewModel.VME_APP_NOT_INSTALL, (VmEventHandler<ShareInfo>) shareInfo1 -> {
            EventBus.getDefault().post(ShareEvent.create(3, shareInfo1));
        });

        // Lets touches outside the window bounds finish the activity, for windows where the
        // framework applies it.
        setFinishOnTouchOutside(true);

        ParallaxBackHelper.attach(this);
    }

    /**
     * 设置Window的排版
     */
    private void setWindowPosition() {
        // Puts the window at the bottom, horizontally centred and full width, so the sheet spans
        // the screen edge to edge.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.info("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        // Every result is passed on to the SocialManager singleton, whatever the request code.
        SocialManager.getInstance(AppGlobals.getAppContext()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化
     */
    private void initShareListener() {
        // Read once here and captured by the listener, so all three callbacks see the same flag.
        final boolean postShareEvent = getExtraSafe().getBoolean(KEY_POST_SHARE_EVENT);
        mShareListener = new SocialListener<ShareInfo>() {
            @Override
            public void onComplete(Platform platform, ShareInfo shareInfo) {
                AppLogger.info("%s share onComplete ", platform.name());
                // Only a completed share calls increaseShareCount, not errors or cancels.
                vm().increaseShareCount();
                smoothFinishActivity();
                if (postShareEvent) {
                    // Event codes used here are 1 on completion, 2 on cancel and 3 on error;
                    // completion posts the ShareInfo it received, the others the view model's
                    // bound one.
                    EventBus.getDefault().post(ShareEvent.create(1, shareInfo));
                }
                finish();
            }

            @Override
            public void onError(Platform platform, String errorMsg) {
                AppLogger.error("%s share onError,errMsg = %s", platform.name(), errorMsg);
                // A failure shows a toast as well as closing the sheet, unlike cancel.
                ToastUtil.showShortRes(R.string.share_result_failure);
                smoothFinishActivity();
                if (postShareEvent) {
                    EventBus.getDefault().post(ShareEvent.create(3, vm().getShareInfo()));
                }
            }

            @Override
            public void onCancel(Platform platform) {
                AppLogger.info("%s share onCancel ", platform.name());
                smoothFinishActivity();
                if (postShareEvent) {
                    EventBus.getDefault().post(ShareEvent.create(2, vm().getShareInfo()));
                }
            }
        };
    }

    /**
     * Goes through the overridden finish, so it uses the fade-out transition.
     */
    private void smoothFinishActivity() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so closing uses the same fades as openShareActivity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected int getLayoutResID() {
        // The share sheet's layout supplies layout_container, layout_share, iv_share_image and
        // recycler_view, which onCreate looks up.
        return R.layout.fragment_share;
    }
}
