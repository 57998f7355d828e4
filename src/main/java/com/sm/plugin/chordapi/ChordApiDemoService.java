/*
 * Wraps ChordManager for a client bound through ChordServiceBinder. initialize must run first: it
 * stores the listener, gets the manager, gives it a temp folder and the main looper, and forwards
 * network changes. startChord then starts the node, and its onStarted joins the public channel
 * before telling the listener. Channel, network and start events all end up as calls on the one
 * IChordServiceListener, so it must be set before startChord.
 */
package com.sm.plugin.chordapi;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;

import java.util.List;

/**
 * This is the bound service behind ChordAPI. It drives ChordManager, joins its public channel once
 * the node has started, and passes every Chord event on to the listener given to initialize.
 */
public class ChordApiDemoService extends Service
{
	/**
	 * Lets a client in the same process reach the service object itself through the binder that
	 * onBind returns.
	 */
	public class ChordServiceBinder extends Binder
	{
		public ChordApiDemoService getService()
		{
			return ChordApiDemoService.this;
		}
	}
	
	public interface IChordServiceListener
	{
		void onReceiveMessage(String node, String channel, String message);
		void onNodeEvent(String node, String channel, boolean bJoined);
		void onUpdateNodeInfo(String nodeName, String ip);
		void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload);
		void onConnected(int interfaceType);
		void onDisconnected(int interfaceType);
		void onNetworkDisconnected();
		void onStarted(String nodeName, int reason);
		void onError(int error);
	}
	
	private final IBinder m_binder = new ChordServiceBinder();
	private ChordManager m_chordManager = null;
	private IChordChannel m_channel = null;
	private IChordServiceListener m_listener = null;
	
	/**
	 * Each callback calls m_listener directly, so initialize must have set it before any channel
	 * event arrives.
	 */
	private IChordChannelListener m_channelListener = new IChordChannelListener()
	{
		public void onNodeJoined(String fromNode, String fromChannel)
		{
			m_listener.onNodeEvent(fromNode, fromChannel, true);
		}
		
		public void onNodeLeft(String fromNode, String fromChannel)
		{
			m_listener.onNodeEvent(fromNode, fromChannel, false);
		}
		
		public void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload)
		{
			m_listener.onDataReceived(fromNode, fromChannel, payloadType, payload);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}
	
	public void initialize(IChordServiceListener listener)
	{
		m_listener = listener;
		// The manager is obtained with the application context, so it does not hold on to this
		// service's context.
		m_chordManager = ChordManager.getInstance(getApplicationContext());
		// Chord's temporary files go to a "chord" folder under the app's cache directory.
		m_chordManager.setTempDirectory(getCacheDir().getAbsolutePath() + "/chord");
		m_chordManager.setHandleEventLooper(getMainLooper());
		m_chordManager.setNetworkListener(new ChordManager.INetworkListener()
		{
			public void onConnected(int interfaceType)
			{
				m_listener.onConnected(interfaceType);
			}
			
			public void onDisconnected(int interfaceType)
			{
				m_listener.onDisconnected(interfaceType);
			}
		});
	}
	
	public int startChord(int interfaceType)
	{
		// Returns ChordManager.start's result as it is; the listener below is the one the manager
		// reports start, loss of network and errors to.
		return m_chordManager.start(interfaceType, new IChordManagerListener()
		{
			public void onStarted(String nodeName, int reason)
			{
				// The channel is joined before the listener hears of the start, so that the
				// channel calls already work when it does.
				m_channel = m_chordManager.joinChannel(ChordManager.PUBLIC_CHANNEL, m_channelListener);
				m_listener.onStarted(nodeName, reason);
			}
			
			public void onNetworkDisconnected()
			{
				m_listener.onNetworkDisconnected();
			}
			
			public void onError(int error)
			{
				m_listener.onError(error);
			}
		});
	}
	
	public void stopChord()
	{
		// Only stops the manager; the listener and the last channel handle stay as they were.
		m_chordManager.stop();
	}
	
	public void setNodeKeepAliveTimeout(long timeoutTime)
	{
		m_chordManager.setNodeKeepAliveTimeout(timeoutTime);
	}
	
	public String GetName()
	{
		return m_chordManager.getName();
	}
	
	public String GetIp()
	{
		return m_chordManager.getIp();
	}
	
	public List<Integer> getAvailableInterfaceTypes()
	{
		return m_chordManager.getAvailableInterfaceTypes();
	}
	
	public IChordChannel GetChannel()
	{
		// Null until the first onStarted, after which it holds the handle from the most recent
		// join.
		return m_channel;
	}
}
