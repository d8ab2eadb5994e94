/*
 * Binds question rows, including a hot-answer strip that shows the question's hot answers.
 * bindItemView binds the shared question/answer views and registers a value binding under
 * "pro_hot_comment". bindItemData sets the item on that key, which runs bindHotAnswers. When there
 * is more than one hot answer, an RXTimer countdown of 3000 ms calls getNextHotAnswer and swaps
 * the avatar and comment through animated switchers. The timer's Disposable is kept as the tag of
 * the hot-answer layout, so rebinding a recycled row can dispose it first.
 */
package com.draratro.android.module.home.binding;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.AnswerInfo;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.qa.QAItemBinder;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.utils.RXTimer;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 提问绑定器
 */
public class QuestionItemBinder extends RecyclerItemBinder<QuestionContentItem> {

    protected ArticleListViewModel viewModel;
    /**
     * 18 dp in pixels. It is also used as the height of the comment text views, so the avatar and
     * comment switchers are the same height.
     */
    int avatarSize = ScreenUtils.dpToPx(18f);

    public QuestionItemBinder(ArticleListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    @SuppressLint("CheckResult")
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        QAItemBinder.bindItemViews(recyclerView, itemViewBinding);

        // The key must match the one set in bindItemData. The lambda gets the layout_hot_answer
        // view as hotView.
        itemViewBinding.bind("pro_hot_comment",
                new ValueBinding<>(itemViewBinding.getView(R.id.layout_hot_answer),
                        (View hotView, QuestionContentItem data) -> bindHotAnswers(itemViewBinding, hotView, data)));
    }

    /**
     * hotView and the view looked up by R.id.layout_hot_answer are the same layout, and its tag
     * holds the running timer.
     */
    private void bindHotAnswers(RecyclerViewBinding.ItemViewBinding itemViewBinding, View hotView, QuestionContentItem data) {
        List<AnswerInfo> hotAnswerList = data.questionInfo.hotAnswerList;
        // With no hot answers the strip is hidden, and any timer left from the item this recycled
        // view showed before is disposed, so it stops swapping answers into a hidden view.
        if (CollectionUtil.isEmpty(hotAnswerList)) {
            hotView.setVisibility(View.GONE);
            cancelTimer(itemViewBinding.getView(R.id.layout_hot_answer));
        } else {
            hotView.setVisibility(View.VISIBLE);
            // 取消旧的定时器
            cancelTimer(itemViewBinding.getView(R.id.layout_hot_answer));

            // With two or more answers nothing is bound in this branch; the timer callback does
            // the binding. With exactly one answer, it is bound once directly and no timer runs.
            if (hotAnswerList.size() > 1) {
                startHotTimer(itemViewBinding, data);
            } else {
                bindHotAnswer(data.getNextHotAnswer(), itemViewBinding);
            }
        }
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, QuestionContentItem data,
                                int position) {
        QAItemBinder.bindItemData(itemDataBinding, data);
        // Runs the "pro_hot_comment" binding registered in bindItemView, which calls
        // bindHotAnswers for this item.
        itemDataBinding.setData("pro_hot_comment", data);

        // stat
        ContentStat.sendExposure(data, itemDataBinding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return QuestionItemBinder::isQuestionItem;
    }

    private static boolean isQuestionItem(Object data) {
        return data instanceof QuestionContentItem;
    }

    private void bindHotAnswer(AnswerInfo answer, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // A null answer leaves the switchers showing whatever they already had.
        if (answer == null) {
            return;
        }

        ImageSwitcher is_avatar = itemViewBinding.getView(R.id.is_avatar);
        TextSwitcher ts_comment = itemViewBinding.getView(R.id.ts_comment);
        // setFactory adds the switcher's two child views, so the child count is zero only on first
        // use. A recycled row therefore skips the factory and animation setup.
        if (is_avatar.getChildCount() == 0) {
            is_avatar.setFactory(() -> createAvatarView(is_avatar));
            setupSwitcherAnimation(is_avatar);
        }
        if (ts_comment.getChildCount() == 0) {
            ts_comment.setFactory(() -> createCommentView(ts_comment));
            setupSwitcherAnimation(ts_comment);
        }

        // The avatar request is submitted at avatarSize square. onResourceReady returns true, so
        // Glide does not apply the bitmap itself. Instead, setImageDrawable on the main thread
        // puts the bitmap on the switcher's next view and shows it, which plays the in/out
        // animations.
        AvatarLoader.buildAvatarRequest((ImageView) is_avatar.getNextView(), answer.userInfo)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves the failure to Glide's default handling, and the
                        // avatar switcher is not advanced.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        final Bitmap bitmap = resource;
                        final ImageSwitcher imageSwitcher = is_avatar;
                        AppGlobals.runOnMainThread(() -> applyBitmap(imageSwitcher, bitmap));
                        return true;
                    }

                    private void applyBitmap(ImageSwitcher imageSwitcher, Bitmap bitmap) {
                        imageSwitcher.setImageDrawable(new BitmapDrawable(
                                AppGlobals.getAppContext().getResources(), bitmap));
                    }
                }).submit(avatarSize, avatarSize);
        // TextSwitcher.setText writes to the next view and shows it, so the comment switches at
        // once, while the avatar switches only when its bitmap arrives.
        ts_comment.setText(answer.content);
    }

    private View createAvatarView(ImageSwitcher is_avatar) {
        ImageView imageView = new ImageView(is_avatar.getContext());
        // The view is full width and avatarSize tall, and CENTER_CROP fills that box.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, avatarSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    private View createCommentView(TextSwitcher ts_comment) {
        TextView t = new TextView(ts_comment.getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, avatarSize));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextColor(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_text2));
        // 13 dip text on a single line, ellipsized at the end.
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setMaxLines(1);
        return t;
    }

    private ViewSwitcher setupSwitcherAnimation(ViewSwitcher is_avatar) {
        // The first view a switcher shows appears without animation; only later switches animate.
        is_avatar.setAnimateFirstView(false);
        // Incoming view: it slides from 30% of its own height below its place up to rest while
        // fading in, eased in over 800 ms. It starts after a 400 ms offset, and setFillBefore
        // holds it at the start state (below and transparent) during that delay, so it does not
        // flash in place.
        AnimationSet sin = new AnimationSet(true);
        sin.addAnimation(createSlideAnimation(0.3f, 0f));
        sin.addAnimation(new AlphaAnimation(0f, 1f));
        sin.setInterpolator(t -> easeInInterpolate(t));
        sin.setDuration(800);
        sin.setStartOffset(400);
        sin.setFillBefore(true);
        is_avatar.setInAnimation(sin);

        // Outgoing view: it slides up by 30% of its own height while fading out over 800 ms with
        // no delay, so the new view starts entering halfway through.
        AnimationSet sout = new AnimationSet(true);
        sout.addAnimation(createSlideAnimation(0f, -0.3f));
        sout.setInterpolator(t -> easeOutInterpolate(t));
        sout.addAnimation(new AlphaAnimation(1f, 0f));
        sout.setDuration(800);
        is_avatar.setOutAnimation(sout);
        return is_avatar;
    }

    private static float easeInInterpolate(float t) {
        return EaseInterpolators.EaseInInterpolator.getInterpolation(t);
    }

    private static float easeOutInterpolate(float t) {
        // The ease-in curve mirrored through the centre, f(t) = 1 − in(1 − t), which gives the
        // matching ease-out shape.
        return 1f - EaseInterpolators.EaseInInterpolator.getInterpolation(1f - t);
    }

    private TranslateAnimation createSlideAnimation(float from, float to) {
        // All four values are RELATIVE_TO_SELF, so x stays at 0 and the y values are fractions of
        // the view's own height. For example, 0.3 is 30% of its height downward and −0.3 is 30%
        // upward.
        return new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,
                from, TranslateAnimation.RELATIVE_TO_SELF, to);
    }

    private void cancelTimer(View view) {
        // Only a Disposable tag is treated as a timer; any other tag is left alone.
        if (view != null && view.getTag() instanceof Disposable) {
            RXTimer.dispose((Disposable) view.getTag());
        }
    }

    @SuppressLint("CheckResult")
    private void startHotTimer(RecyclerViewBinding.ItemViewBinding itemViewBinding, QuestionContentItem answer) {
        // setTag replaces any earlier handle, so the previous timer must already be disposed,
        // which bindHotAnswers does before calling this.
        itemViewBinding.getView(R.id.layout_hot_answer).setTag(
                RXTimer.startCountdown(3000L, l -> refreshHotAnswer(answer, itemViewBinding, l)));
    }

    /**
     * sq, the timer's value, is ignored. Each call advances to whatever getNextHotAnswer returns
     * from the item.
     */
    private void refreshHotAnswer(QuestionContentItem data, RecyclerViewBinding.ItemViewBinding itemViewBinding, long sq) {
        bindHotAnswer(data.getNextHotAnswer(), itemViewBinding);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_home_question;
    }
}
