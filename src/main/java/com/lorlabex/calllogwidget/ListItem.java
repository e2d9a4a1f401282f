package com.lorlabex.calllogwidget;

/**
 * list item for each call log item
 */
public class ListItem {

    /**
     * Public fields with no initial value, so both start as null.
     */
    public String heading;
    public String content;
}
