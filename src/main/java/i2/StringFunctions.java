/*
 * Gives Java callers static, plain-call access to kotlin.text string functions, including the
 * default-filling variants.
 */
package i2;

import java.io.IOException;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Every method here forwards its arguments, in the same order, to the public kotlin.text string
 * function it stands for. Where a mask is passed, a set bit means the caller left that parameter
 * to its default, so the default value is filled in before the call; the marker is unused.
 */
public final class StringFunctions {
    public static List split(CharSequence text, char[] chars, boolean flag, int count, int mask, Object marker) {
        // Bit 2 forces ignoreCase to false and bit 4 forces limit 0, which means no limit. For
        // example, mask 6 splits with both defaults, whatever flag and count hold.
        return StringsKt.split(text, chars, (mask & 2) == 0 && flag, (mask & 4) != 0 ? 0 : count);
    }

    public static String substringAfter(String text, String first, String second, int mask, Object marker) {
        // With bit 2 set, the missing-delimiter result defaults to the whole text, so
        // substringAfter("abc", "x", s, 2, null) returns "abc".
        return StringsKt.substringAfter(text, first, (mask & 2) != 0 ? text : second);
    }

    public static String replace(String text, String target, String replacement) {
        // ignoreCase is fixed to false, so matching is case-sensitive.
        return StringsKt.replace(text, target, replacement, false);
    }

    public static String substringAfterLast(String text, char ch, String other, int mask, Object marker) {
        // Same default rule as substringAfter, but it keeps the part after the last occurrence of
        // ch.
        return StringsKt.substringAfterLast(text, ch, (mask & 2) != 0 ? text : other);
    }

    public static String substringBefore(String text, char ch, String other, int mask, Object marker) {
        return StringsKt.substringBefore(text, ch, (mask & 2) != 0 ? text : other);
    }

    public static String substringBeforeLast(String text, String first, String second, int mask, Object marker) {
        return StringsKt.substringBeforeLast(text, first, (mask & 2) != 0 ? text : second);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static void appendElement(Appendable appendable, Object element, kotlin.jvm.functions.Function1 transform) throws IOException {
        StringsKt.appendElement(appendable, element, transform);
    }

    /**
     * Returns null instead of throwing when the text is not a valid Int, e.g. "12a" or a value
     * beyond the Int range.
     */
    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean startsWith(String text, String other, boolean flag, int mask, Object marker) {
        // Bit 2 set means ignoreCase defaults to false, so a true flag is then ignored.
        return StringsKt.startsWith(text, other, (mask & 2) == 0 && flag);
    }

    public static boolean contains(CharSequence text, char ch, boolean flag, int mask, Object marker) {
        return StringsKt.contains(text, ch, (mask & 2) == 0 && flag);
    }

    public static int indexOf(CharSequence text, String other, int start, boolean flag, int mask, Object marker) {
        // Bit 2 resets the start index to 0 and bit 4 resets ignoreCase to false. For example,
        // mask 2 with start 5 searches from index 0.
        return StringsKt.indexOf(text, other, (mask & 2) != 0 ? 0 : start, (mask & 4) == 0 && flag);
    }
}
