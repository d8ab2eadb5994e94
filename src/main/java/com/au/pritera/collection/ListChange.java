/*
 * Immutable record of one list change sent to list observers. It holds a type code plus either an
 * index, a length and an optional item list, or, for MOVE, a from and a to position.
 */
package com.au.pritera.collection;

import java.util.List;

public class ListChange<Item> {

    public static final int ADD = 0;
    public static final int REMOVE = 1;
    public static final int UPDATE = 2;
    public static final int MOVE = 3;
    public static final int RESET = 4;


    private int type;
    private int index;
    private int length;
    private List<Item> items;

    private int fromPosition;
    private int toPosition;

    /**
     * Used for ADD, REMOVE, UPDATE and RESET; fromPosition and toPosition stay 0.
     */
    public ListChange(int type, int index, int length, List<Item> items) {
        this.type = type;
        this.index = index;
        this.length = length;
        this.items = items;
    }


    /**
     * MOVE only; index and length stay 0 and items is null.
     */
    public ListChange(int fromPosition, int toPosition) {
        this.type = MOVE;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }

    public List<Item> getItems() {
        return items;
    }

    public int getFromPosition() {
        return fromPosition;
    }

    public int getToPosition() {
        return toPosition;
    }


    /**
     * Leaves out the items, so logging a change does not print element contents.
     */
    @Override
    public String toString() {

        return "{" +
                "Type:" + type +
                ",Index:" + index +
                ",Length:" + length +
                ",FromPosition:" + fromPosition +
                ",ToPosition:" + toPosition +
                "}";
    }
}
