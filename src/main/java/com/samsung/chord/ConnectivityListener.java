package com.samsung.chord;

/** Told of each change of an interface's state: 0 connected, 1 disconnected. */
public interface ConnectivityListener {
    /**
     * Called from ConnectivityUtils' broadcast receiver, only when availability changes.
     */
    void notifyListener(int interfaceType, int connectivityState);
}
