/*
 * Holds a keypad key's code, its place in the grid and a drawable that paints its text label.
 * setInfo records the key's bounds from a position and size. setLabel wraps the text in
 * LabelDrawable, sized from the display's scaled density so the label follows the user's font
 * scale.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

/** One key of a keypad: a character key's keyCode is its index in the keypad's table. */
public class KeyButton extends ImageButton {
    public int keyCode;
    public int keyValue, left, top, right, bottom, row, column, centerX, labelType;

    public KeyButton(Context context, int keyCode) {
        super(context);
        this.keyCode = keyCode;
    }

    /**
     * Derives right, bottom and centerX from x, y, w and h. For x 10 and w 45, centerX is 10 + 22
     * = 32, because w / 2 truncates.
     */
    public void setInfo(int keyValue, int x, int y, int w, int h, int row, int column) {
        this.keyValue = keyValue;
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
        this.row = row;
        this.column = column;
        centerX = x + w / 2;
    }

    /** Shows label as the key's image. */
    public void setLabel(String label) {
        // Uses 20 scaled pixels: at scaledDensity 2 the text is 40 pixels high.
        setImageDrawable(new LabelDrawable(label, 20 * getResources().getDisplayMetrics().scaledDensity));
    }

    static class LabelDrawable extends Drawable {
        private final String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LabelDrawable(String label, float textSize) {
            this.label = label;
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Centres the text vertically. Ascent is negative, so subtracting half of ascent plus
            // descent moves the baseline down until the glyphs' middle sits on the bounds' centre.
            canvas.drawText(label, b.exactCenterX(), b.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) paint.measureText(label);
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) paint.getTextSize();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
