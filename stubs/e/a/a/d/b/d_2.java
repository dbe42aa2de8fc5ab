package e.a.a.d.b;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public class d_2 {

    /** Text. */
    public CharSequence c;
    /** Padding. */
    public int n;
    /** Priority. */
    public byte o;
    /** Text size. */
    public float l;
    /** Text colour. */
    public int g;

    public final int type;
    public float paintWidth;
    public float paintHeight;
    private long time;

    public d_2(int type) {
        this.type = type;
    }

    /**
     * Sets the time, on the engine's clock, at which the danmaku shows.
     */
    public void c(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
