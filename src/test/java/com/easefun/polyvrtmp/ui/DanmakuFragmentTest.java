/*
 * Hosts a DanmakuFragment in a Robolectric activity and checks what its sending methods put into
 * the view found by R.id.dv_danmaku. It also checks how a shown item is drawn, how
 * DanmakuImageSpan measures and draws, and what switching and removal do. LoopbackServer supplies
 * a working image URL and a closed one. Image loading completes on other threads, so those cases
 * wait with Await. RecordingCanvas captures rounded backgrounds and translations rather than
 * pixels.
 */
package com.easefun.polyvrtmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.easefun.polyvrtmp.ResourceSharingPlatformLive.R;
import com.easefun.polyvrtmp.danmaku.DanmakuImageSpan;

import app.standin.Await;
import app.standin.LoopbackServer;
import e.a.a.c.f_2;
import e.a.a.d.b.d_2;

@RunWith(RobolectricTestRunner.class)
public class DanmakuFragmentTest {

    @Rule
    public final LoopbackServer server = new LoopbackServer();

    private Activity activity;
    private DanmakuFragment fragment;
    private f_2 danmakuView;

    /** Records the rounded rectangles and translations drawn on it. */
    static class RecordingCanvas extends Canvas {
        /**
         * Stores copies of each RectF, so later changes to the caller's rectangle cannot alter
         * what was recorded.
         */
        final List<RectF> roundRects = new ArrayList<>();
        final List<Integer> roundRectColors = new ArrayList<>();
        final List<float[]> translations = new ArrayList<>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            // Records the rectangle and its paint colour without drawing anything.
            roundRects.add(new RectF(rect));
            roundRectColors.add(paint.getColor());
        }

        @Override
        public void translate(float dx, float dy) {
            translations.add(new float[]{dx, dy});
            // Still applies the translation, so later drawing lands where it normally would.
            super.translate(dx, dy);
        }
    }

    @Before
    public void addFragment() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new DanmakuFragment();
        // commitNow followed by an idle makes the fragment's view exist and runs anything it
        // posted before the view is looked up.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        danmakuView = (f_2) fragment.getView().findViewById(R.id.dv_danmaku);
    }

    private List<d_2> danmakus() {
        return danmakuView.getDanmakus().all();
    }

    /**
     * Waits until at least count items exist and returns the one at index count - 1, which relies
     * on items being kept in send order.
     */
    private d_2 awaitDanmaku(final int count) throws Exception {
        Await.until(count + " danmakus", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return danmakus().size() >= count;
            }
        });
        return danmakus().get(count - 1);
    }

    private float dimen(int id) {
        return activity.getResources().getDimension(id);
    }

    @Test
    public void sendDanmakuAddsPaddedWhiteTextAfterAPlaceholder() throws Exception {
        assertTrue(danmakuView.isPrepared());
        // Advancing the looper by 500 ms moves the view's own clock; the sent item is then
        // expected exactly 100 ms after the view's current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long clock = danmakuView.getCurrentTime();
        assertTrue(clock >= 500);
        // The smile tag matches a face resource and [nope] does not, so only one face span is
        // expected.
        fragment.sendDanmaku("hi [polyv_rtmp_face_smile] [nope]");
        d_2 danmaku = danmakus().get(0);
        // The expected text is a one-character placeholder followed by the message with three
        // spaces on each side. Face tags stay in the text under their spans.
        assertEquals("d   hi [polyv_rtmp_face_smile] [nope]   ", danmaku.c.toString());
        assertEquals(Color.WHITE, danmaku.g);
        assertEquals(clock + 100, danmaku.getTime());
        Spanned text = (Spanned) danmaku.c;
        DanmakuImageSpan placeholder = text.getSpans(0, 1, DanmakuImageSpan.class)[0];
        // The placeholder has zero width and zero alpha but keeps the image bound as its height,
        // so the line is as tall as with an image while nothing shows.
        assertEquals(0, placeholder.getDrawable().getBounds().width());
        assertEquals(0, placeholder.getDrawable().getAlpha());
        assertEquals((int) dimen(R.dimen.polyv_rtmp_danmaku_iv_bound), placeholder.getDrawable().getBounds().height());
        ImageSpan[] faces = text.getSpans(2, text.length(), ImageSpan.class);
        assertEquals(1, faces.length);
        // The face span starts where its tag does and is sized to the danmaku text size.
        assertEquals(text.toString().indexOf("[polyv_rtmp_face_smile]"), text.getSpanStart(faces[0]));
        assertEquals((int) dimen(R.dimen.polyv_rtmp_danmaku_tv_textsize), faces[0].getDrawable().getBounds().width());
    }

    @Test
    public void shownDanmakuIsDrawnOnItsRoundedBackground() throws Exception {
        // Measuring and laying out at 800 by 400 gives the view an area. The following 1000 ms of
        // looper time moves the item into it before drawing.
        danmakuView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        danmakuView.layout(0, 0, 800, 400);
        fragment.sendDanmaku("hello");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        RecordingCanvas canvas = new RecordingCanvas();
        danmakuView.draw(canvas);
        assertEquals(1, canvas.roundRects.size());
        assertEquals(activity.getResources().getColor(R.color.polyv_rtmp_translucence_share), (int) canvas.roundRectColors.get(0));
        RectF background = canvas.roundRects.get(0);
        float paddingY = dimen(R.dimen.polyv_rtmp_danmaku_offset);
        // The background is as tall as the item's paint height and taller than twice the vertical
        // padding. Its left edge lies strictly inside the width, so the item is on screen.
        assertEquals(danmakus().get(0).paintHeight, background.height(), 0.01);
        assertTrue(background.height() > 2 * paddingY);
        assertTrue(background.left > 0 && background.left < 800);
    }

    @Test
    public void imageSpanAddsPaddingsAndCentresOnTheLine() {
        Drawable drawable = new ColorDrawable(Color.RED);
        drawable.setBounds(0, 0, 40, 40);
        // Trace: the drawable is 40 wide, and getSize gives 52 = 40 + 5 + 7. Drawing at x 10
        // translates by 15 = 10 + 5. It translates down by 30 = (100 - 0 - 40) / 2, centring the
        // 40-pixel image between top 0 and bottom 100.
        DanmakuImageSpan span = new DanmakuImageSpan(drawable, 3, 5, 7);
        Paint paint = new Paint();
        paint.setTextSize(20);
        Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
        assertEquals(52, span.getSize(paint, "d", 0, 1, metrics));
        // getSize also widens the font metrics, so the line is at least as tall as the 40-pixel
        // image.
        assertTrue(metrics.descent - metrics.ascent >= 40);
        RecordingCanvas canvas = new RecordingCanvas();
        span.draw(canvas, "d", 0, 1, 10, 0, 70, 100, paint);
        assertEquals(15f, canvas.translations.get(0)[0], 0.01);
        assertEquals(30f, canvas.translations.get(0)[1], 0.01);
    }

    @Test
    public void imagesLeadTheirDanmakuAndAFailedUrlStillSendsTheText() throws Exception {
        int bound = (int) dimen(R.dimen.polyv_rtmp_danmaku_iv_bound);
        fragment.sendDanmakuWithImageRes("res", R.drawable.polyv_rtmp_default_logo);
        Drawable image = ((Spanned) awaitDanmaku(1).c).getSpans(0, 1, DanmakuImageSpan.class)[0].getDrawable();
        assertEquals(new Rect(0, 0, bound, bound), image.getBounds());
        // A resource image is loaded as a GlideBitmapDrawable and scaled to a square of the image
        // bound.
        assertTrue(image instanceof GlideBitmapDrawable);

        fragment.sendDanmakuWithImageUrl("url", server.url("/image.png"));
        d_2 fromUrl = awaitDanmaku(2);
        // With an image loaded the text keeps only the trailing spaces. A failed load keeps the
        // three leading spaces as well, like a text-only item.
        assertEquals("durl   ", fromUrl.c.toString());
        assertEquals(bound, ((Spanned) fromUrl.c).getSpans(0, 1, DanmakuImageSpan.class)[0].getDrawable().getBounds().width());

        fragment.sendDanmakuWithImageUrl("lost", LoopbackServer.closedUrl());
        d_2 failed = awaitDanmaku(3);
        assertEquals("d   lost   ", failed.c.toString());
        // A refused URL still sends the item, with a zero-width placeholder in place of the image.
        assertEquals(0, ((Spanned) failed.c).getSpans(0, 1, DanmakuImageSpan.class)[0].getDrawable().getBounds().width());
    }

    @Test
    public void switchingHidesAndShowsAndDestroyReleasesTheEngine() throws Exception {
        fragment.switchDanmaku(DanmakuFragment.STATE_OFF);
        assertEquals(View.INVISIBLE, danmakuView.getVisibility());
        // Any value other than STATE_ON leaves the view hidden.
        fragment.switchDanmaku("maybe");
        assertEquals(View.INVISIBLE, danmakuView.getVisibility());
        fragment.switchDanmaku(DanmakuFragment.STATE_ON);
        assertEquals(View.VISIBLE, danmakuView.getVisibility());

        fragment.sendDanmaku("bye");
        d_2 danmaku = danmakus().get(0);
        // Removing the fragment releases the engine, so the view is no longer prepared.
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertFalse(danmakuView.isPrepared());
        // the release goes through the fragment's proxy, which drops spanned text
        assertEquals("", danmaku.c);
        fragment.switchDanmaku(DanmakuFragment.STATE_OFF);
        // After removal, switching no longer changes the view, which stays visible.
        assertEquals(View.VISIBLE, danmakuView.getVisibility());
    }
}
