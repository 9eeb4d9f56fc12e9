package app.arrays;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class TextIds {

    public static final int titleTextId, messageTextId;

    static {
    	titleTextId = 2131296262;
    	messageTextId = 2131296429;
    }
}
