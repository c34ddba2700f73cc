// Stand-in for ExoPlayer 2.x's old API (com.google.android.exoplayer2, as VideoPlayerActivity calls it), which
// no reachable registry serves at that API. No video is decoded or rendered: a marker object.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector() {
    }

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
