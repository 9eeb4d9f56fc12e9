package j2;

/**
 * Each method forwards its arguments unchanged: c goes to g_2.a and the rest to h_2. The mask and
 * marker values are passed through as given.
 */
public final class f_2 {
    public static final d1_2 a(c0_2 scope, s1.g_2 context, e0_2 start,
            a2.p_2<? super c0_2, ? super s1.d_2<? super q1.t_2>, ? extends Object> block) {
        return h_2.a(scope, context, start, block);
    }

    public static d1_2 b(c0_2 scope, s1.g_2 context, e0_2 start, a2.p_2 block, int mask, Object marker) {
        return h_2.b(scope, context, start, block, mask, marker);
    }

    public static final <T> T c(s1.g_2 context, a2.p_2<? super c0_2, ? super s1.d_2<? super T>, ? extends Object> block) {
        return g_2.a(context, block);
    }

    public static final <T> Object d(s1.g_2 context, a2.p_2<? super c0_2, ? super s1.d_2<? super T>, ? extends Object> block,
            s1.d_2<? super T> continuation) {
        return h_2.c(context, block, continuation);
    }
}
