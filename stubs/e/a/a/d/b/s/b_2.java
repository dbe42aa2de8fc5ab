package e.a.a.d.b.s;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import e.a.a.d.b.d_2;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public abstract class b_2 {

    /**
     * Told before a danmaku is drawn and when its resources are released.
     */
    public static abstract class a_2 {
        public abstract void a(d_2 danmaku, boolean fromWorkerThread);

        public abstract void a(d_2 danmaku);
    }

    private a_2 proxy;

    void setProxy(a_2 proxy) {
        this.proxy = proxy;
    }

    /**
     * Sets the danmaku's paint width and height from its text.
     */
    public void measure(d_2 danmaku, TextPaint paint) {
        if (proxy != null) {
            proxy.a(danmaku, false);
        }
        StaticLayout layout = layout(danmaku, paint);
        danmaku.paintWidth = layout.getWidth();
        danmaku.paintHeight = layout.getHeight();
    }

    public void draw(d_2 danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        drawBackground(danmaku, canvas, left, top);
        drawText(danmaku, canvas, left, top, paint);
    }

    protected void drawText(d_2 danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        canvas.save();
        canvas.translate(left, top);
        layout(danmaku, paint).draw(canvas);
        canvas.restore();
    }

    protected abstract void drawBackground(d_2 danmaku, Canvas canvas, float left, float top);

    public void releaseResource(d_2 danmaku) {
        if (proxy != null) {
            proxy.a(danmaku);
        }
    }

    private StaticLayout layout(d_2 danmaku, TextPaint paint) {
        CharSequence text = danmaku.c == null ? "" : danmaku.c;
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 1)).build();
    }
}
