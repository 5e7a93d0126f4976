package com.evdelia.webaxn.ui;

/**
 * Holds only the nested StyleHolder type, which carries no fields.
 */
public class PageRenderer {

    /** Style state a widget receives from the page renderer through BaseWidget.setStyleHolder. */
    public static class StyleHolder {
    }
}
