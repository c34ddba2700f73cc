/*
 * Passes contact edits for phones, social networks and media on to registered
 * ContactObserverInterface listeners. Each method wraps one callback in a lambda that
 * CommandObserver invokes on a listener. Instances are shared through an ObserverListContainer and
 * can be fetched or dropped by id or by default.
 */
package ir.nordetor.biyab.Observer

import com.talrafen.commontools.Observers.ObserverListContainer
import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem
import ir.nordetor.biyab.ListItem.RegisterPlace.PhoneItem
import ir.nordetor.biyab.ListItem.RegisterPlace.SocialNetworkItem

class ContactObserver : CommandObserver<ContactObserver.ContactObserverInterface>() {
    companion object {
        private val observers = ObserverListContainer<ContactObserver> { ContactObserver() }
        fun getInstance(): ContactObserver =
            observers.getInstance()

        fun getInstance(id: String): ContactObserver {
            return observers.getInstance(id)
        }

        fun removeContactObserver(id: String) {
            observers.remove(id)
        }

        fun removeContactObserver() {
            observers.remove()
        }
    }

    /**
     * Passes the phone to onPhoneChanged, since the interface has no separate removal callback.
     */
    fun removePhone(phone: PhoneItem) {
        informObservers {
            it.onPhoneChanged(phone)
        }
    }

    /**
     * Delivers the item through onUploadMedia.
     */
    fun removeMedia(addMediaItem: MediaItem) {
        informObservers {
            it.onUploadMedia(addMediaItem)
        }
    }

    /**
     * Delivers the item through onSocialDataChanged.
     */
    fun addSocial(social: SocialNetworkItem) {
        informObservers {
            it.onSocialDataChanged(social)
        }
    }

    interface ContactObserverInterface {
        fun onPhoneChanged(phone: PhoneItem)
        fun onSocialDataChanged(social: SocialNetworkItem)
        fun onUploadMedia(addMediaItem: MediaItem)
    }
}
