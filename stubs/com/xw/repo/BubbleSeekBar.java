/*
 * Stand-in for com.xw.repo:bubbleseekbar, which no registry here serves: a small working seek bar
 * with only what ConfigActivity calls. Android's SeekBar does the dragging and drawing; this maps
 * its whole steps onto min..max, shows the value in a bubble over the thumb while it is dragged and
 * reports the value to the listener, the chosen one when the thumb is released.
 */
package com.xw.repo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {
    private final ConfigBuilder configBuilder = new ConfigBuilder();
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener listener;
    private int min;
    private boolean dragging;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubblePaint.setTextAlign(Paint.Align.CENTER);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // Both arguments get the same whole value, min plus the SeekBar step, so
                    // progressFloat never has a fraction, whereas the library's float-type mode
                    // can report fractional progressFloat values.
                    listener.onProgressChanged(BubbleSeekBar.this, value(), value());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.getProgressOnActionUp(BubbleSeekBar.this, value(), value());
                    listener.getProgressOnFinally(BubbleSeekBar.this, value(), value());
                }
            }
        });
    }

    private int value() {
        return min + getProgress();
    }

    public ConfigBuilder getConfigBuilder() {
        return configBuilder;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dragging) {
            Rect thumb = getThumb().getBounds();
            float x = getPaddingLeft() - getThumbOffset() + thumb.exactCenterX();
            float y = getPaddingTop() + thumb.exactCenterY();
            bubblePaint.setColor(configBuilder.bubbleColor);
            canvas.drawCircle(x, y, bubblePaint.getTextSize(), bubblePaint);
            bubblePaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(value()), x, y - (bubblePaint.ascent() + bubblePaint.descent()) / 2, bubblePaint);
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    /**
     * Collects the settings; build() applies them. The bar moves in whole steps and its thumb keeps
     * its own size, so the section settings, the thumb radius and touch-to-seek (which SeekBar always
     * does) change nothing.
     */
    public class ConfigBuilder {
        private int min, max = 100, progress, trackColor, secondTrackColor, thumbColor, bubbleColor;
        private float bubbleTextSize = 14;

        public ConfigBuilder min(int min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(int max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder progress(int progress) {
            this.progress = progress;
            return this;
        }

        public ConfigBuilder sectionCount(int sectionCount) {
            return this;
        }

        public ConfigBuilder trackColor(int color) {
            trackColor = color;
            return this;
        }

        public ConfigBuilder secondTrackColor(int color) {
            secondTrackColor = color;
            return this;
        }

        public ConfigBuilder thumbColor(int color) {
            thumbColor = color;
            return this;
        }

        public ConfigBuilder bubbleColor(int color) {
            bubbleColor = color;
            return this;
        }

        public ConfigBuilder bubbleTextSize(int sp) {
            bubbleTextSize = sp;
            return this;
        }

        public ConfigBuilder thumbRadius(int dp) {
            return this;
        }

        public ConfigBuilder touchToSeek() {
            return this;
        }

        public ConfigBuilder autoAdjustSectionMark() {
            return this;
        }

        public void build() {
            BubbleSeekBar.this.min = min;
            setMax(max - min);
            setProgress(progress - min);
            setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));
            setProgressTintList(ColorStateList.valueOf(secondTrackColor));
            setThumbTintList(ColorStateList.valueOf(thumbColor));
            bubblePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, bubbleTextSize, getResources().getDisplayMetrics()));
            // room above and below the thumb for the bubble
            int room = (int) bubblePaint.getTextSize() - getThumb().getIntrinsicHeight() / 2;
            if (room > 0) {
                setPadding(getPaddingLeft(), room, getPaddingRight(), room);
            }
        }
    }
}
