package app.arrays;

import hu.pj.updater.R;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class Texts {

    public static final int sentMessage;

    static {
        sentMessage = R.string.message_sent;
    }
}
