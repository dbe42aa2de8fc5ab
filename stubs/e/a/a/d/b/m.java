package e.a.a.d.b;

import java.util.List;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public interface m {

    void add(d_2 danmaku);

    /**
     * A copy of the danmakus held, in the order they were added.
     */
    List<d_2> all();

    void clear();
}
