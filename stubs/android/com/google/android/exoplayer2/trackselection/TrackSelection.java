// Stand-in for ExoPlayer 2.x's old API (com.google.android.exoplayer2, as VideoPlayerActivity calls it), which
// no reachable registry serves at that API. No video is decoded or rendered: only the factory type.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
