/*
 * Process-wide singleton Observable; updateValue marks it changed and notifies every registered
 * observer with the data, holding its own lock.
 */
package ru.quaralix.sdklauncher3;

import java.util.Observable;

public class ObservableObject extends Observable {
    private static final ObservableObject instance_ = new ObservableObject();

    public static ObservableObject getInstance() {
        return instance_;
    }

    public void updateValue(Object data) {
        synchronized (this) {
            setChanged();
            notifyObservers(data);
        }
    }
}
