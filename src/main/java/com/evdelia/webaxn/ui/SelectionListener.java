/*
 * One-method interface through which an implementer reports its action type as a string.
 */
package com.evdelia.webaxn.ui;

public interface SelectionListener {
    String getActionType();
}
