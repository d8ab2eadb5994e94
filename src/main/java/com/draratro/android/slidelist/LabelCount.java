/*
 * A mutable pair holding a text label and its integer count.
 */
package com.draratro.android.slidelist;

public class LabelCount {
    public String label;
    public int count;

    public LabelCount(String label, int count) {
        this.label = label;
        this.count = count;
    }
}
