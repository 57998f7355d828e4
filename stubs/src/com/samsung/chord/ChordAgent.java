// Stand-in for the Chord SDK's native engine (ChordAgent). It is an in-process network: every agent
// started in this JVM is a node that the other started agents see, on the channels both joined
// (all nodes are on the public channel). Events go to each agent's handler with ChordManager's
// message codes: 3000 started (obj: node name), 3001 network disconnected, 3101/3102 node
// joined/left and 3200 data (obj: ChannelPayload). The interface set by setUsingInterface is
// "<name>:<address>", where "*" takes the address that interface has in this JVM.
package com.samsung.chord;

import android.os.Handler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChordAgent {
    /** The time the engine takes to bring its node up on the network after ChordStart. */
    private static final long START_TIME_MS = 100;
    /** The nodes that are up. */
    private static final List<ChordAgent> network = new ArrayList<ChordAgent>();
    private static int nodeCount = 0;

    private Handler handler = null;
    private String usingInterface = "*:*";
    private String name = null;
    private boolean running = false;
    private boolean connected = true;
    private boolean up = false;
    private final List<String> channels = new ArrayList<String>();

    private final Runnable bringUp = new Runnable() {
        public void run() {
            synchronized (network) {
                up();
            }
        }
    };

    /** Files are never sent here, so the temp directory is not used. */
    public int ChordInit(String tempDirectory) {
        return 0;
    }

    public void setHandler(Handler handler) {
        synchronized (network) {
            this.handler = handler;
        }
    }

    /** The nodes of the in-process network find each other at once. */
    public void setUdpDiscover(boolean discover) {
    }

    /** A node never falls silent here: it leaves when it stops or loses its network. */
    public void setNodeExpiry(boolean expiry) {
    }

    public void setLivenessTimeout(long timeout) {
    }

    public void setUsingInterface(String usingInterface) {
        this.usingInterface = usingInterface;
    }

    public boolean ChordStart() {
        synchronized (network) {
            if (running || handler == null) {
                return false;
            }
            running = true;
            connected = true;
            if (name == null) {
                name = "Node" + (++nodeCount);
            }
            channels.add(ChordManager.PUBLIC_CHANNEL);
            handler.postDelayed(bringUp, START_TIME_MS);
            return true;
        }
    }

    public void ChordStop() {
        synchronized (network) {
            if (up) {
                down();
            }
            running = false;
            channels.clear();
        }
    }

    public void ChordRelease() {
        ChordStop();
    }

    /** 0 connected, else disconnected: a node leaves the network while it has none. */
    public void setConnectivityState(int state) {
        synchronized (network) {
            connected = state == 0;
            if (!running) {
                return;
            }
            if (connected) {
                up();
            } else {
                post(3001, null);
                if (up) {
                    down();
                }
            }
        }
    }

    public int joinChannel(String channel, int type) {
        synchronized (network) {
            if (!running) {
                return 1;
            }
            channels.add(channel);
            if (up) {
                for (ChordAgent other : network) {
                    if (other != this && other.channels.contains(channel)) {
                        tell(other, channel, 3101);
                    }
                }
            }
            return 0;
        }
    }

    public int leaveChannelEx(String channel) {
        synchronized (network) {
            if (!channels.remove(channel)) {
                return 1;
            }
            if (up) {
                for (ChordAgent other : network) {
                    if (other != this && other.channels.contains(channel)) {
                        tell(other, channel, 3102);
                    }
                }
            }
            return 0;
        }
    }

    public boolean sendData(String channel, String toNode, String payloadType, byte[][] payload) {
        synchronized (network) {
            ChordAgent other = find(channel, toNode);
            if (other == null) {
                return false;
            }
            other.post(3200, new ChannelPayload(name, channel, payloadType, payload));
            return true;
        }
    }

    public boolean sendDataToAll(String channel, String payloadType, byte[][] payload) {
        synchronized (network) {
            if (!up || !channels.contains(channel)) {
                return false;
            }
            for (ChordAgent other : network) {
                if (other != this && other.channels.contains(channel)) {
                    other.post(3200, new ChannelPayload(name, channel, payloadType, payload));
                }
            }
            return true;
        }
    }

    /** The address of a node on the channel, or "" for a node that is not there. */
    public String getNodeIpAddress(String channel, String nodeName) {
        synchronized (network) {
            ChordAgent other = find(channel, nodeName);
            return other == null ? "" : other.address();
        }
    }

    private void up() {
        if (!running || !connected || up) {
            return;
        }
        up = true;
        post(3000, name);
        for (ChordAgent other : network) {
            for (String channel : channels) {
                if (other.channels.contains(channel)) {
                    tell(other, channel, 3101);
                }
            }
        }
        network.add(this);
    }

    private void down() {
        up = false;
        network.remove(this);
        for (ChordAgent other : network) {
            for (String channel : channels) {
                if (other.channels.contains(channel)) {
                    tell(other, channel, 3102);
                }
            }
        }
    }

    /** Tells this node and the other one of each other on the channel (3101 joined, 3102 left). */
    private void tell(ChordAgent other, String channel, int what) {
        post(what, new ChannelPayload(other.name, channel, null, null));
        other.post(what, new ChannelPayload(name, channel, null, null));
    }

    private ChordAgent find(String channel, String nodeName) {
        if (!up || !channels.contains(channel)) {
            return null;
        }
        for (ChordAgent other : network) {
            if (other != this && other.name.equals(nodeName) && other.channels.contains(channel)) {
                return other;
            }
        }
        return null;
    }

    private void post(int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    private String address() {
        int colon = usingInterface.indexOf(':');
        String address = usingInterface.substring(colon + 1);
        if (!address.equals("*")) {
            return address;
        }
        try {
            NetworkInterface ni = NetworkInterface.getByName(usingInterface.substring(0, colon));
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) {
                    return a.getHostAddress();
                }
            }
        } catch (Exception e) {
            // The interface is not in this JVM's host.
        }
        return "";
    }
}
