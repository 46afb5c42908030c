/*
 * Draws its text with a black outline by rendering it twice in each onDraw call. The first pass
 * strokes the glyphs in the outline color, and the second fills them with the view's own colors.
 * Afterwards the paint's original style and stroke width are restored.
 */
package com.dortaria.universal.util.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlinedTextView extends AppCompatTextView {
    private static final float MIN_OUTLINE_WIDTH = 3;
    private static final int OUTLINE_COLOR = Color.BLACK;

    public OutlinedTextView(Context context) {
        super(context);
    }

    public OutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlinedTextView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        ColorStateList textColors = this.getTextColors();
        // Remember the paint state so it can be restored after drawing
        Paint.Style style = this.getPaint().getStyle();
        float strokeWidth = this.getPaint().getStrokeWidth();

        this.getPaint().setStyle(Paint.Style.STROKE);
        // The outline is one eleventh of the text size but never under 3 px, so 22 px text gets 3
        // and 44 px text gets 4.
        this.getPaint().setStrokeWidth(Math.max(MIN_OUTLINE_WIDTH, this.getTextSize()/11));
        // This replaces the view's text color list, so the saved list must be restored before the
        // fill pass.
        this.setTextColor(OUTLINE_COLOR);
        super.onDraw(canvas);

        // The fill is drawn second so it covers the inner half of the stroke, leaving the outline
        // visible only around the glyph edges.
        this.getPaint().setStyle(Paint.Style.FILL);
        this.setTextColor(textColors);
        super.onDraw(canvas);

        this.getPaint().setStyle(style);
        this.getPaint().setStrokeWidth(strokeWidth);
    }
}
