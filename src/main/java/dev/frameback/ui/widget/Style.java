/*
 * Shared ARGB colours and layout sizes for the row widgets. Every colour but DANGER is non-final,
 * so reassigning one changes what rows draw from their next render on.
 */
package dev.frameback.ui.widget;

/** The few values every control agrees on. */
public final class Style {

    public static int TEXT = 0xFFFFFFFF;
    public static int MUTED = 0xFF98989F;
    public static int FAINT = 0xFF6E6E73;
    public static int ACCENT = 0xFFFF5468;
    public static final int DANGER = 0xFFFF453A;
    public static int CARD = 0x1FFFFFFF;
    public static int HAIRLINE = 0x1AFFFFFF;
    public static int CONTROL = 0x2EFFFFFF;
    public static int CONTROL_HOVER = 0x45FFFFFF;
    public static int TRACK = 0x40FFFFFF;

    /**
     * PAD is the left text inset, ROW_H the label band height and DESC_H the step per description
     * line.
     */
    public static final float PAD = 10;
    public static final float ROW_H = 24;
    public static final float DESC_H = 11;

    private Style() {}
}
