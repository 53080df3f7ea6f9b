/*
 * Animates drifting dots that fall down the view, sway sideways on a sine wave, fade in at the top
 * and out at the bottom, and are recycled above the view once they leave the bottom. onSizeChanged
 * records the size and fills the list with 40 random drops; before that the list is empty and
 * onDraw draws nothing. Each onDraw both paints and advances every drop, then asks for another
 * frame, so motion is measured per frame rather than per second.
 */
package com.obdelix.lionvpn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.obdelix.lionvpn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RainingDotsView extends View {
    public List<RainDrop> drops;
    public Paint fillPaint;
    public Paint glowPaint;
    public Random random;
    public int width;
    public int height;
    /**
     * Reference point for the sway clock; onDraw converts elapsed milliseconds into seconds.
     */
    public long startTime;

    public RainingDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public final void initialize() {
        drops = new ArrayList<>();
        random = new Random();
        startTime = System.currentTimeMillis();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.FILL);
    }

    public static class RainDrop {
        public float x;
        public float y;
        public float radius;
        public float speed;
        public float amplitude;
        public float frequency;
        public int colorIndex;

        public RainDrop(float x, float y, float radius, float speed, float amplitude, float frequency, int colorIndex) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.speed = speed;
            this.amplitude = amplitude;
            this.frequency = frequency;
            this.colorIndex = colorIndex;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long currentTime = System.currentTimeMillis();
        float time = (currentTime - startTime) / 1000f;

        int color1 = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int color2 = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int color3 = ContextCompat.getColor(getContext(), R.color.white);

        for (RainDrop drop : drops) {
            // Apply wave motion to horizontal position
            float waveOffset = (float) Math.sin(time * drop.frequency + drop.y * 0.01f) * drop.amplitude;
            float drawX = drop.x + waveOffset;

            // Select color based on drop's assigned index
            int color = switch (drop.colorIndex) {
                case 0 -> color1;
                case 1 -> color2;
                default -> color3;
            };

            // Fade in near the top and out near the bottom
            float fadeIn = Math.min(1f, drop.y / (height * 0.2f));
            float fadeStart = height * 0.8f;
            float fadeZone = height * 0.2f;
            // Over the bottom fifth alpha falls to 0, e.g. y 900 gives 1 minus 100 over 200, which
            // is 0.5; above that zone this value exceeds 1, but taking the minimum with fadeIn
            // keeps the factor at most 1 before scaling to 200.
            float alpha = Math.max(0f, 1f - ((drop.y - fadeStart) / fadeZone));
            int renderAlpha = (int) (Math.min(fadeIn, alpha) * 200f);

            fillPaint.setColor(color);
            fillPaint.setAlpha(renderAlpha);

            // Draw main dot
            canvas.drawCircle(drawX, drop.y, drop.radius, fillPaint);

            // Draw glow effect
            if (drop.radius > 2.5f) {
                glowPaint.setColor(color);
                glowPaint.setAlpha((int) (renderAlpha * 0.3f));
                // The glow has twice the radius at 30 percent of the dot's alpha.
                canvas.drawCircle(drawX, drop.y, drop.radius * 2f, glowPaint);
            }

            // Move drop down
            drop.y += drop.speed;

            // Wrap drop around when it exits bottom of view
            if (drop.y > height + drop.radius * 3f) {
                // The same object is reused with new random values, so the list keeps its size;
                // newDrop's y is discarded so the drop re-enters from just above the top.
                RainDrop newDrop = createDrop();
                drop.x = newDrop.x;
                drop.y = -drop.radius * 3f;
                drop.radius = newDrop.radius;
                drop.speed = newDrop.speed;
                drop.amplitude = newDrop.amplitude;
                drop.frequency = newDrop.frequency;
                drop.colorIndex = newDrop.colorIndex;
            }
        }

        // Schedules the next frame, keeping the animation running for as long as the view is
        // drawn.
        postInvalidateOnAnimation();
    }

    public final RainDrop createDrop() {
        // Uses the stored width and height, so it gives useful positions only after onSizeChanged
        // has set them.
        float x = random.nextFloat() * width;
        float y = random.nextFloat() * height;
        // Radius 3 to 9, speed 0.8 to 2.3 pixels per frame, and colorIndex 0 to 2 to match the
        // switch in onDraw.
        float radius = 3f + random.nextFloat() * 6f;
        float speed = 0.8f + random.nextFloat() * 1.5f;
        float amplitude = 10f + random.nextFloat() * 30f; // Horizontal wave radius
        float frequency = 0.01f + random.nextFloat() * 0.02f; // Oscillations speed
        int colorIndex = random.nextInt(3);
        return new RainDrop(x, y, radius, speed, amplitude, frequency, colorIndex);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The size must be stored before the loop because createDrop reads width and height.
        this.width = w;
        this.height = h;

        // Initialize rain drops across the screen height
        drops.clear();
        final int dropCount = 40;
        for (int i = 0; i < dropCount; i++) {
            drops.add(createDrop());
        }
    }
}
