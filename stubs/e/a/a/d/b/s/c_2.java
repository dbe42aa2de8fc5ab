package e.a.a.d.b.s;

import java.util.HashMap;

import e.a.a.d.b.d_2;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public class c_2 {

    public static class Factory {
        public d_2 a(int type) {
            return new d_2(type);
        }
    }

    public final Factory C = new Factory();
    private b_2 cacheStuffer;
    private float scrollSpeedFactor = 1f;
    private float scaleTextSize = 1f;

    public static c_2 o() {
        return new c_2();
    }

    /** Danmaku style; the stand-in draws plain text only. */
    public c_2 a(int style, float[] values) {
        return this;
    }

    /** Duplicate merging; the stand-in keeps every danmaku. */
    public c_2 d(boolean enabled) {
        return this;
    }

    public c_2 c(float scrollSpeedFactor) {
        this.scrollSpeedFactor = scrollSpeedFactor;
        return this;
    }

    public c_2 b(float scaleTextSize) {
        this.scaleTextSize = scaleTextSize;
        return this;
    }

    public c_2 a(b_2 cacheStuffer, b_2.a_2 proxy) {
        this.cacheStuffer = cacheStuffer;
        cacheStuffer.setProxy(proxy);
        return this;
    }

    /** Maximum lines per danmaku type; the stand-in draws on as many lines as it needs. */
    public c_2 b(HashMap<Integer, Integer> maxLines) {
        return this;
    }

    /** Overlapping per danmaku type; the stand-in stacks danmakus on separate lines. */
    public c_2 a(HashMap<Integer, Boolean> overlapping) {
        return this;
    }

    public b_2 getCacheStuffer() {
        return cacheStuffer;
    }

    public float getScrollSpeedFactor() {
        return scrollSpeedFactor;
    }

    public float getScaleTextSize() {
        return scaleTextSize;
    }
}
