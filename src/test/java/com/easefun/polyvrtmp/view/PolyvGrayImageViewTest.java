/*
 * Checks that PolyvGrayImageView paints the translucent share colour over its image only while it
 * is pressed and while its gray effect is enabled. RecordingCanvas captures drawColor calls
 * without drawing, so each call to drawn returns exactly the overlay colours painted during one
 * draw. The blue image is not recorded, so an empty list means no overlay.
 */
package com.easefun.polyvrtmp.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import com.easefun.polyvrtmp.ResourceSharingPlatformLive.R;

@RunWith(RobolectricTestRunner.class)
public class PolyvGrayImageViewTest {

    /** Records the colours painted over the whole canvas. */
    static class RecordingCanvas extends Canvas {
        final List<Integer> colors = new ArrayList<>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawColor(int color) {
            colors.add(color);
        }
    }

    private static List<Integer> drawn(PolyvGrayImageView view) {
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas.colors;
    }

    @Test
    public void pressedGrayViewPaintsTheTranslucentColourOverItsImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PolyvGrayImageView view = new PolyvGrayImageView(activity);
        // Lays the view out at the 50 by 50 size of the recording canvas.
        view.layout(0, 0, 50, 50);
        view.setGrayDrawable(new ColorDrawable(Color.BLUE), true);
        // The view is not pressed yet, so no overlay is painted.
        assertEquals(0, drawn(view).size());
        view.setPressed(true);
        assertEquals(java.util.Collections.singletonList(activity.getResources().getColor(R.color.polyv_rtmp_translucence_share)),
                drawn(view));
        // Disabling the effect removes the overlay even though the view is still pressed.
        view.setGrayEnabled(false);
        assertEquals(0, drawn(view).size());
    }
}
