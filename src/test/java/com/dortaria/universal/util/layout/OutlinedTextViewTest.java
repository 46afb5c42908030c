/*
 * Draws an OutlinedTextView under Robolectric's native graphics mode, so real pixels are rendered.
 * It checks that the text is filled in its own colour over a black outline, and that drawing
 * leaves the view's colour, colour list and paint settings as they were.
 */
package com.dortaria.universal.util.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutlinedTextViewTest {

    @Test
    public void drawsItsColourOverABlackOutlineAndRestoresThePaint() {
        OutlinedTextView view = new OutlinedTextView(RuntimeEnvironment.getApplication());
        view.setText("HOH");
        // Large text gives strokes wide enough to hold pixels that are clearly fill or clearly
        // outline.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 66);
        view.setTextColor(Color.RED);
        // The stroke width is set to 1 beforehand, so the check at the end shows that drawing
        // restores it.
        view.getPaint().setStrokeWidth(1);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 120);
        Bitmap bitmap = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
        // A white background means neither counted colour can come from the bitmap's initial
        // pixels.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));

        int red = 0;
        int black = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact RED and BLACK are counted. Anti-aliased edges blend colours and match
                // neither, hence a lower bound of 50 rather than exact counts.
                red += bitmap.getPixel(x, y) == Color.RED ? 1 : 0;
                black += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue("fill " + red + ", outline " + black, red > 50 && black > 50);
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertEquals(Paint.Style.FILL, view.getPaint().getStyle());
        assertEquals(1, view.getPaint().getStrokeWidth(), 0);
    }

    @Test
    public void keepsFollowingAStateColourListAfterDrawing() {
        OutlinedTextView view = new OutlinedTextView(RuntimeEnvironment.getApplication());
        view.setText("HOH");
        // GRAY applies when the view is not enabled, and RED otherwise, since the empty state set
        // matches any state.
        view.setTextColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {Color.GRAY, Color.RED}));
        view.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        // Disabling the view after a draw must still turn the text GRAY, which fails if drawing
        // left a fixed colour in place of the list.
        view.setEnabled(false);
        assertEquals(Color.GRAY, view.getCurrentTextColor());
    }
}
