package e.a.a.c;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import e.a.a.d.b.d_2;
import e.a.a.d.b.m;
import e.a.a.d.b.s.b_2;
import e.a.a.d.c.a_2;

/**
 * Stand-in for the danmaku engine's view (a renderer, not served by any registry): it prepares
 * from a parser and reports the callback's prepared call, keeps a clock from start(), shows and
 * hides, keeps the danmakus added and draws the shown ones, scrolling right to left, through the
 * context's cache stuffer.
 */
public class f_2 extends View {

    /** How long a danmaku crosses the view at a scroll speed factor of 1. */
    private static final long DURATION_MS = 3800;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<d_2> shown = new HashSet<>();
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private c_2.d_2 callback;
    private e.a.a.d.b.s.c_2 context;
    private m danmakus;
    private long startTime = -1;
    private boolean released;

    public f_2(Context context) {
        super(context);
    }

    public f_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the frame rate; the stand-in draws none. */
    public void b(boolean show) {
    }

    /** Drawing cache; the stand-in draws directly. */
    public void c(boolean enabled) {
    }

    public void setCallback(c_2.d_2 callback) {
        this.callback = callback;
    }

    /**
     * Prepares from the parser and the context, then reports prepared on the main thread.
     */
    public void a(a_2 parser, e.a.a.d.b.s.c_2 context) {
        this.context = context;
        this.danmakus = parser.parse();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && callback != null) {
                    callback.b();
                }
            }
        });
    }

    public void start() {
        if (!released) {
            startTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public boolean isPrepared() {
        return danmakus != null && !released;
    }

    /**
     * The clock in milliseconds since start(), 0 before it.
     */
    public long getCurrentTime() {
        return startTime < 0 ? 0 : SystemClock.uptimeMillis() - startTime;
    }

    public void a(d_2 danmaku) {
        if (isPrepared()) {
            danmakus.add(danmaku);
            invalidate();
        }
    }

    public m getDanmakus() {
        return danmakus;
    }

    /** Shows. */
    public void c() {
        setVisibility(VISIBLE);
    }

    /** Hides. */
    public void m() {
        setVisibility(INVISIBLE);
    }

    /**
     * Releases every danmaku through the cache stuffer; later calls do nothing.
     */
    public void a() {
        if (released) {
            return;
        }
        released = true;
        if (danmakus != null && context.getCacheStuffer() != null) {
            for (d_2 danmaku : danmakus.all()) {
                context.getCacheStuffer().releaseResource(danmaku);
            }
            danmakus.clear();
        }
        startTime = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isPrepared() || startTime < 0 || context.getCacheStuffer() == null) {
            return;
        }
        b_2 stuffer = context.getCacheStuffer();
        long now = getCurrentTime();
        long duration = (long) (DURATION_MS * context.getScrollSpeedFactor());
        float top = 0;
        for (d_2 danmaku : danmakus.all()) {
            long elapsed = now - danmaku.getTime();
            if (elapsed < 0 || elapsed > duration) {
                continue;
            }
            paint.setTextSize(danmaku.l * context.getScaleTextSize());
            paint.setColor(danmaku.g);
            stuffer.measure(danmaku, paint);
            float left = getWidth() - (getWidth() + danmaku.paintWidth) * elapsed / duration;
            stuffer.draw(danmaku, canvas, left, top, paint);
            top += danmaku.paintHeight;
            if (shown.add(danmaku) && callback != null) {
                callback.a(danmaku);
            }
        }
        postInvalidateOnAnimation();
    }
}
