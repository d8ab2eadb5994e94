/*
 * Binding helpers for article rows in a RecyclerView built on the value-binding library. Each bind
 * method runs once per row view and attaches a ValueBinding or click event to a view id or string
 * key. The matching set method runs for each data item and pushes a value to that same id or key,
 * so a set method does nothing visible unless its bind method attached that key first. Static
 * state is shared across all rows: spectrum points loaded from an asset on a background thread,
 * and weakly cached default cover bitmaps. While an audio row is playing, it registers a listener
 * on the shared player's FFT filter to animate its spectrum view.
 */
package com.draratro.android.module.home.binding;

import static cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers.debouncedClick;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.callevex.exo.ExoPlayerWrapper;
import com.au.callevex.fft.FFTFilter;
import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.player.BasePlayable;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.AudioArticleInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.utils.DisplayTextUtils;
import com.draratro.android.utils.ImageLoader;
import com.draratro.android.widget.AnimatedSpectrumView;
import com.draratro.android.widget.NicknameGenderView;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every member is static, so the cached fields below are shared by all rows bound through these
 * helpers, whichever list or page created them.
 */
public class ArticleItemBindings {

    /**
     * Key under which bindUploadState attaches the state consumer and setUploadData pushes the
     * publish state; the two strings must match.
     */
    private static final String KEY_UPLOADING_STATE = "key_uploading_state";

    /**
     * Key pairing the progress bar binding in bindUploadState with the progress value pushed in
     * setUploadData.
     */
    private static final String KEY_UPLOADING_PROGRESS = "key_uploading_progress";
    /**
     * Decoded from def_audio_bg the first time an audio row is bound, and decoded again whenever
     * the garbage collector has cleared the reference.
     */
    private static WeakReference<Bitmap> defaultCoverBitmap;

    /**
     * Blurred copy of the default cover, derived from defaultCoverBitmap and rebuilt under the
     * same cleared-reference rule.
     */
    private static WeakReference<Bitmap> blurredCoverBitmap;

    /**
     * Stays null until loadWaveData finishes, and becomes an empty array if the asset could not be
     * read. Audio rows use it as their initial spectrum only when it is non-null and non-empty.
     */
    private static double[] waveData;


    /**
     * Reads each 8-byte group as one big-endian double, which is ByteBuffer's default order.
     * Leftover bytes are dropped: 20 bytes give 2 doubles and the last 4 bytes are ignored.
     */
    public static double[] toDoubleArray(byte[] byteArray) {
        double[] doubles = new double[byteArray.length / 8];
        for (int i = 0; i < doubles.length; i++) {
            doubles[i] = ByteBuffer.wrap(byteArray, i * 8, 8).getDouble();
        }
        return doubles;
    }

    /**
     * Reads the asset on an io thread and stores the result there as well. Rows bound before it
     * finishes simply get no initial spectrum points.
     */
    public static void loadWaveData() {
        io.reactivex.Observable.fromCallable((Callable<double[]>) () -> readWaveFromAssets())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe((Consumer<double[]>) data -> {
                    setWaveData(data);
                }, e -> {
                    onLoadError(e);
                });
    }

    /**
     * Any failure during open, read or conversion is caught here, so the caller receives an empty
     * array instead of an error. The stream is closed on every path.
     */
    private static double[] readWaveFromAssets() throws Exception {
        InputStream is = null;
        double[] doubleData = new double[0];
        try {
            AssetManager assetManager = AppGlobals.getAppContext().getAssets();
            is = assetManager.open("fft_wave");
            doubleData = toDoubleArray(FileUtils.readStreamToBytes(is));

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(is);
        }
        return doubleData;
    }

    private static void setWaveData(double[] waveData) throws Exception {
        ArticleItemBindings.waveData = waveData;
    }

    private static void onLoadError(Throwable throwable) throws Exception {
        // errors are ignored
    }


    /**
     * getFontMetricsInt(null) returns the font's recommended line spacing, and only the difference
     * is added as extra spacing with multiplier 1. For example, a 60 px target with 50 px font
     * spacing adds 10 px; a 40 px target adds -10 px.
     */
    public static void applyLineHeight(TextView textView, @IntRange(from = 0) @Px int lineHeight) {
        Paint paint = textView.getPaint();
        int fontMetricsInt = paint.getFontMetricsInt(null);
        if (lineHeight != fontMetricsInt) {
            textView.setLineSpacing(lineHeight - fontMetricsInt, 1f);
        }
    }

    /**
     * Attaches the author header bindings that setUserData later fills. The identity badge binding
     * is attached only when the layout contains iv_identity, which is the same check setUserData
     * makes before pushing to it.
     */
    public static void bindUserInfoViews(RecyclerViewBinding.ItemViewBinding itemViewBinding, ListItemViewEventHandler viewEventHandler) {
        itemViewBinding.bind(R.id.iv_avatar, new UserAvatarBinding((IdentityImageView) itemViewBinding.getView(R.id.iv_avatar)));
        itemViewBinding.bind(R.id.nickname_gender, new ValueBinding<>(itemViewBinding.getView(R.id.nickname_gender), ArticleItemBindings::bindNicknameGender));
        if (itemViewBinding.getView(R.id.iv_identity) != null) {
            itemViewBinding.bind(R.id.iv_identity, new ValueBinding<>(itemViewBinding.getView(R.id.iv_identity), ArticleItemBindings::applyIdentityVisibility));
        }
        // Bound to the whole item view because the consumer looks up tv_user_desc itself. Layouts
        // without that text view therefore accept the push without error.
        itemViewBinding.bind("pro_user_info", new ValueBinding<>(itemViewBinding.getItemView(), (View view, ContentItem contentItem) -> bindUserDesc(itemViewBinding, view, contentItem)));
        // The nickname and the avatar both raise the same event name, so the handler cannot tell
        // which of the two was tapped.
        itemViewBinding.bindViewEvent(R.id.nickname_gender, "view_event_avatar_click", debouncedClick, viewEventHandler);
        itemViewBinding.bindViewEvent(R.id.iv_avatar, "view_event_avatar_click", debouncedClick, viewEventHandler);
    }

    private static void bindNicknameGender(NicknameGenderView nicknameGenderView, User user) {
        nicknameGenderView.setNicknameAndGender(user);
    }

    /**
     * Shown or hidden only by AvatarLoader's identity check on the user; no other field of the
     * user decides it.
     */
    private static void applyIdentityVisibility(View view, User data) {
        if (AvatarLoader.isIdentityUser(data)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static void bindUserDesc(RecyclerViewBinding.ItemViewBinding itemViewBinding, View view, ContentItem data) {
        if (itemViewBinding.getView(R.id.tv_user_desc) != null) {
            ((TextView) itemViewBinding.getView(R.id.tv_user_desc)).setText(DisplayTextUtils.authorInfo(data));
        }
    }

    /**
     * When the item has no userInfo, nothing is pushed to any of the four keys, including the
     * description key.
     */
    public static void setUserData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ContentItem data, int position) {
        if (data.userInfo != null) {
            itemDataBinding.setData(R.id.iv_avatar, data.userInfo);
            itemDataBinding.setData(R.id.nickname_gender, data.userInfo);
            if (itemDataBinding.getView(R.id.iv_identity) != null) {
                itemDataBinding.setData(R.id.iv_identity, data.userInfo);
            }
            itemDataBinding.setData("pro_user_info", data);
        }
    }

    /**
     * Visibility is decided once, when the row view is bound, from the view model's page name
     * rather than from each item. The click event is sent to the view model itself.
     */
    public static void bindMenu(RecyclerViewBinding.ItemViewBinding itemViewBinding, ArticleListViewModel viewModel) {
        if ("personal_space".equals(viewModel.pageName())) {
            itemViewBinding.getView(R.id.iv_menu).setVisibility(View.GONE);
        } else {
            itemViewBinding.getView(R.id.iv_menu).setVisibility(View.VISIBLE);
        }
        itemViewBinding.bindViewEvent(R.id.iv_menu, "view_event_menu_click", debouncedClick, viewModel);
    }

    /**
     * Each count is converted with String.valueOf, so a count of 0 shows as "0" instead of being
     * hidden.
     */
    public static void setCountTexts(RecyclerViewBinding.ItemDataBinding itemDataBinding, ContentItem data, int position) {
        itemDataBinding.setData(R.id.tv_comment_count, String.valueOf(data.commentCount));
        itemDataBinding.setData(R.id.tv_like_count, String.valueOf(data.likeCount));
        itemDataBinding.setData(R.id.tv_share_count, String.valueOf(data.shareCount));
    }

    /**
     * With 5 likes and 3 comments this returns "5 喜欢 · 3评论". A null item gives an empty string.
     */
    private static String buildInteractionText(ContentItem data) {
        if (data == null) {
            return "";
        }
        return data.likeCount + " 喜欢 · " + data.commentCount + "评论";
    }

    /**
     * Uses the default tag cell layout; bindTagRecycler accepts any other layout that contains
     * tv_tag.
     */
    public static void bindTagList(RecyclerViewBinding.ItemViewBinding itemViewBinding, ArticleListViewModel viewModel) {
        bindTagRecycler(itemViewBinding, viewModel, R.layout.item_content_tag);
    }

    /**
     * Builds a horizontal nested list for rv_tag whose cells take HashTagInfo items. It also
     * attaches a separate binding that shows or hides that list from the raw tag list.
     */
    public static void bindTagRecycler(RecyclerViewBinding.ItemViewBinding itemViewBinding, ArticleListViewModel viewModel, @LayoutRes int itemLayout) {
        RecyclerView recyclerView = (RecyclerView) itemViewBinding.getView(R.id.rv_tag);
        itemViewBinding.bind(R.id.rv_tag, new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false))
                .addItemBinding(itemLayout, new RecyclerViewBinding.ItemViewBinder() {
                    // Tag cells need no setup when their view is bound; their only content is the
                    // text pushed in setTagText.
                    @Override
                    public void onBindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding viewBinding) {

                    }
                }, new RecyclerViewBinding.ItemDataBinder() {
                    @Override
                    public void onBindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, Object data, int position) {
                        setTagText(recyclerView, dataBinding, (HashTagInfo) data, position);
                    }

                    public void setTagText(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, HashTagInfo hashTagInfo, int position) {
                        // Each tag is shown with a leading "#", so a tag named news displays as
                        // "#news".
                        dataBinding.setData(R.id.tv_tag, "#" + hashTagInfo.name);
                    }
                })
                .setOnItemClickListener("view_event_tag_click", (viewId, position, data, view, event) -> {
                    HashTagInfo hashTagInfo = (HashTagInfo) data;
                    viewModel.clickTag((ContentItem) itemViewBinding.forBinding(R.id.rv_tag).getTag(), hashTagInfo);
                })
                .build());
        // The view is hidden when CollectionUtil reports the list as empty and shown otherwise,
        // independently of how many tags the nested list shows.
        itemViewBinding.bind("pro_tag_visible", new ValueBinding<>(recyclerView, (RecyclerView targetView, List value) -> {
            if (CollectionUtil.isEmpty(value)) {
                targetView.setVisibility(View.GONE);
            } else {
                targetView.setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * Must run with bindTagRecycler on the same row, because it pushes to the rv_tag and
     * pro_tag_visible keys that method attaches.
     */
    public static void setTagData(RecyclerViewBinding.ItemDataBinding dataBinding, ContentItem data, int position) {
        // bind tag data
        if (!CollectionUtil.isEmpty(data.tagList)) {
            // At most the first two tags are shown: five tags give elements 0 and 1. When the list
            // is empty, the nested list gets no new data, and the visibility push below hides it.
            dataBinding.setData(R.id.rv_tag, data.tagList.subList(0, Math.min(data.tagList.size(), 2)));
        }
        // keep the item so a tag click can report which content it belongs to
        dataBinding.forBinding(R.id.rv_tag).setTag(data);
        // The full tag list is passed here, not the two-element sublist, since only emptiness
        // matters for visibility.
        dataBinding.setData("pro_tag_visible", data.tagList);
    }

    /**
     * Styles the hot comment box with a rounded background and a gradient label once per row view.
     * Its visibility and text come from setHotCommentData. The event handler parameter is not
     * used.
     */
    public static void bindHotComment(RecyclerViewBinding.ItemViewBinding itemViewBinding, ListItemViewEventHandler viewEventHandler) {
        int bgColor = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_background2);
        int cornerRadius = ScreenUtils.dpToPx(4);
        itemViewBinding.getView(R.id.layout_article_hot_comment).setBackground(DrawableUtils.createSolidDrawable(bgColor, cornerRadius));
        itemViewBinding.getView(R.id.tv_hot_comment_label).setBackground(DrawableUtils.createThemeGradient(ScreenUtils.dpToPx(8)));
        itemViewBinding.bind("pro_hot_comment_visibility", new ValueBinding<>(itemViewBinding.getView(R.id.layout_article_hot_comment), ArticleItemBindings::applyHotCommentVisibility));
        itemViewBinding.bind("pro_hot_comment_content", new ValueBinding<>(itemViewBinding.getView(R.id.tv_hot_comment), ArticleItemBindings::setHotCommentText));
    }

    /**
     * The box is shown whenever a HotComment object exists, even when its comment text is empty.
     */
    private static void applyHotCommentVisibility(View view, ArticleContentItem.HotComment data) {
        if (data == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void setHotCommentText(TextView textView, String data) {
        textView.setText(data);
    }


    /**
     * The scene value is captured in the visibility consumer, so it applies to every item later
     * shown in this row view.
     */
    public static void bindHotSaying(RecyclerViewBinding.ItemViewBinding itemViewBinding, ListItemViewEventHandler viewEventHandler, int scene) {
        // Layouts without the hot saying box skip every binding here. setHotSayingData checks the
        // same view, so both methods skip together.
        View view = itemViewBinding.getView(R.id.layout_article_hot_saying);
        if (view == null) {
            return;
        }

        int bgColor = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.secondary_background2);
        int cornerRadius = ScreenUtils.dpToPx(4);
        itemViewBinding.getView(R.id.layout_article_hot_saying).setBackground(DrawableUtils.createSolidDrawable(bgColor, cornerRadius));
        itemViewBinding.getView(R.id.tv_hot_saying_label).setBackground(DrawableUtils.createThemeGradient(ScreenUtils.dpToPx(8)));
        itemViewBinding.bind("pro_hot_saying", new ValueBinding<>(itemViewBinding.getView(R.id.layout_article_hot_saying), (View hotSayingView, ArticleContentItem.ArticleInfo data) -> applyHotSayingVisibility(scene, hotSayingView, data)));
        itemViewBinding.bind("pro_hot_saying_content", new ValueBinding<>(itemViewBinding.getView(R.id.tv_hot_saying), ArticleItemBindings::setHotSayingText));
    }

    /**
     * The box is shown only when all of these hold: data exists, there is no hot comment with
     * non-empty text, the hot saying has non-empty content, and scene is not 2. A non-empty hot
     * comment therefore always wins over the saying.
     */
    private static void applyHotSayingVisibility(int scene, View view, ArticleContentItem.ArticleInfo data) {
        if (data == null) {
            view.setVisibility(View.GONE);
        } else {
            boolean hasHotComment = data.hotComment != null && !TextUtils.isEmpty(data.hotComment.comment);
            if (!hasHotComment && data.hotSaying != null && !TextUtils.isEmpty(data.hotSaying.content) && (scene != 2)) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private static void setHotSayingText(TextView textView, String data) {
        textView.setText(data);
    }


    /**
     * Reads articleInfo without a null check, so every item passed here must carry one. A missing
     * hot comment yields an empty text plus a null value, which hides the box.
     */
    public static void setHotCommentData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ArticleContentItem data, int position) {
        itemDataBinding.setData("pro_hot_comment_visibility", data.articleInfo.hotComment);
        itemDataBinding.setData("pro_hot_comment_content", data.articleInfo.hotComment == null ? "" : data.articleInfo.hotComment.comment);
    }

    /**
     * Pushes the whole ArticleInfo rather than only the saying, because the visibility rule also
     * looks at the hot comment.
     */
    public static void setHotSayingData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ArticleContentItem data, int position) {
        if (itemDataBinding.getView(R.id.layout_article_hot_saying) == null) {
            return;
        }
        itemDataBinding.setData("pro_hot_saying", data.articleInfo);
        itemDataBinding.setData("pro_hot_saying_content", data.articleInfo.hotSaying == null ? "" : data.articleInfo.hotSaying.content);
    }


    /**
     * Sets up the audio player row once per row view. This covers styling, the initial spectrum,
     * the description, duration and playing-state bindings, and the blurred cover images. The
     * per-item values arrive from setAudioData.
     */
    public static void bindAudioPlayer(RecyclerViewBinding.ItemViewBinding itemViewBinding, ListItemViewEventHandler viewEventHandler) {
        DrawableUtils.applyDefaultCornerRadius(itemViewBinding.getItemView().findViewById(R.id.iv_play_audio_cover));

        ImageSwitcher playButton = itemViewBinding.getItemView().findViewById(R.id.iv_play_pause);
        ViewUtils.setupImageSwitcher(playButton, true, Color.WHITE);

        AnimatedSpectrumView waveView = itemViewBinding.getItemView().findViewById(R.id.wave_view);
        waveView.setMinBarHeight(ScreenUtils.dpToPx(1));
        // Before loadWaveData has finished, the spectrum starts without points here.
        if (waveData != null && waveData.length > 0) {
            waveView.updatePoints(waveData);
        }
        TextView descTextView = itemViewBinding.getItemView().findViewById(R.id.tv_audio_desc);
        itemViewBinding.bind(R.id.tv_audio_desc, new ValueBinding<>(descTextView, ArticleItemBindings::setAudioDescText));
        TextView durationTextView = itemViewBinding.getItemView().findViewById(R.id.tv_audio_duration);
        itemViewBinding.bind("audio_duration", new ValueBinding<>(durationTextView, ArticleItemBindings::setAudioDuration));
        // The listener is registered on the player singleton, so it holds the spectrum view only
        // weakly. If the view is collected, updates are skipped instead of keeping the view alive.
        WeakReference<AnimatedSpectrumView> waveViewRef = new WeakReference<>(waveView);
        // One consumer instance serves each row view. Its lazily created listener is the same
        // object for every add and remove call on the FFT filter.
        itemViewBinding.bind("audio_playing", new ValueBinding<>(playButton, new ValueBinding.ValueConsumer<ImageSwitcher, Boolean>() {
            FFTFilter.FFTUpdateListener fftUpdateListener;

            @Override
            public void consume(ImageSwitcher view, Boolean aBoolean) {
                applyPlaying(view, aBoolean);
            }

            private void ensureListener() {
                if (fftUpdateListener == null) {
                    fftUpdateListener = this::updateWave;
                }
            }

            private void updateWave(double[] data) {
                AnimatedSpectrumView targetWaveView = waveViewRef.get();
                if (targetWaveView != null) {
                    targetWaveView.updatePoints(data);
                }
            }

            // A true value switches to the pause icon and registers the listener. A false value
            // shows the play icon and unregisters the listener only if one was ever created.
            public void applyPlaying(ImageSwitcher playPauseButton, Boolean data) {
                playPauseButton.setImageResource(data ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
                if (data) {
                    ensureListener();
                    ExoPlayerWrapper.getInstance().getFftFilter()
                            .addListener(fftUpdateListener);
                } else if (fftUpdateListener != null) {
                    ExoPlayerWrapper.getInstance().getFftFilter()
                            .removeListener(fftUpdateListener);
                }
            }
        }));
        // This one pixel size serves two purposes: it is the target dimension for the blur
        // downscale, and it is the square size of the circular cover.
        int blurRadius = ScreenUtils.dpToPx(30);
        ImageView coverButton = itemViewBinding.getItemView().findViewById(R.id.iv_play_audio_cover);
        ImageView bgCover = itemViewBinding.getItemView().findViewById(R.id.iv_big_cover);
        ViewUtils.setBackgroundKeepPadding(coverButton,
                DrawableUtils.createSolidDrawable(coverButton.getResources().getColor(R.color.white),
                        (float) ScreenUtils.dpToPx(31)));
        // The cached bitmaps are shared by every audio row, so decoding and blurring the default
        // image happen only when the cached reference is empty.
        if (defaultCoverBitmap == null || defaultCoverBitmap.get() == null) {
            defaultCoverBitmap = new WeakReference<>(BitmapFactory.decodeResource(bgCover.getResources(), R.drawable.def_audio_bg));
        }
        if (blurredCoverBitmap == null || blurredCoverBitmap.get() == null) {
            blurredCoverBitmap = new WeakReference<>(blurBitmap(defaultCoverBitmap.get(), blurRadius));
        }
        // Failures while showing the default covers are printed and ignored, so binding continues
        // to the per-item cover URL binding.
        try {
            bgCover.setImageDrawable(new BitmapDrawable(blurredCoverBitmap.get()).mutate());
            showBlurredBitmap(coverButton, defaultCoverBitmap.get(), blurRadius);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The same URL-driven consumer replaces both the blurred background and the circular
        // button image when setAudioData pushes the cover URL.
        itemViewBinding.bind(R.id.iv_big_cover, new ValueBinding<>(bgCover, (ImageView view, String data) -> loadBlurredCover(bgCover, blurRadius, coverButton, view, data)));
        itemViewBinding.bindViewEvent(R.id.iv_play_pause, "view_event_play_pause_click", debouncedClick, viewEventHandler);
    }

    /**
     * An empty or null summary hides the view; otherwise the text is set and the view is shown
     * again.
     */
    private static void setAudioDescText(TextView textView, String data) {
        if (TextUtils.isEmpty(data)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(data);
        }
    }

    /**
     * progress() is read as a percentage, and the remaining part of duration() is formatted. For
     * example, 25 progress and 200000 duration give 150000, in the same unit as duration().
     */
    private static void setAudioDuration(TextView durationTextView, BasePlayable data) {
        double remain = (1 - data.progress() / 100d) * data.duration();
        durationTextView.setText(TimeFormatUtil.formatDuration((long) remain));
    }

    /**
     * Records the requested URL on the view before loading, so a result that arrives after the row
     * has been rebound to another URL can be recognised and dropped.
     */
    private static void loadBlurredCover(ImageView bgCover, int blurRadius, ImageView coverButton, ImageView view, String s) {
        view.setTag(R.id.iv_big_cover, s);
        // preload() loads the bitmap without giving Glide a view target, so the listener below is
        // the only place the result is applied.
        Glide.with(view)
                .asBitmap()
                .load(s)
                .priority(Priority.IMMEDIATE)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // A recycled row may already be waiting for a different URL; a stale
                        // bitmap is ignored here.
                        if (!TextUtils.equals(s, (String) view.getTag(R.id.iv_big_cover))) {
                            return false;
                        }
                        try {
                            bgCover.setImageDrawable(new BitmapDrawable(blurBitmap(resource, blurRadius)));
                            showBlurredBitmap(coverButton, resource, blurRadius);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Returning false in both callbacks leaves Glide's own handling of the
                        // result unchanged.
                        return false;
                    }
                }).preload();
    }

    /**
     * Shows the bitmap cropped to a circle at blurRadius by blurRadius pixels. Despite the name,
     * this call applies no blur itself.
     */
    private static void showBlurredBitmap(ImageView view, Bitmap bitmap, int blurRadius) {
        RequestBuilder<Drawable> builder = Glide.with(view)
                .load(bitmap)
                .apply(RequestOptions.circleCropTransform());
        builder.override(blurRadius, blurRadius).priority(Priority.IMMEDIATE).into(view);
    }

    /**
     * Downscales before blurring so that the shorter side becomes about blurRadius pixels. For
     * example, a 900x600 bitmap with a 90 px radius gives a scale of 90/600 = 0.15. When the
     * radius is at least the shorter side, the scale stays 1.
     */
    private static Bitmap blurBitmap(Bitmap bitmap, int blurRadius) {
        long startBlurTs = SystemClock.elapsedRealtime();
        int minMeas = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float scaleFactor = blurRadius < minMeas ? (float) blurRadius / minMeas : 1;
        Bitmap temp = BitmapUtils.blurBitmap(AppGlobals.getAppContext(), bitmap, 25, scaleFactor);
        long ts = (SystemClock.elapsedRealtime() - startBlurTs);
        String message = String.format("bitmap scale factor : %f, blur ts:%d", scaleFactor, ts);
        // Blurs that take longer than 10 ms are logged as warnings, and faster ones as debug
        // messages.
        if (ts > 10) {
            AppLogger.warn(message);
        } else {
            AppLogger.debug(message);
        }
        return temp;
    }


    /**
     * Fills the per-item values of an audio row bound by bindAudioPlayer. These are the keywords,
     * the cover URL, the summary, the playable used for duration and playing state, the course-tag
     * and menu visibility, and a reset spectrum.
     */
    public static void setAudioData(RecyclerViewBinding.ItemDataBinding itemDataBinding, AudioArticleContentItem data, int position) {
        StringBuilder keywordStr = new StringBuilder();
        if (!CollectionUtil.isEmpty(data.getData().keywords)) {
            int maxTagCount = Math.min(4, data.getData().keywords.size());
            // Takes up to the first four keywords and skips empty ones, so four keywords with one
            // blank contribute three entries.
            for (int i = 0; i < maxTagCount; i++) {
                String tag = data.getData().keywords.get(i);
                if (!TextUtils.isEmpty(tag)) {
                    keywordStr.append(tag).append(" / ");
                }
            }
            // With keywords a and b the builder holds "a / b / ". Removing the character two
            // places from the end drops the final slash.
            if (keywordStr.length() >= 2) {
                keywordStr.deleteCharAt(keywordStr.length() - 2);
            }
        }
        itemDataBinding.setData(R.id.tv_audio_keywords, keywordStr.toString());
        itemDataBinding.setData(R.id.iv_big_cover, data.getData().coverUrl);
        itemDataBinding.setData(R.id.tv_audio_desc, data.getData().summary);
        itemDataBinding.setData("audio_duration", data.getPlayable());
        itemDataBinding.setData("audio_playing", data.getPlayable().playing());
        // The course tag and the menu button are opposites: content type 14 shows the tag and
        // hides the menu, and every other type does the reverse.
        itemDataBinding.getItemView().findViewById(R.id.tv_course_tag)
                .setVisibility(data.contentType == 14 ? View.VISIBLE : View.GONE);
        itemDataBinding.getItemView().findViewById(R.id.iv_menu)
                .setVisibility(data.contentType == 14 ? View.GONE : View.VISIBLE);
        AnimatedSpectrumView waveView = itemDataBinding.getItemView().findViewById(R.id.wave_view);
        // Clears whatever a previous item or playback drew before restoring the shared initial
        // points, provided they have been loaded.
        if (waveData != null && waveData.length > 0) {
            waveView.clear();
            waveView.updatePoints(waveData);
        }
    }


    public static void bindCoverGrid(RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        itemViewBinding.bind(R.id.layout_cover, new ValueBinding<>(itemViewBinding.getView(R.id.layout_cover), (View view, List data) -> loadCoverImages(itemViewBinding, view, data)));
    }

    /**
     * Reads positions 0, 1 and 2 without a size check, so the URL list must hold at least three
     * entries.
     */
    private static void loadCoverImages(RecyclerViewBinding.ItemViewBinding itemViewBinding, View view, List data) {
        ImageLoader.loadImageWithRadius((ImageView) itemViewBinding.getView(R.id.iv_cover_1), (String) data.get(0), 0);
        ImageLoader.loadImageWithRadius((ImageView) itemViewBinding.getView(R.id.iv_cover_2), (String) data.get(1), 0);
        ImageLoader.loadImageWithRadius((ImageView) itemViewBinding.getView(R.id.iv_cover_3), (String) data.get(2), 0);
    }


    /**
     * Passes coverURLList straight through. The three-entry requirement of loadCoverImages
     * therefore applies to this list.
     */
    public static void setCoverData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ArticleContentItem data, int position) {
        itemDataBinding.setData(R.id.layout_cover, data.articleInfo.coverURLList);
    }

    /**
     * Unlike bindMenu, visibility here depends on each item's user, so the paired set method must
     * push a User to the iv_menu key.
     */
    public static void bindMenuButton(RecyclerViewBinding.ItemViewBinding itemViewBinding, ListItemViewEventHandler viewEventHandler) {
        itemViewBinding.bind(R.id.iv_menu, new ValueBinding<>(itemViewBinding.getView(R.id.iv_menu), ArticleItemBindings::applyMenuVisibility));
        itemViewBinding.bindViewEvent(R.id.iv_menu, "view_event_menu_click", debouncedClick, viewEventHandler);
    }

    /**
     * The menu is hidden when UserManager reports the item's user as the current user.
     */
    private static void applyMenuVisibility(View view, User user) {
        if (UserManager.getInstance().isCurrentUser(user)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }


    public static void setInteractionData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ContentItem data, int position) {
        itemDataBinding.setData(R.id.tv_interaction, buildInteractionText(data));
    }

    /**
     * Attaches the progress bar and state bindings that setUploadData fills. Both retry views send
     * the same event to the view model.
     */
    public static void bindUploadState(RecyclerViewBinding.ItemViewBinding itemViewBinding, ArticleListViewModel viewModel) {
        itemViewBinding.bind(KEY_UPLOADING_PROGRESS, new ValueBinding<>(itemViewBinding.getView(R.id.pb_uploading), ArticleItemBindings::setUploadProgress));
        // No target view is given because the consumer ignores its view argument and looks up the
        // retry and progress views by id.
        itemViewBinding.bind(KEY_UPLOADING_STATE, new ValueBinding<>(null, (View view, Integer data) -> applyUploadState(itemViewBinding, view, data)));
        itemViewBinding.bindViewEvent(R.id.iv_retry, "view_event_retry", debouncedClick, viewModel);
        itemViewBinding.bindViewEvent(R.id.tv_retry, "view_event_retry", debouncedClick, viewModel);
    }

    private static void setUploadProgress(ProgressBar view, Integer data) {
        view.setProgress(data);
    }

    /**
     * State 6 hides all three views. State 7 shows both retry views and hides the progress bar.
     * Any other state shows only the progress bar.
     */
    private static void applyUploadState(RecyclerViewBinding.ItemViewBinding itemViewBinding, View view, Integer data) {
        switch (data) {
            case 6:
                itemViewBinding.getView(R.id.iv_retry).setVisibility(View.GONE);
                itemViewBinding.getView(R.id.tv_retry).setVisibility(View.GONE);
                itemViewBinding.getView(R.id.pb_uploading).setVisibility(View.GONE);
                break;
            case 7:
                itemViewBinding.getView(R.id.iv_retry).setVisibility(View.VISIBLE);
                itemViewBinding.getView(R.id.tv_retry).setVisibility(View.VISIBLE);
                itemViewBinding.getView(R.id.pb_uploading).setVisibility(View.GONE);
                break;
            default:
                itemViewBinding.getView(R.id.iv_retry).setVisibility(View.GONE);
                itemViewBinding.getView(R.id.tv_retry).setVisibility(View.GONE);
                itemViewBinding.getView(R.id.pb_uploading).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Items without publishInfo push nothing, so the upload views keep their previous visibility
     * and progress.
     */
    public static void setUploadData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ContentItem data, int position) {
        if (data.publishInfo == null) {
            return;
        }
        itemDataBinding.setData(KEY_UPLOADING_PROGRESS, data.publishInfo.currentProgress);
        itemDataBinding.setData(KEY_UPLOADING_STATE, data.publishInfo.state);
    }

    /**
     * Scene 2 shows the user header and hides the other one, and scene 3 does the reverse. Any
     * other scene leaves both as the layout defines them. Missing header views are skipped.
     */
    public static void bindCardHeader(RecyclerViewBinding.ItemViewBinding itemViewBinding, ArticleListViewModel viewModel, int scene) {
        View userHeaderView = itemViewBinding.getView(R.id.view_card_user_header);
        View selfHeaderView = itemViewBinding.getView(R.id.view_card_other_header);
        if (scene == 2) {
            setVisibilityIfPresent(userHeaderView, View.VISIBLE);
            setVisibilityIfPresent(selfHeaderView, View.GONE);
        } else if (scene == 3) {
            setVisibilityIfPresent(userHeaderView, View.GONE);
            setVisibilityIfPresent(selfHeaderView, View.VISIBLE);
        }
        // The scene is captured so that each pushed item fills the date views for that scene only.
        itemViewBinding.bind("pro_create_time", new ValueBinding<>(itemViewBinding.getItemView(), (View view, ContentItem data) -> bindCreateTime(scene, itemViewBinding, view, data)));
    }

    /**
     * Scene 2 writes tv_date and the anonymous markers, and scene 3 writes only tv_create_time.
     * Other scenes accept the item without changing anything.
     */
    private static void bindCreateTime(int scene, RecyclerViewBinding.ItemViewBinding itemViewBinding, View view, ContentItem data) {
        if (scene == 2) {
            ((TextView) itemViewBinding.getView(R.id.tv_date)).setText(DisplayTextUtils.timeAndContentType(data));
            TextView tv_anonymous = (TextView) itemViewBinding.getView(R.id.tv_anonymous);
            ImageView iv_anonymous = (ImageView) itemViewBinding.getView(R.id.iv_anonymous);
            // Only content types 7 and 13 can show the anonymous markers, and each casts getData()
            // to its own info class. Both markers appear only when isAnonymous equals 1.
            if (7 == data.contentType) {
                ArticleContentItem.ArticleInfo infoData = (ArticleContentItem.ArticleInfo) data.getData();
                tv_anonymous.setVisibility(infoData.isAnonymous == 1 ? View.VISIBLE : View.GONE);
                iv_anonymous.setVisibility(infoData.isAnonymous == 1 ? View.VISIBLE : View.GONE);
            } else if (13 == data.contentType) {
                AudioArticleInfo infoData = (AudioArticleInfo) data.getData();
                tv_anonymous.setVisibility(infoData.isAnonymous == 1 ? View.VISIBLE : View.GONE);
                iv_anonymous.setVisibility(infoData.isAnonymous == 1 ? View.VISIBLE : View.GONE);
            } else {
                tv_anonymous.setVisibility(View.GONE);
                iv_anonymous.setVisibility(View.GONE);
            }
        } else if (scene == 3) {
            ((TextView) itemViewBinding.getView(R.id.tv_create_time)).setText(DisplayTextUtils.timeAndAuthor(data));
        }
    }

    private static void setVisibilityIfPresent(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Pushes the whole item, since bindCreateTime needs the content type and data as well as the
     * time text.
     */
    public static void setCreateTimeData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ContentItem data, int position) {
        itemDataBinding.setData("pro_create_time", data);
    }


    /**
     * Sets up the comment-card variant of the hot comment box, with its own avatar and nickname
     * bindings. It returns early when the layout lacks the box, which matches the check in
     * setHotCommentCardData.
     */
    public static void bindHotCommentCard(RecyclerViewBinding.ItemViewBinding itemViewBinding, ArticleListViewModel viewModel, int scene) {
        View view = itemViewBinding.getView(R.id.layout_article_hot_comment);
        if (view == null) {
            return;
        }

        itemViewBinding.bind(R.id.iv_hot_comment_avatar, new UserAvatarBinding((IdentityImageView) itemViewBinding.getView(R.id.iv_hot_comment_avatar)));
        int bgColor = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_background2);
        int cornerRadius = ScreenUtils.dpToPx(4);
        itemViewBinding.getView(R.id.layout_comment_container).setBackground(DrawableUtils.createSolidDrawable(bgColor, cornerRadius));
        itemViewBinding.bind(R.id.hot_nickname_gender, new ValueBinding<>(itemViewBinding.getView(R.id.hot_nickname_gender), ArticleItemBindings::bindHotNicknameGender));
        // Uses the same key as bindHotComment but a stricter rule, so the rule in effect depends
        // on which of the two bind methods the row used.
        itemViewBinding.bind("pro_hot_comment_visibility", new ValueBinding<>(itemViewBinding.getView(R.id.layout_article_hot_comment), ArticleItemBindings::applyHotCommentCardVisibility));
    }

    private static void bindHotNicknameGender(NicknameGenderView nicknameGenderView, User user) {
        nicknameGenderView.setNicknameAndGender(user);
    }

    /**
     * The card is shown only for a non-null comment whose type is 2.
     */
    private static void applyHotCommentCardVisibility(View view, ArticleContentItem.HotComment data) {
        if (data == null || data.type != 2) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips rows without the box, and skips items that are not ArticleContentItem. For article
     * items, the comment decides visibility first, and avatar, nickname and text are filled only
     * when it is present.
     */
    public static void setHotCommentCardData(RecyclerViewBinding.ItemDataBinding itemDataBinding, ContentItem data, int position) {
        if (itemDataBinding.getView(R.id.layout_article_hot_comment) == null) {
            return;
        }

        if (data instanceof ArticleContentItem) {
            ArticleContentItem.HotComment hotComment = ((ArticleContentItem) data).articleInfo.hotComment;
            itemDataBinding.setData("pro_hot_comment_visibility", hotComment);
            // A null comment has already hidden the box, so there is nothing further to fill.
            if (hotComment == null) {
                return;
            }
            // The avatar and nickname keep their previous values when the comment has no userInfo,
            // while the comment text is still updated.
            if (hotComment.userInfo != null) {
                itemDataBinding.setData(R.id.iv_hot_comment_avatar, hotComment.userInfo);
                itemDataBinding.setData(R.id.hot_nickname_gender, hotComment.userInfo);
            }
            itemDataBinding.setData(R.id.tv_hot_comment, hotComment.comment);
        }
    }
}
