/*
 * Draws a rounded track with a sliding rounded thumb that carries a power icon, and flips a
 * checked state on a tap or a horizontal drag. onLayout works out the track bounds and the two end
 * positions of the thumb. onDraw only reads thumbX and trackColor, which touch handling and two
 * ValueAnimators write. Each state change goes through setCheckedWithAnimation, which sets
 * checked, then animates or snaps the thumb, then calls the listener. The touchState and animating
 * fields are read by touch handling, layout and the setter.
 */
package com.obdelix.lionvpn.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.material.internal.ViewUtils;
import com.obdelix.lionvpn.R;

public class CupertinoSwitch extends View {

    // Paint objects
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Paint for the power icon

    // Drawing primitives
    public final RectF thumbRect = new RectF();
    public final Path path = new Path();

    // State variables
    public boolean checked;
    public boolean shadowEnabled;

    // Dimensions and metrics
    public int viewWidth, viewHeight, trackRadius;
    public int thumbWidth, thumbHeight, thumbRadius;
    public int trackColor, checkedColor, uncheckedColor, thumbColor;
    public int shadowColor, shadowRadius, animationDuration;

    // Drawing positions
    public int trackLeft, trackTop, trackRight, trackBottom;
    /**
     * thumbX is the horizontal center of the thumb, and thumbOffX and thumbOnX are its centers at
     * the two ends of the track; onLayout sets them, and they stay 0 until the first layout.
     */
    public float thumbX, thumbCenterY, thumbOffX, thumbOnX;

    // Animators and helpers
    public final ValueAnimator thumbAnimator = new ValueAnimator();
    public final ValueAnimator colorAnimator = new ValueAnimator();
    public final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    public OnStateChangeListener stateChangeListener;

    /**
     * thumbTravel is thumbOnX minus thumbOffX and maps a thumb position to a fraction from 0 to 1;
     * lastTouchX gives step-by-step drag deltas, while touchDownX measures the total distance
     * against the slop.
     */
    public float thumbTravel, lastTouchX, touchDownX;
    /**
     * touchState is 0 when idle, 1 after a press that has not yet moved past touchSlop, and 2
     * while dragging.
     */
    public int touchState, touchSlop;
    /**
     * Set by animateToState and cleared only by thumbAnimator's end or cancel callback; onLayout
     * checks it to tell whether the thumb is mid-travel.
     */
    public boolean animating = false;

    public interface OnStateChangeListener {
        void onCheckedChanged(CupertinoSwitch switchView, boolean checked);
    }

    public CupertinoSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.cupertinoSwitchStyle);
    }

    public CupertinoSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CupertinoSwitch, defStyle, 0);

        // Default metrics in pixels
        int defaultThumbMargin = (int) ViewUtils.dpToPx(context, 4);
        int defaultWidth = (int) ViewUtils.dpToPx(context, 124);
        int defaultShadow = (int) ViewUtils.dpToPx(context, 4);
        int defaultTrackRadius = (int) ViewUtils.dpToPx(context, 16);

        // Read attributes from XML
        viewWidth = styledAttributes.getDimensionPixelSize(R.styleable.CupertinoSwitch_switchWidth, defaultWidth);
        // The height defaults to 45% of the width; at density 2 the default width is 248 px, so
        // the height is (int) 111.6 = 111 px.
        viewHeight = styledAttributes.getDimensionPixelSize(R.styleable.CupertinoSwitch_switchHeight, (int) (viewWidth * 0.45f));
        trackRadius = styledAttributes.getDimensionPixelSize(R.styleable.CupertinoSwitch_trackRadius, defaultTrackRadius);

        animationDuration = styledAttributes.getInt(R.styleable.CupertinoSwitch_animationDuration, 200);
        checkedColor = styledAttributes.getColor(R.styleable.CupertinoSwitch_checkedColor, ContextCompat.getColor(context, R.color.colorPrimary));
        uncheckedColor = styledAttributes.getColor(R.styleable.CupertinoSwitch_uncheckedColor, ContextCompat.getColor(context, R.color.switchTrackOff));
        // The thumb defaults to the height minus a 4dp margin on each side, for example 111 - 2 *
        // 8 = 95 px; the width and radius then default to a round thumb.
        thumbHeight = styledAttributes.getDimensionPixelSize(R.styleable.CupertinoSwitch_thumbHeight, viewHeight - defaultThumbMargin * 2);
        thumbWidth = styledAttributes.getDimensionPixelSize(R.styleable.CupertinoSwitch_thumbWidth, thumbHeight);

        thumbRadius = styledAttributes.getDimensionPixelSize(R.styleable.CupertinoSwitch_thumbRadius, thumbHeight / 2);

        thumbColor = styledAttributes.getColor(R.styleable.CupertinoSwitch_thumbColor, Color.WHITE);
        shadowEnabled = styledAttributes.getBoolean(R.styleable.CupertinoSwitch_shadowEnabled, false);
        shadowColor = styledAttributes.getColor(R.styleable.CupertinoSwitch_shadowColor, Color.parseColor("#dddddd"));
        shadowRadius = styledAttributes.getDimensionPixelSize(R.styleable.CupertinoSwitch_shadowRadius, defaultShadow);

        checked = styledAttributes.getBoolean(R.styleable.CupertinoSwitch_isChecked, false);
        // Starts the track at the end color that matches the initial state, because nothing else
        // sets trackColor before the first draw.
        trackColor = checked ? checkedColor : uncheckedColor;
        setEnabled(styledAttributes.getBoolean(R.styleable.CupertinoSwitch_android_enabled, isEnabled()));

        // Recycled only after every attribute has been read; the TypedArray must not be used after
        // this.
        styledAttributes.recycle();

        // Paint setup
        this.trackPaint.setStyle(Paint.Style.FILL);
        this.thumbPaint.setStyle(Paint.Style.FILL);
        this.thumbPaint.setColor(thumbColor);

        // The shadow is set once here, so changing shadowEnabled later has no effect on the paint.
        if (shadowEnabled) this.thumbPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

        iconPaint.setStyle(Paint.Style.STROKE); // makes the arc stroke (like a circle border)
        iconPaint.setStrokeWidth(3);
        iconPaint.setStrokeCap(Paint.Cap.ROUND); // round line ends
        iconPaint.setStrokeJoin(Paint.Join.ROUND); // round corners

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Runs last because the animators copy animationDuration when they are set up.
        initAnimators();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw track and thumb
        trackPaint.setColor(trackColor);
        canvas.drawRoundRect(trackLeft, trackTop, trackRight, trackBottom, trackRadius, trackRadius, trackPaint);

        float half = thumbWidth / 2f;
        float halfH = thumbHeight / 2f;
        thumbRect.set(thumbX - half, thumbCenterY - halfH, thumbX + half, thumbCenterY + halfH);
        canvas.drawRoundRect(thumbRect, thumbRadius, thumbRadius, thumbPaint);

        drawPowerIcon(canvas, thumbX, thumbCenterY);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The old geometry is kept so that a thumb caught mid-drag or mid-animation can be
        // remapped onto the new track.
        float oldOffX = this.thumbOffX;
        float oldThumbTravel = this.thumbTravel;
        float oldThumbX = this.thumbX;

        trackLeft = getPaddingLeft();
        trackTop = getPaddingTop();
        trackRight = trackLeft + viewWidth;
        trackBottom = trackTop + viewHeight;

        // The same margin centers the thumb vertically and insets it horizontally; with height
        // 111, thumb 95 and trackLeft 0, the margin is 8, thumbOffX is 55.5, thumbOnX is 248 - 8 -
        // 47.5 = 192.5 and the travel is 137.
        float thumbMargin = (viewHeight - thumbHeight) / 2f;
        thumbCenterY = trackTop + viewHeight / 2f;

        thumbOffX = trackLeft + thumbMargin + thumbWidth / 2f;
        thumbOnX = trackRight - thumbMargin - thumbWidth / 2f;
        thumbTravel = thumbOnX - thumbOffX;

        // thumbTravel is still 0 before the first layout, so a positive old travel means a layout
        // has already happened.
        boolean laidOutBefore = oldThumbTravel > 0;
        boolean dragging = touchState == 2;
        boolean animating = thumbAnimator.isRunning() || colorAnimator.isRunning() || this.animating;

        if (!laidOutBefore) {
            thumbX = checked ? thumbOnX : thumbOffX;
        } else if (dragging || animating) {
            // Keep the thumb at the same relative position along the new track
            float progress = clamp((oldThumbX - oldOffX) / oldThumbTravel, 0f, 1f);
            thumbX = progress * thumbTravel + thumbOffX;
            thumbX = clamp(thumbX, thumbOffX, thumbOnX);
        } else {
            thumbX = checked ? thumbOnX : thumbOffX;
        }
    }


    public final void drawPowerIcon(Canvas canvas, float cx, float cy) {
        // The icon color follows checked rather than the animated track color, so it switches at
        // once when the state changes.
        iconPaint.setColor(checked ? checkedColor : Color.parseColor("#999999"));

        // With thumbHeight 95, w is 42.75 and the radius is 17.1; the stick runs from 2 px below
        // the arc top to cy + 0.05w, just past the center.
        float w = thumbHeight * 0.45f;

        float r = 0.4f * w;
        float top = cy - r;

        // Draw arc part of power icon
        float arcStartAngle = 310f;
        // Android angles run clockwise from 3 o'clock, so 310 + 280 ends at 230 and leaves an 80
        // degree gap centered on the top (270).
        float arcSweep = 280f;     // leaves a gap at the top for the stick
        canvas.drawArc(cx - r, top, cx + r, cy + r, arcStartAngle, arcSweep, false, iconPaint);

        // Draw center line (the vertical stick)
        canvas.drawLine(cx, top + 2, cx, top + w * 0.45f, iconPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalMargin = getPaddingLeft() + getPaddingRight();
        int verticalMargin = getPaddingTop() + getPaddingBottom();

        // The size asked for is the configured track size plus padding; resolveSize lets the
        // parent's spec cap or override it, but onLayout still draws the track at viewWidth by
        // viewHeight.
        int numWidth = horizontalMargin + viewWidth;
        int numHeight = verticalMargin + viewHeight;

        numWidth = resolveSize(numWidth, widthMeasureSpec);
        numHeight = resolveSize(numHeight, heightMeasureSpec);

        setMeasuredDimension(numWidth, numHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the view does not consume touches while it is disabled.
        if (!isEnabled()) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                touchDownX = event.getX();
                touchState = 1;
                // The view must return true on down to receive the move and up events that follow.
                return true;

            case MotionEvent.ACTION_MOVE:
                float dragDist = Math.abs(event.getX() - touchDownX);
                // A drag starts only after the horizontal distance from the press point passes the
                // slop; smaller moves are consumed without any effect.
                if (touchState == 1 && dragDist > touchSlop) touchState = 2;

                if (touchState == 2) {
                    // Running animators are cancelled so their updates cannot overwrite the
                    // dragged position; cancelling also clears animating through the listener.
                    if (thumbAnimator.isRunning()) {
                        thumbAnimator.cancel();
                    }
                    if (colorAnimator.isRunning()) {
                        colorAnimator.cancel();
                    }

                    // Each move adds its delta since the last event, then clamps to the ends; the
                    // fraction then blends the track color, so a thumb halfway along gives an even
                    // mix of the two colors.
                    thumbX = clamp(thumbX + event.getX() - lastTouchX, thumbOffX, thumbOnX);
                    float fraction = (thumbX - thumbOffX) / thumbTravel;
                    trackColor = (int) new ArgbEvaluator().evaluate(fraction, uncheckedColor, checkedColor);
                    lastTouchX = event.getX();
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (touchState == 1) {
                    touchState = 0;
                    performClick();
                } else if (touchState == 2) {
                    // The threshold is the midpoint of the travel and the test is strict, so 124
                    // against 55.5 + 68.5 = 124 settles to off. touchState is reset first because
                    // setCheckedWithAnimation ignores calls while it is 2.
                    boolean isOver50 = thumbX > thumbOffX + thumbTravel / 2;
                    touchState = 0;
                    // A drag that ends on the current side animates back without calling the
                    // listener.
                    if (isOver50 == checked) animateToState(checked);
                    else setCheckedWithAnimation(isOver50, true);
                } else touchState = 0;
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (touchState == 2) {
                    touchState = 0;
                    // A cancelled drag always returns the thumb to the current checked state.
                    animateToState(checked);
                } else touchState = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick, so click listeners already see the new value.
        toggle();
        return super.performClick();
    }

    public void setChecked(boolean checked) {
        setCheckedWithAnimation(checked, true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    // Internal animation handling
    
    public void setCheckedWithAnimation(boolean checked, boolean animate) {
        // Calls that set the current value again do nothing and do not call the listener, and any
        // change made during a drag is dropped.
        if (this.checked == checked || touchState == 2) return;
        this.checked = checked;

        // Before the first layout there is nothing to animate between, so the state is set directly.
        if (animate && (thumbOnX != 0 || thumbOffX != 0)) {
            animateToState(checked);
        } else {
            // Cancel any running animations first
            if (thumbAnimator.isRunning()) thumbAnimator.cancel();
            if (colorAnimator.isRunning()) colorAnimator.cancel();
            animating = false;

            if (thumbOnX != 0 || thumbOffX != 0) {
                thumbX = checked ? thumbOnX : thumbOffX;
                trackColor = checked ? checkedColor : uncheckedColor;
                invalidate();
            } else {
                // Before layout only the color is updated; the first onLayout places the thumb
                // from checked.
                trackColor = checked ? checkedColor : uncheckedColor;
            }
        }

        // The listener runs at once, while any animation it started is still running.
        if (stateChangeListener != null) stateChangeListener.onCheckedChanged(this, checked);
    }

    /**
     * Each animation starts from the current thumbX and trackColor, so an interrupted animation or
     * drag goes on from where it stopped.
     */
    public final void animateToState(boolean state) {
        if (thumbAnimator.isRunning()) {
            thumbAnimator.cancel();
        }
        if (colorAnimator.isRunning()) {
            colorAnimator.cancel();
        }

        animating = true;

        float endThumbPos = state ? thumbOnX : thumbOffX;
        int endTrackColor = state ? checkedColor : uncheckedColor;
        thumbAnimator.setFloatValues(thumbX, endThumbPos);
        // colorAnimator has no target object, so the property name is only a label;
        // onColorAnimationUpdate reads the value through getAnimatedValue.
        PropertyValuesHolder trackHolder = PropertyValuesHolder.ofObject("track_color", new ArgbEvaluator(), trackColor, endTrackColor);

        colorAnimator.setValues(trackHolder);
        thumbAnimator.start();
        colorAnimator.start();
    }

    public final void initAnimators() {
        // Both animators share the duration and interpolator so the thumb and color move together;
        // the listeners are added here, so this must run only once.
        thumbAnimator.setDuration(animationDuration);
        thumbAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        thumbAnimator.addUpdateListener(animation -> onThumbAnimationUpdate(animation));
        thumbAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }
        });
        colorAnimator.setDuration(animationDuration);
        colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnimator.addUpdateListener(animation -> onColorAnimationUpdate(animation));
    }

    public final void onThumbAnimationUpdate(ValueAnimator animation) {
        // The value is a Float because thumbAnimator was given float values.
        thumbX = (float) animation.getAnimatedValue();
        invalidate();
    }

    public final void onColorAnimationUpdate(ValueAnimator animation) {
        // ArgbEvaluator yields an Integer color for each frame.
        trackColor = (int) animation.getAnimatedValue();
        invalidate();
    }

    public final void toggle() {
        // Goes through setChecked, so a toggle animates once laid out and calls the listener.
        setChecked(!checked);
    }

    public final float clamp(float value, float min, float max) {
        // With min at most max, clamp(300, 55.5, 192.5) returns 192.5; when min is greater than
        // max, min is returned.
        return Math.max(min, Math.min(value, max));
    }
}
