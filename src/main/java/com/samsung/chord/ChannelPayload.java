package com.samsung.chord;

/**
 * The object of a channel event (node joined or left, data): the node it comes from, the channel,
 * and for data the payload type and its chunks.
 */
public class ChannelPayload implements ChannelNameProvider {
    public final String nodeName;
    public final String channel;
    public final String type;
    /**
     * Holds one array per chunk, kept as given and not copied. ChordChannelImpl reads type and
     * payload only for data events (3200).
     */
    public final byte[][] payload;

    public ChannelPayload(String nodeName, String channel, String type, byte[][] payload) {
        this.nodeName = nodeName;
        this.channel = channel;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public String getChannelName() {
        return channel;
    }
}
