/*
 * Lazily creates one object per string id with creator and caches it, so repeated lookups with the
 * same id return the same object; the no-argument overloads use the id "default".
 */
package com.talrafen.commontools.Observers

class ObserverListContainer<OBSERVER_TYPE>(var creator: () -> OBSERVER_TYPE) {
    private val observers = HashMap<String, OBSERVER_TYPE>();

    fun getInstance(): OBSERVER_TYPE {
        return getInstance("default");
    }

    fun getInstance(id: String): OBSERVER_TYPE {


        var obs: OBSERVER_TYPE? = observers[id]
        if (obs == null) {
            obs = creator.invoke()
            observers[id] = obs
        }

        return obs!!
    }

    /**
     * After removal, the next getInstance with this id calls creator again.
     */
    fun remove(id: String) {
        observers.remove(id)
    }

    fun remove() = remove("default")
}
