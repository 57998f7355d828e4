package com.samsung.chord;

/** An engine event that belongs to a channel. */
public interface ChannelNameProvider {
    /**
     * Names the channel whose listener should get the event.
     */
    String getChannelName();
}
