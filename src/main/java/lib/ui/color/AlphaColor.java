package lib.ui.color;

public final class AlphaColor {

    /**
     * The color with its alpha byte replaced, e.g. 0xFF112233 with alpha 0x44 gives 0x44112233.
     */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
