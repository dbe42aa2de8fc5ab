package e.a.a.d.b;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public class f_2 {

    /** The engine's clock, in milliseconds. */
    public long currentTime;
}
