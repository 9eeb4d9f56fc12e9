/*
 * Holds three int constants: buttonId, messageId and titleId.
 */
package layoutids;

public final class ViewIds {
    public static final int buttonId = 2131165304;
    public static final int messageId = 2131165305;
    public static final int titleId = 2131165306;
}
