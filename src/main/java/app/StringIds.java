package app;

import hu.pj.updater.R;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class StringIds {

    public static final int feedbackTitle, cancelText, sendText, sentToast;

    static {
        feedbackTitle = R.string.feedback_title;
        cancelText = R.string.cancel;
        sendText = R.string.send;
        sentToast = R.string.message_sent;
    }
}
