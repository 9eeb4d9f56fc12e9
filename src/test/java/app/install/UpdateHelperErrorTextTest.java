/*
 * Checks how UpdateHelper.getErrorText turns a JsonException into user text by its code. Code 0
 * maps known cause types to fixed strings and formats any other cause into the default message. A
 * negative code picks an entry of internal_errors or falls back to the exception's message. A
 * positive code shows the server's message with the code appended.
 */
package app.install;

import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.net.JsonException;
import hu.pj.updater.R;
import hu.pj.updater.ServerTestBase;

public class UpdateHelperErrorTextTest extends ServerTestBase {

    private static String text(final int code, final Exception cause) {
        // Every exception carries the message "server says", so each test can tell the server's
        // text from a resource string.
        return UpdateHelper.getErrorText(RuntimeEnvironment.getApplication(), new JsonException(code, "server says", cause));
    }

    private static void assertText(final int id, final Exception cause) {
        assertEquals(RuntimeEnvironment.getApplication().getString(id), text(0, cause));
    }

    @Test
    public void codeZeroNamesTheCause() {
        assertText(R.string.error_fnfe, new FileNotFoundException());
        assertText(R.string.error_sslHandshake, new SSLHandshakeException("x"));
        assertText(R.string.error_timeout, new TimeoutException());
        final Exception other = new IllegalStateException("x");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_error_message_f, other), text(0, other));
    }

    @Test
    public void negativeCodesReadTheInternalErrorsElseTheMessage() {
        final String[] errors = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.internal_errors);
        // Code -1 maps to the array's first entry. Code -6 gets the exception's message instead,
        // as the next line expects.
        assertEquals(errors[0], text(-1, null));
        assertEquals("server says", text(-6, null));
    }

    @Test
    public void positiveCodesShowTheServersError() {
        assertEquals("server says (code: 5)", text(5, null));
    }
}
