package i2;

import java.io.IOException;
import java.util.List;

/**
 * Every method here only forwards its arguments, in the same order, to a static method of p_2,
 * g_2, n_2 or o_2. The mask and marker arguments are passed through unchanged, so callers must
 * supply whatever those targets expect.
 */
public final class f_2 extends r_2 {
    public static List F(CharSequence text, char[] chars, boolean flag, int count, int mask, Object marker) {
        return p_2.F(text, chars, flag, count, mask, marker);
    }

    public static String I(String text, String first, String second, int mask, Object marker) {
        return p_2.I(text, first, second, mask, marker);
    }

    public static String K(String text, String target, String replacement) {
        return p_2.K(text, target, replacement);
    }

    public static String L(String text, char ch, String other, int mask, Object marker) {
        return p_2.L(text, ch, other, mask, marker);
    }

    public static String O(String text, char ch, String other, int mask, Object marker) {
        return p_2.O(text, ch, other, mask, marker);
    }

    public static String P(String text, String first, String second, int mask, Object marker) {
        return p_2.P(text, first, second, mask, marker);
    }

    public static CharSequence Q(CharSequence text) {
        return p_2.Q(text);
    }

    /**
     * Any IOException raised while writing to the appendable propagates to the caller.
     */
    public static void a(Appendable appendable, Object element, a2.l_2 transform) throws IOException {
        g_2.a(appendable, element, transform);
    }

    public static Integer b(String text) {
        return n_2.b(text);
    }

    public static Long d(String text) {
        return n_2.d(text);
    }

    public static boolean f(CharSequence text) {
        return o_2.f(text);
    }

    public static boolean i(String text, String other, boolean flag, int mask, Object marker) {
        return o_2.i(text, other, flag, mask, marker);
    }

    public static boolean k(CharSequence text, char ch, boolean flag, int mask, Object marker) {
        return p_2.k(text, ch, flag, mask, marker);
    }

    public static int x(CharSequence text, String other, int start, boolean flag, int mask, Object marker) {
        return p_2.x(text, other, start, flag, mask, marker);
    }
}
