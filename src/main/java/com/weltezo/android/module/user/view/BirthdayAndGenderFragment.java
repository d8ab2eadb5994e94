/*
 * Sign-up screen where the user picks a birth-year bracket from a three-column grid and a gender
 * from two image toggles. The start button is enabled only once both are chosen. initView builds
 * the views, the animated backgrounds and the grid. onActivityCreated then wires the view-model
 * events and reads the RegisterInfo passed by newInstance. Both selection paths end in
 * shouldShowStartUp, which copies the choices into that RegisterInfo and binds it to the view
 * model under the key used on creation; start-button taps reach the view model through a debounced
 * binding rather than onClick.
 */
package com.weltezo.android.module.user.view;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.module.user.adapter.AgeYearAdapter;
import com.weltezo.android.module.user.pojo.AgeLabel;
import com.weltezo.android.module.user.viewmodel.RegisterViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;

import java.util.ArrayList;
import java.util.List;

@PageName("sex_choice")
public class BirthdayAndGenderFragment extends WeltezoBaseFragment<RegisterViewModel>
        implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private Button mBtnStartUp;

    private OnStartUpClickListener mStartUpClickListener;

    public void setOnStartUpClickListener(OnStartUpClickListener startUpClickListener) {
        this.mStartUpClickListener = startUpClickListener;
    }

    public interface OnStartUpClickListener {
        void onStartUpClick();
    }

    /**
     * Means no choice yet for both age label and gender. Age ids start at 1 and genders are 1 or
     * 2, so 0 never collides with a real choice.
     */
    private static final int INVALID_VALUE = 0;

    /**
     * Gender 1 is the male image and gender 2 the female image.
     */
    private ImageView mIvMale, mIvFemale;

    /**
     * Each TransitionDrawable fades between layer 0 (neutral) and layer 1 (selected). The
     * background pair is built in initView and the icon pair comes from the layout's images.
     */
    private TransitionDrawable mMaleBgDrawable, mMaleDrawable;
    private TransitionDrawable mFemaleDrawable, mFemaleBgDrawable;

    /**
     * Cross-fade length in milliseconds: 200 - 50 = 150.
     */
    private static final int DURATION = 200 - 50;

    /**
     * Holds the chosen age id (1 to 6) or INVALID_VALUE until the user picks one.
     */
    private int mSelectedAgeLabel;
    /**
     * Holds 1, 2 or INVALID_VALUE. selectGender compares against the old value before overwriting
     * it.
     */
    private int mSelectedGender;

    /**
     * Read from the arguments in onActivityCreated and written by shouldShowStartUp. It is null
     * before onActivityCreated runs.
     */
    private RegisterInfo mRegisterInfo;

    /**
     * The RegisterInfo travels as a parcelable argument, so it comes back through the fragment's
     * arguments when the fragment is restored.
     */
    public static BirthdayAndGenderFragment newInstance(RegisterInfo registerInfo) {
        BirthdayAndGenderFragment fragment = new BirthdayAndGenderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_register_info", registerInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bindings are set up before the arguments are read. The argument must be present,
        // because shouldShowStartUp writes straight into mRegisterInfo.
        doBinding();

        mRegisterInfo = getArgumentsSafe().getParcelable("key_register_info");

        vm().bind("key_register_info", mRegisterInfo);
    }

    private void initView(View view) {
        getViewDelegate().hideHeader();
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mBtnStartUp = view.findViewById(R.id.start_up);
        // Starts disabled. Only shouldShowStartUp enables it, and nothing in this class disables
        // it again.
        mBtnStartUp.setEnabled(false);

        DrawableUtils.applyDefaultCornerRadius(mBtnStartUp);
        // 将透明度调暗
        Drawable btnBgDrawable = mBtnStartUp.getBackground();
        // An alpha of 80 out of 255, about 31% opacity, marks the button as inactive until
        // shouldShowStartUp raises it to 255.
        btnBgDrawable.setAlpha(80);

        mIvMale = view.findViewById(R.id.male);
        mIvFemale = view.findViewById(R.id.female);

        DrawableUtils.applyDefaultCornerRadius(mIvMale);
        DrawableUtils.applyDefaultCornerRadius(mIvFemale);

        mIvMale.setOnClickListener(this);
        mIvFemale.setOnClickListener(this);

        int dp90 = ScreenUtils.dpToPx(90.0F);

        int colorDefaultRipple = ContextCompat.getColor(getContext(), R.color.default_background1);
        int colorMale = ContextCompat.getColor(getContext(), R.color.secondary1);
        int colorFemale = ContextCompat.getColor(getContext(), R.color.primarytheme1);

        Drawable defSolidDrawable = DrawableUtils.createSolidDrawable(colorDefaultRipple, dp90);
        Drawable maleSolidDrawable = DrawableUtils.createSolidDrawable(colorMale, dp90);
        Drawable femaleSolidDrawable = DrawableUtils.createSolidDrawable(colorFemale, dp90);

        // Layer 0 is the neutral fill and layer 1 the gender colour. startTransition fades toward
        // layer 1 when that gender is picked.
        mMaleBgDrawable = new TransitionDrawable(new Drawable[]{defSolidDrawable, maleSolidDrawable});
        mFemaleBgDrawable = new TransitionDrawable(new Drawable[]{defSolidDrawable, femaleSolidDrawable});

        /*
          实例化图片的渐变动画
         */
        mMaleDrawable = (TransitionDrawable) mIvMale.getDrawable();
        mFemaleDrawable = (TransitionDrawable) mIvFemale.getDrawable();

        mIvMale.setBackground(mMaleBgDrawable);
        mIvFemale.setBackground(mFemaleBgDrawable);

        AgeYearAdapter adapter = new AgeYearAdapter(getContext());
        adapter.setOnItemClickListener(((itemView, position, ageYear) -> {

            AppLogger.log("pos = %d,ageYearInfo = %s",position,ageYear);

            // The previous label is cleared first so only one stays highlighted. Tapping the same
            // label again clears it and then sets it, so it stays selected.
            if (mSelectedAgeLabel != INVALID_VALUE) {
                adapter.setAgeLabelState(mSelectedAgeLabel, false);
            }

            mSelectedAgeLabel = ageYear.id;
            adapter.setAgeLabelState(ageYear.id, true);

            shouldShowStartUp();
        }));
        mRecyclerView.setAdapter(adapter);
        // With three columns, adapter positions 0 to 2 form the first row of the six labels.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        final int horizontalSpace = ScreenUtils.dpToPx(8.0F);
        final int verticalSpace = ScreenUtils.dpToPx(12.0F);

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Half of 8dp on each side leaves 8dp between neighbouring cells.
                outRect.left = horizontalSpace / 2;
                outRect.right = horizontalSpace / 2;
                outRect.bottom = verticalSpace;

                // Only positions 0 to 2, the first row, keep the 12dp bottom gap. With six labels
                // this gives one gap, between the two rows.
                if(parent.getChildLayoutPosition(view) > 2) {
                    outRect.bottom = 0;
                }
            }
        });

        // Ids 1 to 6 from getAgeYearList become the ageYear.id values the click listener stores.
        adapter.setDatas(getAgeYearList());

    }

    private void doBinding() {
        // The debounce wrapper delivers start-button taps to the view model. onClick in this class
        // handles only the two gender images.
        vm().bindViewEvent("vm_view_event_register", mBtnStartUp, ViewEventWrappers.debouncedClick);

        // Closes the host activity once the view model reports a completed login.
        vm().bindVmEventHandler("vm_event_login", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {
                // 登录成功
                Navigator.finishActivity(getActivity());
            }
        });
        vm().bindVmEventHandler("vm_event_toast", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {
                // The payload of this event must be a String, or the cast throws.
                ToastUtil.showShortText((String) data);
            }
        });
    }

    /**
     * Ids run from 1 to 6, so all are distinct from INVALID_VALUE; the id, not the text, is what
     * gets stored.
     */
    private List<AgeLabel> getAgeYearList() {
        List<AgeLabel> labelList = new ArrayList<>();
        labelList.add(new AgeLabel(1, "70前"));
        labelList.add(new AgeLabel(2, "70后"));
        labelList.add(new AgeLabel(3, "80后"));
        labelList.add(new AgeLabel(4, "90后"));
        labelList.add(new AgeLabel(5, "95后"));
        labelList.add(new AgeLabel(6, "00后"));

        return labelList;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_birthday_gender;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Maps the male image to gender 1 and the female image to 2. Any other id is ignored.
        switch (id) {

            case R.id.male:
                selectGender(1);
                break;

            case R.id.female:
                selectGender(2);
                break;
        }
    }

    private void selectGender(int gender) {

        // Example: with female (2) selected, a tap on male reverses the female background and icon
        // to layer 0 and starts the male ones toward layer 1. A second tap on male runs neither
        // block, so no transition restarts; only the tints are applied again.
        switch (gender) {
            case 1: {
                // The selected icon is tinted white over its coloured background. The other icon
                // takes its own gender colour over the neutral fill.
                mIvMale.setColorFilter(Color.WHITE);
                mIvFemale.setColorFilter(ContextCompat.getColor(getContext(), R.color.primarytheme1));
                /*
                    reverseTransition 是将 drawable 渐变到上一层 Layer list
                    startTransition 则是移动到下一层 layer list
                 */
                if (mSelectedGender == 2) {
                    mFemaleBgDrawable.reverseTransition(DURATION);
                    mFemaleDrawable.reverseTransition(DURATION);
                }
                if (mSelectedGender != 1) {
                    mMaleBgDrawable.startTransition(DURATION);
                    mMaleDrawable.startTransition(DURATION);
                }
                break;
            }
            case 2: {
                mIvFemale.setColorFilter(Color.WHITE);
                mIvMale.setColorFilter(ContextCompat.getColor(getContext(), R.color.secondary1));
                if (mSelectedGender == 1) {
                    mMaleBgDrawable.reverseTransition(DURATION);
                    mMaleDrawable.reverseTransition(DURATION);
                }
                if (mSelectedGender != 2) {
                    mFemaleBgDrawable.startTransition(DURATION);
                    mFemaleDrawable.startTransition(DURATION);
                }
                break;
            }
        }

        // Stored only after the transitions, because both blocks read the previous value.
        mSelectedGender = gender;

        shouldShowStartUp();
    }

    private void shouldShowStartUp() {
        // Both choices are required; until then a tap only changes the highlight.
        if (mSelectedAgeLabel != INVALID_VALUE && mSelectedGender != INVALID_VALUE) {

            mBtnStartUp.setEnabled(true);

            // 将透明度调亮
            Drawable btnBgDrawable = mBtnStartUp.getBackground();
            btnBgDrawable.setAlpha(255);
            mBtnStartUp.setBackground(btnBgDrawable);

            // The RegisterInfo from the arguments is updated in place and bound again under the
            // key used in onActivityCreated.
            mRegisterInfo.ageLabel = mSelectedAgeLabel;
            mRegisterInfo.gender = mSelectedGender;

            vm().bind("key_register_info", mRegisterInfo);
        }
    }
}
