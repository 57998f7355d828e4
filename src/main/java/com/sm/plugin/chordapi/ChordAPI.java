/*
 * Bridges a bound Android Chord service to Unity. The constructor creates the byte queue and its
 * lock, then starts and binds the service. Once connected, the service is initialized with a
 * listener that forwards each event to the Unity object as a semicolon-separated string. Received
 * payloads are queued, Unity is notified, and Unity then pulls them with GetLastBytes. Methods
 * that dereference m_chordService directly need onServiceConnected to have run; getServiceName and
 * getIp return "*" before that.
 */
package com.sm.plugin.chordapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ChordAPI 
{
	/**
	 * This is a flag-based lock around the received-bytes queue, shared by the data callback and
	 * GetLastBytes. Lock rechecks the flag every 1 ms, while LockWithoutSleep spins without
	 * pausing; both are synchronized, so only one thread at a time can take a free flag.
	 */
	class ChordLocker
	{
		/**
		 * Volatile so a flag cleared by Unlock on one thread is seen by a thread spinning in Lock
		 * or LockWithoutSleep.
		 */
		private volatile Boolean m_isLocked = false;
		public void Unlock()
		{
			// Not synchronized, so it can clear the flag while another thread holds the monitor
			// inside a waiting Lock; if it needed the monitor, that waiter would block it.
			m_isLocked = false;
		}
		public synchronized void Lock()
		{
			while(m_isLocked)
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					// The interrupt is printed and waiting resumes, so Lock returns only once the
					// flag is free; catching the exception clears the thread's interrupted status.
					continue;
				}
			}
			
			// Set while still holding the monitor, so no other Lock or LockWithoutSleep caller can
			// slip in between the check and the set.
			m_isLocked = true;
		}
		
		public synchronized void LockWithoutSleep()
		{
			// Busy-waits with no pause; GetLastBytes uses this path.
			while(m_isLocked)
			{

			}
			
			m_isLocked = true;
		}
		
		public Boolean IsLocked()
		{
			return m_isLocked;
		}
	   
	}
	
	/**
	 * Declaration order matters: getAvailableInterfaces maps integers by ordinal, 0 to WiFi, 1 to
	 * WiFiP2P and 2 to WiFiAP.
	 */
	public enum InterfaceType
	{
		WiFi,
		WiFiP2P,
		WiFiAP;
	}
	
	// Logging is disabled.
	private void UnityLog(String message)
	{
	}
	
	/**
	 * Null until onServiceConnected assigns it, and set back to null by onServiceDisconnected.
	 */
	private ChordApiDemoService m_chordService = null;
	private ServiceConnection m_connection = null;
	/**
	 * Target GameObject for every UnitySendMessage call; each call uses the method
	 * "ReceiveJavaMessage".
	 */
	private String m_unityObject = "ChordManager";
	
	/**
	 * FIFO of received payloads; LinkedList is not thread-safe, so every add and poll is wrapped
	 * in m_lock.
	 */
	private Queue<byte[]> m_receivedBytes = null;
	private ChordLocker m_lock = null;
	
	
	
	public ChordAPI()
	{
	  // Lock and queue are created before the service is bound, so they exist before
	  // onDataReceived can first run.
	  m_lock = new ChordLocker();
	  m_receivedBytes = new LinkedList<byte[]>();

	  UnityLog("Start service");
	  m_connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				UnityLog("onServiceConnected()");
				// Assumes the binder is the service's local ChordServiceBinder, which only works
				// when the service runs in this process.
				m_chordService = ((ChordApiDemoService.ChordServiceBinder) service).getService();
				
				try
				{
					
					m_chordService.initialize(new ChordApiDemoService.IChordServiceListener()
					{
						public void onReceiveMessage(String node, String channel, String message)
						{		
							UnityLog("onReceiveMessage nide" + node + " channel: " + channel + " message: " + message);  
						}
						
						public void onNodeEvent(String node, String channel, boolean bJoined)
						{
							if (bJoined)
							{
							   UnityLog("onNodeJoined() fromNode: " + node + "fromChannel: " + channel);
							   // The message for node "A" on channel "c" is "onNodeJoined;A;c;",
							   // with a trailing separator.
							   UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onNodeJoined" + ";" + node + ";" +  channel + ";");
							}
							else
							{
							  UnityLog("onNodeLeft() fromNode: " + node + "fromChannel: " + channel);
							  UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onNodeLeft" + ";" + node + ";" + channel + ";");
							}
							UnityLog("onNodeEvent()");
						}
						
						public void onUpdateNodeInfo(String rname, String rip)
						{
							UnityLog("onUpdateNodeInfo() nide name: " + rname + " ip: " + rip);
						}
						
						public void onDataReceived(String fromNode, String fromChanel, String payloadType, byte[][] payload)
						{
							m_lock.Lock();
							// Only the first chunk is kept; any further chunks are dropped, and an
							// empty chunk array throws ArrayIndexOutOfBoundsException here.
							m_receivedBytes.add(payload[0]);
							m_lock.Unlock();
							// Sent after the payload is queued and the lock released, so a
							// GetLastBytes call made in response finds the data; the message
							// itself carries no bytes.
							UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onDataReceived" + ";" + fromNode + ";" + fromChanel + ";" + payloadType + ";");
						}
						
						public void onConnected(int interfaceType)
						{
							UnityLog("onConnected() interfaceType" + interfaceType);
							UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onConnected" + ";" + interfaceType + ";");
						}
						
						public void onDisconnected(int interfaceType)
						{
							UnityLog("onDisconnected() interfaceType: " + interfaceType);
							UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onDisconnected" + ";" + interfaceType + ";");
						}
						
						public void onNetworkDisconnected()
						{
							UnityLog("onNetworkDisconnected()");
							// Unlike the other events, this message has no fields and no trailing
							// semicolon.
							UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onNetworkDisconnected");
						}

						public void onStarted(String nodeName, int reason)
						{
							UnityLog("onStarted() nodeName: " + nodeName + " reason: " + reason);
							UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onStarted" + ";" + nodeName + ";" + reason + ";");
						}
						
						public void onError(int errorNambet)
						{
							UnityLog("onError() errorNambet: " + errorNambet);
							UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onError" + ";" + errorNambet + ";");
						}
					});
						
				}
				catch(Exception e)
				{
					UnityLog("Exception message: " + e.getMessage());
					e.printStackTrace();
				}
								
				// Sent even when initialize threw, because the catch above does not return.
				UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onServiceConnected");
			}
		
			public void onServiceDisconnected(ComponentName className)
			{
				UnityLog("onServiceDisconnected()");
				UnityPlayer.UnitySendMessage(m_unityObject, "ReceiveJavaMessage", "onServiceDisconnected");
				// After this, getServiceName and getIp fall back to "*", while the other service
				// methods throw NullPointerException.
				m_chordService = null;
			}
		};
		
		// Starting before binding keeps the service running once unbound, until stopService.
		startService();
		bindChordService();
	}
	
	public byte[] GetLastBytes()
	{
		m_lock.LockWithoutSleep();
		// Returns the oldest queued payload and removes it, or null when the queue is empty.
		byte[] payload = m_receivedBytes.poll();
		m_lock.Unlock();
		return payload;
	}
	
	public void startService()
	{
		UnityLog("startService");
		Intent intent = new Intent(UnityPlayer.currentActivity, ChordApiDemoService.class);
		UnityPlayer.currentActivity.startService(intent);
	}
	
	public void bindChordService()
	{
		UnityLog("bindChordService()");
		
		// Skips binding when a connection already delivered the service.
		if (m_chordService == null)
		{
			Intent intent = new Intent(UnityPlayer.currentActivity, ChordApiDemoService.class);
			UnityPlayer.currentActivity.bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public void stopService()
	{
		UnityLog("stopService()");
		Intent intent = new Intent("com.sm.plugin.chordapi.ChordApiDemoService.SERVICE_STOP");
		// Restricts the action-based intent to this app's own package.
		intent.setPackage(UnityPlayer.currentActivity.getPackageName());
		UnityPlayer.currentActivity.stopService(intent);
		
	}
	
	public int startChord(int interfaceType)
	{
		// Returns whatever the service returns.
		return m_chordService.startChord(interfaceType);
	}
	
	public void stopChord()
	{
		m_chordService.stopChord();
	}
	
	public void setNodeKeepAliveTimeout(long timeoutTime)
	{
		UnityLog("SetNodeKeepAliveTimeout() timeOutTime: " + timeoutTime);
		m_chordService.setNodeKeepAliveTimeout(timeoutTime);
	}
	
	public String getServiceName()
	{
		UnityLog("getServiceName()");

		String name = "*";
		if (m_chordService != null)
		{
		  UnityLog("name: " + m_chordService.GetName());
		  name = m_chordService.GetName();
		}
		return name;
	}
	
	public String getIp()
	{
		String ip = "*";
		if (m_chordService != null)
			ip = m_chordService.GetIp();
		
		return ip;
	}
	
	public String getAvailableInterfaces()
	{
		UnityLog("GetInterfaces");
		
		List<Integer> availableInterfaces = m_chordService.getAvailableInterfaceTypes();	
		
		String interfaceNames = "";
		for(int i = 0; i < availableInterfaces.size(); i++)
		{
			int enumeration = availableInterfaces.get(i);
			// For a service list of [0, 2] the result is "WiFi;WiFiAP;"; a value outside 0 to 2
			// throws ArrayIndexOutOfBoundsException.
			InterfaceType it = InterfaceType.values()[enumeration];
			interfaceNames = interfaceNames + it.toString() + ";";
		}
		
		return interfaceNames;
	}
	
	public String getJoinedNodeListAtString()
	{
		List<String> nodeList = m_chordService.GetChannel().getJoinedNodeList();
		
		UnityLog("joind node list: ");
		for (String node : nodeList)
		{
		   UnityLog(node);	
		}
		
		String joindedNodes = "";
		
		// An empty node list yields ""; otherwise each name is followed by ";", e.g. "a;b;".
		if (nodeList.size() > 0)
		{
			for (String node : nodeList)
			{
				joindedNodes = joindedNodes + node + ";" ;
			}
		}  
		
		return joindedNodes;
	}
	
	public String getName()
	{
		String rname = m_chordService.GetChannel().getName();
		UnityLog("getName() rname: " + rname);
		return rname;
	}
	
	public String getNodeIpAddress(String nodeName)
	{
		String rIp = m_chordService.GetChannel().getNodeIpAddress(nodeName);
		
		UnityLog("getNodeIpAddress() \nnodeName: " + nodeName + "\n rIp: " + rIp);
		
		return rIp;	
	}
	
	public boolean sendData(String toNode, String payloadType, byte[] payloadArray) throws IOException
	{
		// Wraps the array as a single chunk, matching the receiving side, which reads only
		// payload[0].
		byte[][] payload = {payloadArray};
		
		UnityLog("Sending data: ");
		
		for(byte bajt : payloadArray)
		{
			UnityLog(Integer.toString(bajt));
		}
				
		boolean result = m_chordService.GetChannel().sendData(toNode, payloadType, payload);
		
		UnityLog("sendData() \npayloadType: " + payloadType + "\n payload lenght: " + new String(payloadArray) + "\n result: " + result);
		
		return result;
	}
	
	public boolean sendDataToAll(final String payloadType, final byte[] payload) throws IOException
	{
		
		// Same single-chunk wrapping as sendData, sent to every node on the channel.
		final byte[][] chunks = {payload};
		
		boolean result = m_chordService.GetChannel().sendDataToAll(payloadType, chunks);
		
		UnityLog("sendData() \npayloadType: " + payloadType + "\n payload lenght: " + Integer.toString(payload.length) + "\n result: " + result);
		
		return result;
	
	}
	

}
