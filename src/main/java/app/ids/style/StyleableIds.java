/*
 * Holds small index values and fixed integer arrays, all assigned once in the static initializer
 * when the class first loads. Because the fields are assigned there and not in their declarations,
 * none is a compile-time constant, so callers read them at run time and cannot use them as switch
 * labels.
 */
package app.ids.style;

public final class StyleableIds {

    public static final int firstIndex, secondIndex, thirdIndex, firstValue, secondValue;

    /**
     * Final fixes only the array references; the elements stay writable, so a caller that changes
     * one changes it for every other reader.
     */
    public static final int[] toolbarAttrs, spinnerAttrs, textAppearanceAttrs;
    public static final int[] viewAttrs, listAttrs, buttonAttrs, dividerAttrs;

    static {
        firstIndex = 0;
        secondIndex = 1;
        thirdIndex = 2;
        firstValue = 0;
        secondValue = 1;

        toolbarAttrs = new int[] { 16843173
            , 16843551
            , 16844359
            , 2130968624
            , 2130968798 };

        spinnerAttrs = new int[] { 2130968766
            , 2130968767
            , 2130968768
            , 2130968769
            , 2130968770
            , 2130968771
            , 2130968772 };

        textAppearanceAttrs = new int[] { 16844082
            , 16844083
            , 16844095
            , 16844143
            , 16844144
            , 2130968764
            , 2130968773
            , 2130968774
            , 2130968775
            , 2130969003 };

        viewAttrs = new int[] { 16842755, 16842960, 16842961 };

        // Repeats the first and third entries of viewAttrs, in the same order.
        listAttrs = new int[] { 16842755, 16842961 };

        buttonAttrs = new int[] { 16843165
            , 16843166
            , 16843169
            , 16843170
            , 16843171
            , 16843172
            , 16843265
            , 16843275
            , 16844048
            , 16844049
            , 16844050
            , 16844051 };

        // Its first entry is the same value as the first entry of toolbarAttrs.
        dividerAttrs = new int[] { 16843173, 16844052 };
    }
}
