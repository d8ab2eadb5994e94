/*
 * Carries the name of a web resource pack that was just installed.
 */
package com.draratro.android.res;

/**
 * 资源更新
 *
 */
public class ResUpdateEvent {
    public String name;

    public ResUpdateEvent(String name) {
        this.name = name;
    }
}
