package j2;

import java.util.concurrent.CancellationException;

/**
 * Every method forwards its arguments unchanged to the matching method of h1_2.
 */
public final class g1_2 {
    public static final void a(s1.g_2 context, CancellationException cause) {
        h1_2.a(context, cause);
    }

    public static void b(s1.g_2 context, CancellationException cause, int mask, Object marker) {
        h1_2.b(context, cause, mask, marker);
    }

    public static final void c(d1_2 job) {
        h1_2.c(job);
    }

    public static final void d(s1.g_2 context) {
        h1_2.d(context);
    }
}
