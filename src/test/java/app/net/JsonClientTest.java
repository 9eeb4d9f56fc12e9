/*
 * Checks that JsonClient.createToken, when called from four threads at once, returns for a
 * function the same token that a single call returns.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class JsonClientTest {

    @Test // calls on several threads at once each get the token of their function
    public void concurrentCallsGetTheSameToken() throws Exception {
        // The token taken before the threads start; any token equal to it is removed from the set
        // afterwards.
        final String before = JsonClient.createToken("php/get_messages");
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        final Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int n = 0; n < 2000; n++) {
                    try {
                        tokens.add(JsonClient.createToken("php/get_messages"));
                    } catch (final JsonException e) {
                        // A failure goes into the set as text, so it shows up in the final
                        // assertion rather than being lost.
                        tokens.add(e.toString());
                    }
                }
            });
            threads[i].start();
        }
        for (final Thread thread : threads) {
            thread.join();
        }
        tokens.remove(before);
        tokens.remove(JsonClient.createToken("php/get_messages")); // a new 10-minute slot may have begun
        // Only the two expected tokens may appear, so the set must be empty once both are removed.
        assertEquals(Collections.emptySet(), tokens);
    }
}
