package app.arrays;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class ButtonIds {

    public static final int primaryButtonId, secondaryButtonId;

    static {
        primaryButtonId = 2131230817;
        secondaryButtonId = 2131230818;
    }
}
