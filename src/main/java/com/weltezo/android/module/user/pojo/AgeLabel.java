package com.weltezo.android.module.user.pojo;

/**
 * One age bracket offered at registration: id is the value sent, name is shown; selected is the
 * list's selection state.
 */
public class AgeLabel {
    public int id;
    public String name;
    public boolean selected;

    public AgeLabel(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
