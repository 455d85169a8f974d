/*
 * A mutable holder for an analytics event's four text fields; each starts as null, and the setters
 * store whatever they are given without checks.
 */
package com.syretro.beans;

/**
 * One analytics event: the screen it happened on, and its category, action and label.
 */
public class GAEvent {
    private String screenName;
    private String category;
    private String action;
    private String label;

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
