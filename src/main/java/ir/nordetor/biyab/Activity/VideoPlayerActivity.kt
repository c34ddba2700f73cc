/*
 * Plays one video in a full-screen ExoPlayer view and lets the user delete that video. onCreate
 * reads the "check" extra to choose a path: "0" streams the "url" extra over HTTP through
 * playVideo, and any other value plays the local file in DataHolder.uploadMedia through
 * initializePlayer. Both paths store their player in simpleExoPlayer, which the lifecycle methods
 * and releasePlayer then use. A remote delete goes through EditPlace and ends in getResponse. A
 * local delete finishes at once, after notifying the "deleteImage" and "deleteFile" observers.
 */
package ir.nordetor.biyab.Activity

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.video.VideoRendererEventListener

import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Observer.MediaObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace

/**
 * EditPlace.Edit supplies the getResponse callback for server replies, and
 * MediaObserver.MediaDataObserver lets the activity register on the "deleteImage" channel.
 */
class VideoPlayerActivity : AppCompatActivity(), EditPlace.Edit, MediaObserver.MediaDataObserver {
    /**
     * Created in onCreate if absent, with this activity added as its observer so that delete
     * results reach getResponse.
     */
    private var editPlace: EditPlace? = null
    private var exoPlayerView: SimpleExoPlayerView? = null
    /**
     * Null until one of the two playback paths runs; pause, stop and release all dereference it
     * with !!.
     */
    private var simpleExoPlayer: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)
        // Registered here and removed in onDestroy, so the registration lasts exactly as long as
        // the activity.
        MediaObserver.getInstance("deleteImage").addObserver(this)
        if (this.editPlace == null) {
            this.editPlace = EditPlace()
        }
        this.editPlace!!.addObserver(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.black)
            window.navigationBarColor = resources.getColor(R.color.black)
        }
        this.exoPlayerView = findViewById<SimpleExoPlayerView>(R.id.videoView)
        // Only the exact value "0" hides the delete button; a missing extra or any other value
        // leaves it visible.
        if (intent.getStringExtra("state") == "0") {
            findViewById<RelativeLayout>(R.id.rlDelete).visibility = View.GONE
        }
        // A missing "check" extra compares unequal to "0", so it falls through to the local-file
        // path.
        if (intent.getStringExtra("check") == "0") {
            // The link is saved into the shared DataHolder before playback starts, so other
            // screens reading uploadMedia see the streamed address.
            DataHolder.uploadMedia.link = intent.getStringExtra("url")
            playVideo(intent.getStringExtra("url"))
        } else {
            val uri = Uri.fromFile(DataHolder.uploadMedia.file)
            initializePlayer(uri)
        }
        // The same button is wired for both paths; the branch below repeats the "check" test to
        // decide what deleting means.
        findViewById<RelativeLayout>(R.id.rlDelete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (this@VideoPlayerActivity.intent.getStringExtra("check") == "0") {
                    // The remote delete only sends a request and returns. The player keeps running
                    // and the activity stays open until getResponse receives "ok".
                    this@VideoPlayerActivity.editPlace!!.deleteImagePlace(DataHolder.editPlaceModel.pelak, DataHolder.uploadMedia.id)
                    return
                }
                // The local delete releases the player before broadcasting, then sends the same
                // "deleteFile" value of 1 that getResponse sends.
                this@VideoPlayerActivity.releasePlayer()
                MediaObserver.getInstance("deleteImage").informObservers(DataHolder.mediaItem)
                IntObserver.getInstance("deleteFile").informObservers(1)
                this@VideoPlayerActivity.finish()
            }
        })
    }

    fun initializePlayer(uri: Uri) {
        // Builds a player only when none exists, so any later call while the field is set does
        // nothing.
        if (this.simpleExoPlayer == null) {
            val player = ExoPlayerFactory.newSimpleInstance(this, DefaultRenderersFactory(this), DefaultTrackSelector(), DefaultLoadControl())
            this.simpleExoPlayer = player
            this.exoPlayerView?.setPlayer(player)
            val source = buildMediaSource(uri)
            // The two flags are resetPosition = true and resetState = false, so playback starts
            // from the beginning of the source.
            this.simpleExoPlayer?.prepare(source, true, false)
            this.simpleExoPlayer!!.playWhenReady = true
            this.simpleExoPlayer!!.setVideoDebugListener(object : VideoRendererEventListener {
                override fun onVideoEnabled(counters: DecoderCounters) {
                    Log.e("dana", "onVideoEnabled")
                    // The spinner is hidden once the video renderer is enabled, which happens when
                    // playback of the video track begins.
                    this@VideoPlayerActivity.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                }

                override fun onVideoDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
                    Log.e("dana", "onVideoDecoderIni")
                }

                override fun onVideoInputFormatChanged(format: Format) {
                    Log.e("dana", "onVideoInputFor")
                }

                override fun onDroppedFrames(count: Int, elapsedMs: Long) {
                    Log.e("dana", "onDroppedFrames")
                }

                override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                    Log.e("dana", "onVideoSizeChanged")
                }

                override fun onVideoDisabled(counters: DecoderCounters) {
                    Log.e("dana", "onVideoDisabled")
                    // This call reaches initializePlayer while simpleExoPlayer is still set, so
                    // the null check makes it return without building anything.
                    this@VideoPlayerActivity.initializePlayer(uri)
                }
            })
        }
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        return ExtractorMediaSource(uri, DefaultDataSourceFactory(this, "ua"), DefaultExtractorsFactory(), null, null)
    }

    /**
     * Unlike initializePlayer, this has no null check. Every call creates a new player and
     * overwrites the field.
     */
    private fun playVideo(vidAddress: String) {
        try {
            val bandwidthMeter = DefaultBandwidthMeter()
            // The adaptive track selector uses the bandwidth meter's estimate to choose among
            // video tracks.
            this.simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector(AdaptiveTrackSelection.Factory(bandwidthMeter)))
            val videoURI = Uri.parse(vidAddress)
            // The string passed here is the user agent sent with each HTTP request.
            val dataSourceFactory = DefaultHttpDataSourceFactory("exoplayer_video")
            val extractorsFactory = DefaultExtractorsFactory()
            val mediaSource = ExtractorMediaSource(videoURI, dataSourceFactory, extractorsFactory, null, null)
            this.exoPlayerView!!.player = this.simpleExoPlayer
            this.simpleExoPlayer!!.prepare(mediaSource)
            // The playback controls are turned on explicitly only on this streaming path.
            this.exoPlayerView!!.useController = true
            this.simpleExoPlayer!!.playWhenReady = true
            this.simpleExoPlayer!!.setVideoDebugListener(object : VideoRendererEventListener {
                override fun onVideoEnabled(counters: DecoderCounters) {
                    Log.e("dana", "onVideoEnabled")
                    this@VideoPlayerActivity.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                }

                override fun onVideoDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
                    Log.e("dana", "onVideoDecoderIni")
                }

                override fun onVideoInputFormatChanged(format: Format) {
                    Log.e("dana", "onVideoInputFor")
                }

                override fun onDroppedFrames(count: Int, elapsedMs: Long) {
                    Log.e("dana", "onDroppedFrames")
                }

                override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                    Log.e("dana", "onVideoSizeChanged")
                }

                override fun onVideoDisabled(counters: DecoderCounters) {
                    Log.e("dana", "onVideoDisabled")
                    // Because playVideo always builds a player, a disabled renderer here leads to
                    // a fresh player for the same address, which replaces the field.
                    this@VideoPlayerActivity.playVideo(vidAddress)
                }
            })
        } catch (e: Exception) {
            Log.e("MainAcvtivity", " exoplayer error " + e.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaObserver.getInstance("deleteImage").removeObserver(this)
        // Also when the activity goes without back or delete, e.g. on rotation.
        releasePlayer()
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes the activity; the player is then released, and the fade
        // animations replace the default exit transition.
        super.onBackPressed()
        releasePlayer()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * This needs a player to already exist. It runs on back press, on both delete paths and in
     * onDestroy. The debug listener goes first, so the renderer's disable does not build a new
     * player.
     */
    private fun releasePlayer() {
        this.simpleExoPlayer!!.setVideoDebugListener(null)
        this.simpleExoPlayer!!.playWhenReady = false
        // Playback is paused and stopped before release, so the view shows no further frames.
        this.simpleExoPlayer!!.stop()
        this.simpleExoPlayer!!.release()
    }

    /**
     * Pausing only stops playback. The player keeps its resources until releasePlayer runs, at
     * the latest in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        this.simpleExoPlayer!!.playWhenReady = false
    }

    override fun onStop() {
        super.onStop()
        // This repeats the onPause step, so playback also stays paused while the activity is
        // hidden.
        this.simpleExoPlayer!!.playWhenReady = false
    }

    override fun getResponse(response: String) {
        // Any response other than exactly "ok" is ignored, which leaves the activity open with the
        // player running.
        if (response == "ok") {
            releasePlayer()
            IntObserver.getInstance("deleteFile").informObservers(1)
            finish()
        }
    }

    override fun setMediaItem(mediaItem: MediaItem) {
    }
}
