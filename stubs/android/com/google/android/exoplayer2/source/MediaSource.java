// Stand-in for ExoPlayer 2.x's old API (com.google.android.exoplayer2, as VideoPlayerActivity calls it), which
// no reachable registry serves at that API. No video is decoded or rendered: a media source only names its Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** The media this source plays (a stand-in member). */
    Uri getUri();
}
