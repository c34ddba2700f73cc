/*
 * Pushes a MediaItem to registered MediaDataObserver listeners. The private constructor means
 * instances come only from the companion's ObserverListContainer, either the default one or one
 * per id.
 */
package ir.nordetor.biyab.Observer

import com.talrafen.commontools.ObserverBase.StatefullObserverHandler
import com.talrafen.commontools.Observers.ObserverListContainer

import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem

class MediaObserver private constructor() : StatefullObserverHandler<MediaObserver.MediaDataObserver, MediaItem>() {
    companion object {
        private val observers = ObserverListContainer<MediaObserver> { MediaObserver() }
        /**
         * The getter runs on every access rather than reading a cached field.
         */
        val instance: MediaObserver
            get() = observers.getInstance()

        fun getInstance(id: String): MediaObserver {
            return observers.getInstance(id)
        }

        /**
         * Drops the instance kept for this id from the container.
         */
        fun removeMediaObserver(id: String) {
            observers.remove(id)
        }
    }

    override fun informObserverInternal(mediaDataObserver: MediaDataObserver, mediaItem: MediaItem?) {
        // mediaItem is forced non-null, so a null item throws.
        mediaDataObserver.setMediaItem(mediaItem!!)
    }

    interface MediaDataObserver {
        fun setMediaItem(mediaItem: MediaItem)
    }
}
