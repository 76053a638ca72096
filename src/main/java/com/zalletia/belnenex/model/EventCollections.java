/*
 * Holds one integer mark fixed at construction; the two public static fields are shared by all
 * instances.
 */
package com.zalletia.belnenex.model;

public class EventCollections {

    public static int counter = 0;
    public static int defaultMark = 1;

    private int eventMark;

    public EventCollections(int mark) {
        this.eventMark = mark;
    }

    public int getEventMark() {
        return eventMark;
    }


}
