package com.samsung.chord;

/**
 * The callback of ChordManager.start(): the start, the loss of the network and the errors that
 * stop it.
 */
public interface IChordManagerListener {
    /**
     * @param name the name of this node
     * @param reason 0 for a start, 1 for a restart after the network came back
     */
    void onStarted(String name, int reason);

    /**
     * The node waits for the network. When the network returns, onStarted follows with reason 1.
     */
    void onNetworkDisconnected();

    void onError(int error);
}
