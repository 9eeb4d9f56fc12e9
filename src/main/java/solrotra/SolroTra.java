/*
 * Holds one int constant, spacing.
 */
package solrotra;

public final class SolroTra {
    public static final int spacing = 2131296557;
}
