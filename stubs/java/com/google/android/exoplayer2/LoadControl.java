// Stand-in for ExoPlayer 2.9/2.10 (the API generation the app is written against is not served by any registry).
package com.google.android.exoplayer2;

public interface LoadControl {
}
