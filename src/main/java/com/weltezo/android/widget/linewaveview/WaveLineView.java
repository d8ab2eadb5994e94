/*
 * Draws an animated voice-level waveform on a surface from RenderView. Each onRender frame turns a
 * damped sine, sampled at samplingSize + 1 points, into two polylines whose height follows a
 * volume that eases toward the target given to setVolume. Size-dependent state (width, height,
 * sample arrays, amplitude, per-frame volume step) is built lazily by initDraw on the first frame
 * after startAnim clears samplingX. When isOpenPrepareAnim is set, two lines first grow from the
 * edges to the centre, then the wave fades in. stopAnim paints one empty frame.
 */
package com.weltezo.android.widget.linewaveview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  动态语音波纹
 */
public class WaveLineView extends RenderView {

    /**
     * Lower bound for targetVolume: setVolume raises smaller values to it, and the field starts at
     * it so the wave has a small visible height at rest.
     */
    private static final int mMinVolume = 8;
    private final Paint paint;

    private int lineColorStart;
    private int lineColorEnd;
    private int backGroundColor;

    private int thickLineWidth;
    private int fineLineWidth;
    private int width;
    private int height;
    private int centerHeight;
    private float offsetSpeed;

    private final int DEFAULT_SAMPLING_SIZE = 64;
    private final float DEFAULT_OFFSET_SPEED = 435f;
    private final int DEFAULT_SENSIBILITY = 8;

    private int sensibility;
    /**
     * Amount volume moves per frame, set in initDraw as sensibility * 0.35 (sensibility 8 gives
     * 2.8); it stays 0 until the first frame.
     */
    private float perVolume;
    private float volume = 0;
    private int targetVolume = mMinVolume; // 目标音量

    private float amplitude; // 振幅
    private float[] mapX; // 采样点映射之后的一组 x
    private float[] samplingX; // 采样 x
    private int samplingSize; // 采样点的个数, 取值越大, 曲线越精细
    private List<Path> paths; // path 的数组
    private float[] pathFuncs; // 多条线的偏移量
    private SparseArray<Double> recessionFuncs; // 衰减函数的缓存

    /* 准备动画 */
    private boolean isPrepareLineAnimEnd;
    private int lineAnimX;
    private boolean isPrepareAlphaAnimEnd;
    private float prepareAlpha;
    private boolean isOpenPrepareAnim;

    private boolean isTransparentMode; // 是不是透明模式

    public WaveLineView(Context context) {
        this(context, null);
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paths = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            paths.add(new Path());
        }
        pathFuncs = new float[]{1f, -0.5f, 0.1f, -0.1f};
        recessionFuncs = new SparseArray<>();
        isPrepareLineAnimEnd = false;
        lineAnimX = 0;
        isPrepareAlphaAnimEnd = false;
        prepareAlpha = 0;
        isOpenPrepareAnim = false;
        isTransparentMode = false;

        initAttr(attrs);

    }

    private void initAttr(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppStyleables
                .Styleable.WaveLineView);
        backGroundColor = typedArray.getColor(0,
                Color.WHITE);
        samplingSize = typedArray.getInt(5,
                DEFAULT_SAMPLING_SIZE);
        lineColorStart = typedArray.getColor(3,
                ContextCompat.getColor(getContext(), R.color.colorPrimaryStart));
        lineColorEnd = typedArray.getColor(3,
                ContextCompat.getColor(getContext(), R.color.colorPrimaryEnd));
        thickLineWidth = (int) typedArray.getDimension(7,
                ScreenUtils.dpToPx(2.0f));
        fineLineWidth = (int) typedArray.getDimension(1,
                ScreenUtils.dpToPx(2.0f));
        offsetSpeed = typedArray.getFloat(4,
                DEFAULT_OFFSET_SPEED);
        sensibility = typedArray.getInt(6, DEFAULT_SENSIBILITY);
        // The colour integer 0 is fully transparent, which switches the background to clearing
        // mode.
        isTransparentMode = (backGroundColor == 0x00);

        typedArray.recycle();

        // targetVolume is capped at 100 and sensibility is clamped to 1..10.
        checkVolumeValue();
        checkSensibilityValue();
        // The surface is placed above the window and made translucent so a cleared background
        // shows what lies behind the view.
        setZOrderOnTop(true);
        if (getHolder() != null) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    @Override
    protected void doDrawBackground(Canvas canvas) {
        if (isTransparentMode) {
            // CLEAR erases pixels to transparent whatever the colour argument.
            canvas.drawColor(backGroundColor, PorterDuff.Mode.CLEAR);
        } else {
            canvas.drawColor(backGroundColor);
        }
    }

    @Override
    protected void onRender(Canvas canvas, long duration) {
        // calcValue uses offset % 2 as a phase of 0 to 2π, so the wave repeats every 2 *
        // offsetSpeed ms; with the default 435 that is 870 ms.
        float offsetX = duration / offsetSpeed;

        // samplingX is nulled by startAnim, so the canvas size is read again on the first frame of
        // each run.
        if (samplingX == null || mapX == null || pathFuncs == null) {
            initDraw(canvas);
        }

        // 准备动画
        boolean prepareAnimEnd = lineAnim(canvas);
        // While the prepare line animation runs, the wave is not drawn at all.
        if (!prepareAnimEnd) {
            return;
        }

        resetPaths(); // 从左到右进行绘制

        softerChangeVolume(); // 音量柔和变化

        // Inclusive bound: the sample arrays hold samplingSize + 1 points, from x = 0 to x =
        // width.
        for (int pathIndex = 0; pathIndex <= samplingSize; pathIndex++) {
            float x = samplingX[pathIndex];
            // 由 x 计算出 y
            float y = (float) (amplitude * calcValue(mapX[pathIndex], offsetX));
            // 利用叠加函数叠加上去
            for (int funcIndex = 0; funcIndex < paths.size(); funcIndex++) {
                float funcY = pathFuncs[funcIndex] * y * volume * 0.01f;
                if (pathIndex == 0) {
                    paths.get(funcIndex).moveTo(x, centerHeight + funcY);
                } else {
                    paths.get(funcIndex).lineTo(x, centerHeight + funcY);
                }
            }
        }
        // A moveTo with no following segment starts an empty contour and draws nothing.
        for (int i = 0; i < paths.size(); i++) {
            paths.get(i).moveTo(width, centerHeight);
        }

        // 进入动画(更像是 lazy initialize)
        for (int pathIndex = 0; pathIndex < paths.size(); pathIndex++) {
            if (pathIndex == 0) {
                paint.setStrokeWidth(thickLineWidth);
                int alpha = (int) (255 * alphaInAnim());
                paint.setAlpha(alpha);
            } else {
                paint.setStrokeWidth(fineLineWidth);
                int alpha = (int) (100 * alphaInAnim());
                paint.setAlpha(alpha);
            }
            canvas.drawPath(paths.get(pathIndex), paint);
        }
    }

    // 检查音量上限
    private void checkVolumeValue() {
        if (targetVolume > 100) targetVolume = 100;
    }

    // 检查灵敏度范围
    private void checkSensibilityValue() {
        if (sensibility > 10) sensibility = 10;
        if (sensibility < 1) sensibility = 1;
    }

    // 音量变化
    private void softerChangeVolume() {
        // Moves one perVolume step toward targetVolume and snaps to it once within a step: from 0
        // toward 8 with step 2.8 it goes 2.8, 5.6, then 8.
        if (volume < targetVolume - perVolume) {
            volume += perVolume;
        } else if (volume > targetVolume + perVolume) {
            if (volume < perVolume * 2) {
                volume = perVolume * 2;
            } else {
                volume -= perVolume;
            }
        } else {
            volume = targetVolume;
        }
    }

    private float alphaInAnim() {
        if (!isOpenPrepareAnim) {
            return 1f;
        }
        // Rises 0.02 per call until it reaches or passes 1, then holds at 1.
        if (prepareAlpha < 1) {
            // 这里控制时长
            prepareAlpha += 0.02f;
        } else {
            prepareAlpha = 1f;
        }
        return prepareAlpha;
    }

    private boolean lineAnim(Canvas canvas) {
        if (isPrepareLineAnimEnd) {
            return true;
        }
        if (!isOpenPrepareAnim) {
            return true;
        }

        // Path 0 grows from the left edge and path 1 from the right edge, both along the centre
        // line, each reaching lineAnimX from its edge.
        paths.get(0).moveTo(0, centerHeight);
        paths.get(1).moveTo(width, centerHeight);
        for (int i = 1; i <= samplingSize; i++) {
            // 对称的直线
            paths.get(0).lineTo(lineAnimX * i / samplingSize, centerHeight);
            paths.get(1).lineTo(width - lineAnimX * i / samplingSize, centerHeight);
        }
        paths.get(0).moveTo(width / 2, centerHeight);
        paths.get(1).moveTo(width / 2, centerHeight);

        // 这里控制时长
        lineAnimX += width / 60;
        canvas.drawPath(paths.get(0), paint);
        canvas.drawPath(paths.get(1), paint);

        if (lineAnimX > width / 2) {
            // 准备动画结束
            isPrepareLineAnimEnd = true;
            return true;
        }

        return false;
    }

    // 重置 Path, 准备重新绘制
    private void resetPaths() {
        for (int i = 0; i < paths.size(); i++) {
            paths.get(i).rewind();
        }
    }

    // 初始化动画参数
    private void initParameters() {
        // Resets the prepare-animation progress and forces initDraw on the next frame.
        lineAnimX = 0;
        prepareAlpha = 0;
        isPrepareLineAnimEnd = false;
        isPrepareAlphaAnimEnd = false;
        samplingX = null;
    }

    @Override
    public void startAnim() {
        // State is reset before the base class starts, so the first frame already sees it.
        initParameters();
        super.startAnim();
    }

    @Override
    public void stopAnim() {
        super.stopAnim();
        // After stopping, one frame is painted with only the background and rewound paths.
        clearDraw();
    }

    /**
     * 清空画布
     */
    public void clearDraw() {
        Canvas canvas = null;
        try {
            // 获得canvas对象
            canvas = getHolder().lockCanvas(null);
            doDrawBackground(canvas);
            resetPaths(); // 重置
            for (int pathIndex = 0; pathIndex < paths.size(); pathIndex++) {
                canvas.drawPath(paths.get(pathIndex), paint);
            }
        } catch (Exception ignore) {
        } finally {
            if (canvas != null) {
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    // 初始化一些固定参数
    private void initDraw(Canvas canvas) {
        width = canvas.getWidth();
        height = canvas.getHeight();
        centerHeight = height >> 1;
        // Leaves a margin of two thick line widths: height 200 and width 6 give an amplitude of
        // 88.
        amplitude = (float) height / 2f - thickLineWidth * 2;
        perVolume = sensibility * 0.35f;
        samplingX = new float[samplingSize + 1];
        mapX = new float[samplingSize + 1];

        float x;
        float tempX;
        // Example: width 640 and 64 samples give 10 px spacing; sample 0 maps to -2, sample 32 to
        // 0 and sample 64 to 2.
        float sizePerSpace = (float) width / (float) samplingSize;
        for (int i = 0; i <= samplingSize; i++) {
            tempX = i * sizePerSpace;
            samplingX[i] = tempX; // x 值均匀分布
            // 为求 y 值做映射, 映射到[-2, 2]
            x = (tempX / width) * 4 - 2;
            mapX[i] = x;
        }
        paint.setStyle(Paint.Style.STROKE);
        updatePaintColor();
        paint.setStrokeWidth(thickLineWidth);
    }

    private void updatePaintColor() {
        // Diagonal gradient from the top-left to the bottom-right corner of the current size;
        // before initDraw width and height are 0, and initDraw builds it again with real values.
        LinearGradient shader = new LinearGradient(0, 0, width, height, lineColorStart, lineColorEnd,
                Shader.TileMode.MIRROR);
        paint.setShader(shader);
    }

    // f(x) = n * sin(x) * recession(x); 其中 n = 1, -0.5, 0.1, -0.1
    // x ∈ [-2, 2], 由于存在多个 f(x) 即可以有多条线, mapX
    // 存储了映射过的 x, 利用 x 值的叠加可以绘制多条线
    private double calcValue(float x, float offset) {
        // 以 x * 1000 取整作为衰减值缓存的键
        int key = (int) (1000f * x);
        double pi;
        if (recessionFuncs.indexOfKey(key) >= 0) {
            pi = recessionFuncs.get(key);
        } else {
            // pi ∈ (0, 1], 由它控制振幅
            pi = 4 / (Math.pow(x, 8) + 4);
            recessionFuncs.put(key, pi);
        }
        return Math.sin(x * Math.PI - 1f * (offset % 2) * Math.PI) * pi;
    }

    //````````````````````不重要的可有可无的方法`````````````````
    public void setMoveSpeed(float speed) {
        // offsetSpeed divides elapsed time, so a larger value moves the wave more slowly.
        this.offsetSpeed = speed;
    }

    /**
     * 设置目标音量, 该值取值范围应该在8-100之间, 超过100就相当于100, 低于8就相当于8
     *
     * @param curVolume 音量
     */
    public void setVolume(int curVolume) {
        if (curVolume < mMinVolume) curVolume = mMinVolume;
        // 音量变化范围超过阈值才做动画, 否则会不停地计算动画显得频繁
        if (Math.abs(targetVolume - curVolume) > perVolume) {
            targetVolume = curVolume;
            checkVolumeValue();
        }
    }

    public void setBackGroundColor(int color) {
        this.backGroundColor = color;
        // Colour 0 switches to clearing mode, the same rule initAttr applies.
        isTransparentMode = (color == 0x00);
    }

    public void setLineColor(int colorStart, int colorEnd) {
        this.lineColorStart = colorStart;
        this.lineColorEnd = colorEnd;
        // Rebuilds the shader from the current width and height, which are 0 before the first
        // frame.
        updatePaintColor();
    }

    /**
     * 设置灵敏度, 其实也就是控制音量变化的幅度, 该值取值范围应该在1-10之间
     *
     * @param sensibility 灵敏度
     */
    public void setSensibility(int sensibility) {
        this.sensibility = sensibility;
        // Values outside 1..10 are clamped, so the volume step stays between 0.35 and 3.5.
        checkSensibilityValue();
    }
}
