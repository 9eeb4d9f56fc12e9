/*
 * Checks SignatureMatcher's version comparison: matches is true only when the first version is
 * strictly newer than the second and false when either is null or empty, while isAtLeast also
 * accepts equal versions, including an extra trailing zero part.
 */
package app.util;

import static app.util.SignatureMatcher.isAtLeast;
import static app.util.SignatureMatcher.matches;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignatureMatcherTest {

    @Test
    public void matchesOnlyANewerServerVersion() {
        // Parts compare as numbers, not text, so "1.10" beats "1.9", and a suffix such as "-beta"
        // does not stop "3" from outranking "2.9".
        assertTrue(matches("1.10", "1.9"));
        assertTrue(matches("2.0.1", "2.0"));
        assertTrue(matches("3-beta", "2.9"));
        assertFalse(matches("1.2", "1.2.0"));
        assertFalse(matches("1.0", "1.1"));
    }

    @Test
    public void aMissingVersionIsNoUpdate() {
        assertFalse(matches("1.0", null));
        assertFalse(matches("1.0", ""));
        assertFalse(matches(null, "1.0"));
        assertFalse(matches("", "1.0"));
    }

    @Test
    public void isAtLeastOrdersDottedNumbers() {
        assertTrue(isAtLeast("12.24", "12.15"));
        assertTrue(isAtLeast("1.2.0", "1.2"));
        assertFalse(isAtLeast("1.9", "1.10"));
    }
}
