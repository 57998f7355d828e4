package com.samsung.chord;

import java.util.List;

/**
 * A channel joined through ChordManager.joinChannel(): its members and the data sent to them.
 */
public interface IChordChannel {
    boolean isName(String channelName);

    /**
     * ChordChannelImpl returns a copy, so later joins and leaves don't change it.
     */
    List<String> getJoinedNodeList();

    String getName();

    String getNodeIpAddress(String nodeName);

    boolean sendData(String toNode, String payloadType, byte[][] payload);

    boolean sendDataToAll(String payloadType, byte[][] payload);
}
