/*
 * Exposes a no-argument warmUp method on an instantiable helper class.
 */
package com.draratro.android.download.glide;

public class GlideHelper {

    public void warmUp() {
    }
}
