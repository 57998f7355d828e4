package com.samsung.chord;

/**
 * Gets the events of a joined channel: nodes that join or leave it and the data they send.
 */
public interface IChordChannelListener {
    void onNodeJoined(String fromNode, String fromChannel);

    void onNodeLeft(String fromNode, String fromChannel);

    /**
     * Type and chunks arrive as ChannelPayload carries them, and fromChannel is this channel's
     * name.
     */
    void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload);
}
