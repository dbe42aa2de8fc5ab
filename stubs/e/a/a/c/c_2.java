package e.a.a.c;

/**
 * Stand-in for the danmaku engine (a renderer, not served by any registry), under the names the
 * fragment uses: a plain replacement that keeps, times and draws the danmakus it is given.
 */
public interface c_2 {

    interface d_2 {
        /** Drawing finished. */
        void a();

        /** Prepared. */
        void b();

        /** A danmaku is shown for the first time. */
        void a(e.a.a.d.b.d_2 danmaku);

        /** The clock moved. */
        void a(e.a.a.d.b.f_2 timer);
    }
}
