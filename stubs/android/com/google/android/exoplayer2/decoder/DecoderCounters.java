// Stand-in for ExoPlayer 2.x's old API (com.google.android.exoplayer2, as VideoPlayerActivity calls it), which
// no reachable registry serves at that API. No video is decoded or rendered: a value type the debug listener names.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
