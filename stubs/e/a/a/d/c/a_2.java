package e.a.a.d.c;

import e.a.a.d.b.m;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public abstract class a_2 {

    /**
     * The danmakus the engine starts with.
     */
    protected abstract m e();

    public m parse() {
        return e();
    }
}
