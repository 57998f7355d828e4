/*
 * Holds one channel's name, listener, state and member list, turns engine events into listener
 * calls, and passes sends and address lookups to ChordAgent with this channel's name added.
 * handleEvent updates the member list before each listener call, so a listener that reads
 * getJoinedNodeList during onNodeJoined or onNodeLeft already sees the node added or removed. The
 * state field is only stored and read here.
 */
package com.samsung.chord;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of ChordManager. States: 0 joined, 1 joined but waiting for the network, 2 left.
 * The engine's channel events (3101 node joined, 3102 node left, 3200 data) reach the listener
 * through handleEvent.
 */
class ChordChannelImpl implements IChordChannel {
    private ChordAgent agent = null;
    private String name = null;
    private IChordChannelListener listener = null;
    private int state = 0;
    /**
     * Starts as a list of its own; once setNodeList replaces it, handleEvent changes the list
     * given there in place.
     */
    private List<String> nodeList = new ArrayList<String>();

    ChordChannelImpl(ChordAgent agent, String name, IChordChannelListener listener) {
        this.agent = agent;
        this.name = name;
        this.listener = listener;
    }

    void setState(int state) {
        this.state = state;
    }

    int getState() {
        return state;
    }

    void setListener(IChordChannelListener listener) {
        this.listener = listener;
    }

    /** The public channel shares the member list that ChordManager keeps. */
    void setNodeList(List<String> nodeList) {
        this.nodeList = nodeList;
    }

    void handleEvent(int what, Object obj) {
        switch (what) {
            case 3101: {
                String nodeName = ((ChannelPayload) obj).nodeName;
                // A repeated join for the same node keeps a single entry, but the listener is
                // still told each time.
                if (!nodeList.contains(nodeName)) {
                    nodeList.add(nodeName);
                }
                listener.onNodeJoined(nodeName, name);
                }
                break;
            case 3102: {
                String nodeName = ((ChannelPayload) obj).nodeName;
                // remove(Object) drops the first match and does nothing when the node is not in
                // the list.
                nodeList.remove(nodeName);
                listener.onNodeLeft(nodeName, name);
                }
                break;
            case 3200: {
                ChannelPayload data = (ChannelPayload) obj;
                listener.onDataReceived(data.nodeName, name, data.type, data.payload);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isName(String channelName) {
        return name.equals(channelName);
    }

    @Override
    public List<String> getJoinedNodeList() {
        // Returns a copy, so callers can't change the member list and don't see later joins or
        // leaves.
        return new ArrayList<String>(nodeList);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNodeIpAddress(String nodeName) {
        return agent.getNodeIpAddress(name, nodeName);
    }

    @Override
    public boolean sendData(String toNode, String payloadType, byte[][] payload) {
        return agent.sendData(name, toNode, payloadType, payload);
    }

    @Override
    public boolean sendDataToAll(String payloadType, byte[][] payload) {
        return agent.sendDataToAll(name, payloadType, payload);
    }
}
