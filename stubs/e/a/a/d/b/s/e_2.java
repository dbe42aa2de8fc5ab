package e.a.a.d.b.s;

import java.util.ArrayList;
import java.util.List;

import e.a.a.d.b.d_2;
import e.a.a.d.b.m;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public class e_2 implements m {

    private final List<d_2> danmakus = new ArrayList<>();

    @Override
    public synchronized void add(d_2 danmaku) {
        danmakus.add(danmaku);
    }

    @Override
    public synchronized List<d_2> all() {
        return new ArrayList<>(danmakus);
    }

    @Override
    public synchronized void clear() {
        danmakus.clear();
    }
}
