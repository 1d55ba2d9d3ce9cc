/*
 * Draws a CircleView into a bitmap and checks a few pixels, for its default black and then for
 * red, to confirm that the circle is centred in the padded area with the radius set by its shorter
 * side.
 */
package com.weldador.alpha;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleViewTest {

    @Test
    public void drawsItsColoursCircleInThePaddedArea() {
        CircleView circle = new CircleView(RuntimeEnvironment.getApplication());
        circle.setPadding(10, 10, 10, 10);
        circle.layout(0, 0, 100, 60);
        // An 80x40 area: centre (50,30), radius 20.
        for (int colour : new int[]{Color.BLACK, Color.RED}) {
            // The first pass calls no setColor, so it checks that the view draws black before any
            // colour is set.
            if (colour != Color.BLACK) {
                circle.setColor(colour);
            }
            Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
            circle.draw(new Canvas(bitmap));
            // The three points checked inside sit 18 pixels from the centre and the three outside
            // 22 or more, so none lies on the rim itself; a pixel of 0 is the bitmap's untouched
            // transparent start, meaning nothing was drawn there.
            assertEquals(colour, bitmap.getPixel(50, 30));
            assertEquals(colour, bitmap.getPixel(50, 12));
            assertEquals(colour, bitmap.getPixel(32, 30));
            assertEquals(0, bitmap.getPixel(50, 8));
            assertEquals(0, bitmap.getPixel(28, 30));
            assertEquals(0, bitmap.getPixel(12, 12));
        }
    }
}
