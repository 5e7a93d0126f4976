package com.evdelia.webaxn.ui;

public class WidgetView {

    /** Turns a stored 0xRRGGBB colour into an opaque ARGB colour. */
    public static int toColor(int color) {
        // Any alpha bits in the input are forced to 0xFF. Example: 0x336699 becomes 0xFF336699.
        return 0xFF000000 | color;
    }
}
