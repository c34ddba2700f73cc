package com.talrafen.commontools.ObserverBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of observers and tells each of them every piece of data it is given. The last data
 * stays readable through {@link #getData()}; observers added later are not told it.
 * <p>
 * Java on purpose: subclasses override {@link #informObserverInternal} with nullable and non-null
 * parameters alike.
 */
public abstract class StatefullObserverHandler<OBSERVER, DATA> {

    private final List<OBSERVER> observers = new ArrayList<>();

    private DATA data;

    public void addObserver(OBSERVER observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    public void removeObserver(OBSERVER observer) {
        observers.remove(observer);
    }

    /** Stores the data and hands it to every observer, in the order they were added. */
    public void informObservers(DATA data) {
        this.data = data;
        // a copy, so observers may add or remove observers while they are told
        for (OBSERVER observer : new ArrayList<>(observers))
            informObserverInternal(observer, data);
    }

    public DATA getData() {
        return data;
    }

    public int getObserversCount() {
        return observers.size();
    }

    protected abstract void informObserverInternal(OBSERVER observer, DATA data);
}
