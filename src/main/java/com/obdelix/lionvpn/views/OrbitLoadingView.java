/*
 * Draws a small looping loader: a faint ring of fixed radius 35 with three dots 120 degrees apart
 * circling it, each with a translucent halo and a pulsing solid core, plus a pulsing disc at the
 * center. A linear ValueAnimator sweeps progress from 0 to 360 every 3000 ms without end, and each
 * update stores the angle and invalidates so onDraw repaints from it. The animator is started at
 * construction, cancelled on detach and restarted on reattach.
 */
package com.obdelix.lionvpn.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.obdelix.lionvpn.R;

public class OrbitLoadingView extends View {
    /**
     * Alpha 100 is applied after setColor because setColor replaces the alpha with the color's
     * own.
     */
    public Paint ringPaint;
    public Paint fillPaint;
    public Paint dotPaint;
    public Path orbitPath;

    /**
     * Current orbit angle in degrees, 0 to 360, written only by updateProgress.
     */
    public float progress = 0f;
    public ValueAnimator animator;

    public OrbitLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public final void initialize() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4f);
        ringPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        ringPaint.setAlpha(100);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        orbitPath = new Path();

        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::updateProgress);
        animator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check avoids restarting the animator that initialize already started when
        // the view is first attached.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        final float centerX = width / 2f;
        final float centerY = height / 2f;
        final float radius = 35f;

        int color1 = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int color2 = ContextCompat.getColor(getContext(), R.color.colorPrimary);

        // Draw the main orbit ring
        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        // Draw three dots at different positions on the orbit
        for (int i = 0; i < 3; i++) {
            // Spacing by 120 degrees keeps the three dots evenly around the ring, e.g. progress 30
            // puts them at 30, 150 and 270 degrees.
            float dotAngle = progress + i * 120f;
            float dotRadians = (float) Math.toRadians(dotAngle);

            float dotX = centerX + radius * (float) Math.cos(dotRadians);
            float dotY = centerY + radius * (float) Math.sin(dotRadians);

            // Color alternates between colors
            int color = (i % 2 == 0) ? color1 : color2;
            dotPaint.setColor(color);
            // Set after setColor so the halo is always drawn at alpha 60 whatever the color's own
            // alpha.
            dotPaint.setAlpha(60);

            // Draw dot with glow effect
            canvas.drawCircle(dotX, dotY, 20f, dotPaint);

            // Pulsing fill
            float pulse = (float) Math.abs(Math.cos(dotRadians * 2f)) * 0.3f + 0.7f;
            fillPaint.setColor(color);
            fillPaint.setAlpha(255);
            canvas.drawCircle(dotX, dotY, 8f * pulse, fillPaint);
        }

        // Center pulsing indicator
        float centerPulse = (float) Math.abs(Math.sin(Math.toRadians(progress * 2))) * 0.5f + 0.5f;
        dotPaint.setColor(color1);
        dotPaint.setAlpha((int) (centerPulse * 40));
        canvas.drawCircle(centerX, centerY, 15f * centerPulse, dotPaint);

        fillPaint.setColor(color1);
        fillPaint.setAlpha(200);
        canvas.drawCircle(centerX, centerY, 4f, fillPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports 118 by 118 pixels and ignores the parent's measure specs.
        setMeasuredDimension(118, 118);
    }

    public final void updateProgress(ValueAnimator animation) {
        progress = (Float) animation.getAnimatedValue();
        invalidate();
    }
}
