package com.samsung.chord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.chord.emulator.EmulatorTranslator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chord 어플리케이션이 사용하기 위한 객체이다. <br>
 * 본 클래스를 통해 Channel을 이용할 수 있는 상태로 설정하는 작업과 Channel 객체를 반환 받는 작업을 수행할수 있다.
 */
public class ChordManager {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAILED = 1;
    public static final int ERROR_INVALID_PARAM = 2;
    public static final int ERROR_INVALID_STATE = 3;
    public static final int ERROR_INVALID_INTERFACE = 4;

    public static final int INTERFACE_TYPE_WIFI = 0; 
    public static final int INTERFACE_TYPE_WIFIP2P = 1; 
    public static final int INTERFACE_TYPE_WIFIAP = 2; 

    public static final String PUBLIC_CHANNEL = "Chord";

    private static ChordManager sInstance = null;
    
    private ChordAgent agent = null;

    private Context context = null;
    private Handler handler = null;
    private String tempDirectory = null;
    private IChordManagerListener listener = null;
    /**
     * Allowed states: 0 idle, 1 start called, 2 started, 3 stop called while still starting, 4
     * disconnected and waiting for a restart. Only start() moves from 0 to 1, and only the 3000
     * event moves to 2.
     */
    private int state = 0; // 0. idle 1.start called 2.started 3.stop called(waiting stopped) 4.waiting started
    private ConnectivityUtils interfaceManager = null;
    private int interfaceType = -1;
    private String name = null;
    private String ip = null;

    /**
     * Channel states used here: 0 joined, 1 joined but waiting for the network, 2 left. Each name
     * appears at most once because joinChannel replaces an entry that is in state 2.
     */
    private List<IChordChannel> joinedChannels = new ArrayList<IChordChannel>();
    /**
     * Members of the public channel are tracked here from node join and leave events, since that
     * channel is never joined through the engine. The list is passed to the channel object
     * directly.
     */
    private List<String> publicChannelMembers = new ArrayList<String>();

    private INetworkListener networkListener = null;
    /** Node Keep Alive timeout */
    private long keepAliveTimeout = 0;
    /** Node Keep Alive timeout이 설정되었는지 확인하기 위한 Flag */
    private boolean keepAliveTimeoutSet = false;
    
    /**
     * Every connectivity change is forwarded to the network listener as message 3400 (arg1 is the
     * interface, arg2 the state). Only changes on the interface in use reach the engine.
     */
    private ConnectivityListener connectivityListener = new ConnectivityListener() {
    	
		@Override
		public void notifyListener(int interfaceType, int connectivityState) {
			if(networkListener!=null && handler!=null){
				Message msg = handler.obtainMessage(3400, interfaceType, connectivityState);
				handler.sendMessage(msg);
			}
			
			if(ChordManager.this.interfaceType == interfaceType) {
				Log.d("chord_api", "ChordManager : onChangedConnectivity : interface[" + interfaceManager.getInterfaceName(interfaceType) + "] status[" + connectivityState + "]");
				agent.setConnectivityState(connectivityState);
			}
		}
    };

    private ChordManager(Context ctx) {
        context = ctx;
        agent = new ChordAgent();
        interfaceManager = new ConnectivityUtils(context);
    }

    /**
     * ChordManager의 인스턴스를 반환받는다.
     *
     * @param context 어플리케이션 컨텍스트 <br>
     *            액티비티가 아닌 어플리케이션 단위의 컨텍스트를 넘겨야 한다.
     *
     * @return {@link com.samsung.chord.ChordManager} 객체 <br>
     *         ChordManager의 인스턴스를 반환한다.
     *
     */
    public static ChordManager getInstance(Context context) {
        // A different Context replaces the singleton, and the old instance is not stopped here.
        if (sInstance == null || !sInstance.isSameContext(context)) {
            sInstance = new ChordManager(context);
        }
        return sInstance;
    }

    /**
     * 사용 가능한 네트워크 인터페이스 리스트를 반환한다.
     * 
     * @return 사용 가능한 네트워크 인터페이스의 리스트를 반환한다.
     * 
     * @see #stop()
     * @see #start(int, IChordManagerListener)
     */
    public List<Integer> getAvailableInterfaceTypes() {
        List<Integer> ifList = new ArrayList<Integer>();
        if(interfaceManager == null) { 
            Log.w("chord_api", "ChordManager : getAvailableInterfaceTypes : Invalid condition. Call this after initialize");
            return ifList;
        }

        // The list is built in this fixed order: access point, then Wi-Fi, then Wi-Fi Direct.
        if (interfaceManager.isAvailableInterfaceType(INTERFACE_TYPE_WIFIAP))
            ifList.add(INTERFACE_TYPE_WIFIAP);
        if (interfaceManager.isAvailableInterfaceType(INTERFACE_TYPE_WIFI))
            ifList.add(INTERFACE_TYPE_WIFI);
        if (interfaceManager.isAvailableInterfaceType(INTERFACE_TYPE_WIFIP2P))
            ifList.add(INTERFACE_TYPE_WIFIP2P);
        
        return ifList;
    }

    /**
     * Temp 디렉토리를 설정한다.
     *
     * @param dir 설정할 Temp 디렉토리
     *
     * @see #start(int,IChordManagerListener) if you call setTempDirectory() before call start().
     */
    public void setTempDirectory(String dir) {
        // The value is stored even when it is null or empty. start() then only logs a warning and
        // passes it on to ChordInit.
        tempDirectory = dir;
        if(tempDirectory == null || tempDirectory.isEmpty()) {
            Log.w("chord_api", "ChordManager : setTempDirectory : ERROR_INVALID_PARAM");
        } else {
            File directory = new File(tempDirectory);
            if(!directory.exists()) {
                if(!directory.mkdirs()) {
                    Log.e("chord_api", "ChordManager : setTempDirectory : fail to create dir");
                }
            }
        }
    }

    /**
     * ChordManager에서 발생하는 이벤트를 어떠한 looper를 통해 처리할 것인지 설정한다. <br>
     * 기본값은 어플리케이션의 메인 looper이다. <br>
     *
     * @param looper 설정할 looper
     *
     * @see #start(int, IChordManagerListener)
     */
    public void setHandleEventLooper(Looper looper) {
        if(looper == null) {
            Log.w("chord_api", "ChordManager : setHandleEventLooper : ERROR_INVALID_PARAM");
        } else {
            // Messages go through dispatchMessage, so every listener callback runs on this
            // looper's thread. Calling this after start() has no effect on the agent, which keeps
            // the handler it was given.
            handler = new Handler(looper) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    ChordManager.this.dispatchMessage(msg);
                }
            };
        }
    }

    /**
     * Network event를 받기 위한 리스너를 설정한다.
     *
     * @param listener 설정할 INetworkListener
     *
     * @return true 성공
     * @return false 실패<br>
     * <li> 이전 상태가 setHandleEventLooper()를 호출하지 않았을 경우
     */
    public boolean setNetworkListener(INetworkListener listener) {
        // Without a handler, message 3400 could not be delivered, so the listener is refused and
        // cleared.
        if(handler == null) {
            networkListener = null;
            return false;
        }
        networkListener = listener;

        if(networkListener != null){
			interfaceManager.setListener(connectivityListener);
        } else if(state == 0) {
			interfaceManager.setListener(null);
        }

        return true;
    }

    /**
     * ChordManager을 시작한다. <br>
     * 시작이 완료되면 {@link com.samsung.chord.IChordManagerListener#onStarted}를 통해 통보를 받는다.<br>
     *
     * @param interfaceType 사용할 네트워크 인터페이스의 타입
     * @param listener start 호출에 대한 콜백인 IChordManagerListener<br>
     * 본 콜백의 onStarted()를 통해 통보를 받은 이후에 Channel객체를 반환 받을 수 있다.
     *
     * @return ERROR_NONE 성공
     * @return ERROR_INVALID_STATE 이미 시작된 상태일 경우
     * @return ERROR_INVALID_INTERFACE 사용할 수 없는 인터페이스일 경우
     * @return ERROR_INVALID_PARAM listener가 null일 경우
     * @return ERROR_FAILED 내부 오류로 start()의 호출이 성공적이지 않았을 경우
     *
     * @see #stop()
     */
    public int start(int interfaceType, IChordManagerListener listener){
        if(state != 0) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_STATE - " + state);
            return ERROR_INVALID_STATE;
        }

        if(!interfaceManager.isAvailableInterfaceType(interfaceType)) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_INTERFACE");
            return ERROR_INVALID_INTERFACE;
        }
        
        if(listener == null) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_PARAM - listener is required ");
            return ERROR_INVALID_PARAM;
        }

        if (tempDirectory == null || tempDirectory.isEmpty()) {
            Log.w("chord_api", "ChordManager : start : Please call setTempDirectory before start!");
        }

        // The engine is initialised before any field changes, so a failure here leaves the manager
        // idle and untouched.
        int engineError = agent.ChordInit(tempDirectory);
        if (engineError != 0) {
            Log.e("chord_api", "ChordManager : start : ERROR_FAILED - internal error " + engineError);
            return ERROR_FAILED;
        }

        this.listener = listener;
        this.interfaceType = interfaceType;
        interfaceManager.setListener(connectivityListener);
        // Defaults to the main looper when setHandleEventLooper was never called.
        if(handler == null){
            setHandleEventLooper(context.getMainLooper());
        }

        agent.setHandler(handler);
        agent.setUdpDiscover(true);
        agent.setNodeExpiry(true);
        String interfaceName = interfaceManager.getInterfaceName(this.interfaceType);

        Log.d("chord_api", "ChordManager : start : interface(" + interfaceName+")");
        
        ip = interfaceManager.getIpAddress(this.interfaceType); /* get IP address */
        
        /** Set using interface */
        agent.setUsingInterface(interfaceName + ":*");
        
        /** Set Node Keep Alive timeout */
        if(keepAliveTimeoutSet)
        {
        	Log.d("chord_api", "ChordManager : start : KeepAliveTimeout(" + keepAliveTimeout + ")");
        	agent.setLivenessTimeout(keepAliveTimeout);
        }

        // If the start fails, every field set above is undone and the engine released, so start()
        // can be called again from state 0.
        if (!agent.ChordStart()) {
            Log.e("chord_api", "start : ERROR_FAILED - internal error (fail to start)");
            this.listener = null;
            this.interfaceType = -1;
            ip = null;
            // The connectivity listener is kept while a network listener still needs events.
            if(networkListener == null) {
                interfaceManager.setListener(null);
            }
            agent.setHandler(null);
            agent.ChordRelease();
            return ERROR_FAILED;
        }

        state = 1;
        
        if(interfaceManager.isEmulator()){
        	Log.d("chord_api", "Call Emulator_translator while running in AVD");
    		new EmulatorTranslator(context).start();
        }
        
        return ERROR_NONE;
    }

    /**
     * ChordManager를 중단한다.
     *
     * 모든 채널(기본 채널 포함)에서 join 취소 후, 채널을 관리하는 List의 모든 원소를 삭제한다.
     *
     * @see #start(int, IChordManagerListener)
     */
    public void stop() {
    	// Clearing the listener first keeps stop() from sending any more callbacks, including the
    	// pending onStarted when state is 3.
    	listener = null;
    	interfaceType = -1;
        // The connectivity listener is kept while a network listener still needs events.
        if(networkListener == null) {
            interfaceManager.setListener(null);
        }
        ip = null;
        
        if(!joinedChannels.isEmpty()) {
            for (IChordChannel c : joinedChannels) {
                ((ChordChannelImpl) c).setState(2);
            }
        }
    	joinedChannels.clear();
        publicChannelMembers.clear();
        name = null;
        // A stop() during start (state 1) only marks state 3; the engine is torn down when the
        // started event arrives, because that event calls stop() again once state is 3.
        if(1 == state) {
            state = 3;
        } else {
            agent.setHandler(null);
            if(state != 0) {
                agent.ChordStop();
                agent.ChordRelease();
            }
            state = 0;
        }
    }

    /**
     * 채널에 참가한다. <br>
     * 채널의 join이 성공적으로 완료되면 채널객체를 반환받아야 한다. <br>
     * 채널의 name이 올바르지 않을 경우 null이 리턴된다.
     * @param channelName 참가하고자 하는 채널의 이름.
     * @param listener 해당 채널의 이벤트에 대한 콜백을 수신받을 리스너.
     * @return 해당 채널객체를 반환
     *
     * @see #setHandleEventLooper(Looper)
     * @see com.samsung.chord.IChordChannel
     * @see #leaveChannel(String)
     */
    public IChordChannel joinChannel(String channelName, IChordChannelListener listener) {
        Log.d("chord_api", "ChordManager : joinChannel : " + channelName);

        if(2 != state &&
                4 != state) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_STATE - " + state);
            return null;
        }
        
        if(listener == null) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_PARAM - listener is required ");
            return null;
        }

        if(channelName == null || channelName.isEmpty()) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_PARAM - invalid channel name");
            return null;
        } 

        // A channel that is joined or waiting is returned again with the new listener. One in
        // state 2 is dropped and created anew.
        IChordChannel channel = getJoinedChannel(channelName);
        if(channel != null) {
            if(((ChordChannelImpl) channel).getState() == 0) {
                Log.w("chord_api", "joinChannel : Already joined!");
                ((ChordChannelImpl) channel).setListener(listener);
                return channel;
            }
            else if(1 == ((ChordChannelImpl) channel).getState()) {
                Log.d("chord_api", "joinChannel : re-joined!");
                ((ChordChannelImpl) channel).setListener(listener);
                return channel;
            } else {
                joinedChannels.remove(channel);
            }
        }

        channel = new ChordChannelImpl(agent, channelName, listener);
        // A channel joined while disconnected starts out waiting, and dispatchMessage sets it to 0
        // on the next started event.
        if(4 == state) {
            ((ChordChannelImpl) channel).setState(1);
        }
        joinedChannels.add(channel);

        // The public channel is never joined through the engine; it shares the member list kept by
        // this manager.
        if(channelName.equals(ChordManager.PUBLIC_CHANNEL)) {
            ((ChordChannelImpl) channel).setNodeList(publicChannelMembers);
        } else{
            int engineError = agent.joinChannel(channelName, 0);
            if (engineError != 0) {
                Log.e("chord_api", "ChordManager : joinChannel : ERROR_FAILED - internal error " + engineError);
                // If the engine join fails, the channel is removed again so the list never keeps a
                // channel the engine refused.
                joinedChannels.remove(channel);
                return null;
            }
        }

        return channel;
    }

    /**
     * 채널을 탈퇴한다. <br>
     * 채널 탈퇴가 성공적일 경우 채널을 관리하는 List에서 항목을 제거한다.
     * @param channelName 탈퇴할 채널의 이름
     *
     * @see #joinChannel(String, IChordChannelListener)
     */
    public void leaveChannel(String channelName) {
        if(2 != state &&
                4 != state) {
            Log.e("chord_api", "ChordManager : leaveChannel : ERROR_INVALID_STATE - " + state);
            return;
        }

        IChordChannel channel = getJoinedChannel(channelName);
        if(channel == null) {
            Log.w("chord_api", "ChordManager : leaveChannel : ERROR_INVALID_PARAM - Have not joined @" + channelName);
            return;
        }

        ((ChordChannelImpl) channel).setState(2);
        joinedChannels.remove(channel);

        // The public channel has no engine-side membership to leave.
        if (channelName.equals(ChordManager.PUBLIC_CHANNEL)) {
            return;
        }

        int engineError = agent.leaveChannelEx(channelName);
        if (engineError != 0) {
            Log.e("chord_api", "ChordManager : leaveChannel : ERROR_FAILED - internal error " + engineError);
            return;
        }

        
    }

    /**
     * 채널을 이름을 기준으로 검색한다. <br>
     * @param channelName 검색할 채널의 이름
     * @return 조회된 채널객체
     * 채널이 존재하지 않을 경우 null 을 반환한다.
     */
    public IChordChannel getJoinedChannel(String channelName) {
        if(joinedChannels.isEmpty()){
            return null;
        }

        for(IChordChannel channel : joinedChannels) {
            if(channel.isName(channelName)) {
                return channel;
            }
        }

        return null;
    }

    /**
     * 현재 가입되어 있는 채널 들의 리스트를 반환한다.
     *
     * @return 현재 가입되어 있는 채널 들의 리스트
     */
    public List<IChordChannel> getJoinedChannelList() {
        // This is a read-only view of the live list, so later joins and leaves show up in it.
        return Collections.unmodifiableList(joinedChannels);
    }

    /**
     * 현재 디바이스의 이름을 반환한다.
     *
     * @return 현재 디바이스의 이름을 반환한다.
     *
     * ChordManager가 시작되지 않은 상태에서는 null을 반환한다.
     */
    public String getName() {
        return name;
    }
    
    /**
     * 현재 디바이스의 ip를 반환한다.
     *
     * @return 현재 디바이스의 ip를 반환한다.
     *
     * 네트워크가 연결되어 있지 않거나 ChordManager이 시작되지 않은 상태에서는 null을 반환한다.
     */
	public String getIp() {
		return ip;
	}
	
	/**
	 * Node의 Keep Alive timeout를 설정한다.
	 * 해당 timeout 값이 지나면 해당 Node의 접속이 해제된 것으로 간주된다.
	 * 이 값은 {@link com.samsung.chord.ChordManager#start(int, IChordManagerListener) start()} 전뿐만 아니라 후에도 변경할 수 있다.
	 * @param value Keep Alive timeout 값.
	 * 
	 * @see com.samsung.chord.ChordManager#start(int, IChordManagerListener) 
	 */
	public void setNodeKeepAliveTimeout(long value) {
		keepAliveTimeoutSet = true;
		keepAliveTimeout	= value;
		// 시작 중이거나 시작된 상태이면 바로 변경
		if (2 == state || 1 == state)
			agent.setLivenessTimeout(keepAliveTimeout);
	}

  private boolean isSameContext(Context context) {
    return this.context.equals(context);
  }

    private void dispatchMessage(Message msg) {
        switch(msg.what) {
            case 3000: { // started
                // State 3 means stop() ran while start was pending, so the late started event
                // finishes the teardown instead of reporting success.
                if(3 == state){
                    stop();
                    break;
                }

                name = (String)msg.obj;
                int isStartWhileDisconnected = 0;
                // State 4 means the engine restarted after a network loss: the IP is read again,
                // channels go back to state 0, and onStarted receives 1 instead of 0.
                if(4 == state) {
                	ip = interfaceManager.getIpAddress(interfaceType);
                    for (IChordChannel c : joinedChannels) {
                        ((ChordChannelImpl) c).setState(0);
                    }
                    isStartWhileDisconnected = 1;
                }

                state = 2;
                if(null != listener) {
                    listener.onStarted(name, isStartWhileDisconnected);
                }
                }
                break;

            case 3001: { // network disconnected
                // A disconnect before the first started event cannot be recovered: the listener
                // gets error 1000 and everything is released, also after a stop() made while
                // starting (state 3). As for 3002, state 0 makes stop() skip ChordStop and
                // ChordRelease, so the single ChordRelease call follows it.
                if(1 == state || 3 == state) {
                    state = 0;
                    if(null != listener) {
                        listener.onError(1000);
                    }
                    stop();
                    agent.ChordRelease();
                }else{
                    // After a successful start the manager waits in state 4, with channels marked
                    // 1, for the engine to report started again. joinChannel and leaveChannel
                    // still accept calls in this state.
                    state = 4;
                    if(null != listener) {
                        for(IChordChannel c : joinedChannels) {
                            ((ChordChannelImpl) c).setState(1);
                        }
                    	ip = null;
                        listener.onNetworkDisconnected();
                    }
                }
                }
                break;

            case 3002: { // error: notify and stop
                // Setting state 0 before stop() makes stop() skip ChordStop and ChordRelease, so
                // the single ChordRelease call follows it.
                state = 0;
                if(null != listener) {
                    listener.onError(1001);
                }
                stop();
                agent.ChordRelease();
                }
                break;

            case 3004: { // error: notify and stop
                state = 0;
                if(null != listener) {
                    listener.onError(1000);
                }
                stop();
                agent.ChordRelease();
                }
                break;

            case 3100: { // event carrying only the channel name
                String channelName = (String) msg.obj;
                ChordChannelImpl channel = (ChordChannelImpl)getJoinedChannel(channelName);
                if (channel != null) {
                    channel.handleEvent(msg.what, msg.obj);
                }
                }
                break;

            case 3101: // node joined
            case 3102: // node left
            case 3200:
            case 3300:
            case 3301:
            case 3302:
            case 3304:
            case 3305:
            case 3306: {
                String channelName = ((ChannelNameProvider)msg.obj).getChannelName();
                // Public channel membership is updated here before the event is handed to the
                // channel. A node that joins twice is listed once.
                if(channelName.equals(ChordManager.PUBLIC_CHANNEL)) {
                    if(3101 == msg.what) {
                        String nodeName = ((ChannelPayload) msg.obj).nodeName;
                        if(!publicChannelMembers.contains(nodeName)) {
                            publicChannelMembers.add(nodeName);
                        }
                    }
                    else if(3102 == msg.what) {
                        String nodeName = ((ChannelPayload) msg.obj).nodeName;
                        publicChannelMembers.remove(nodeName);
                    }
                }

                ChordChannelImpl channel = (ChordChannelImpl)getJoinedChannel(channelName);
                if (channel != null) {
                    channel.handleEvent(msg.what, msg.obj);
                }
                }
                break;
            case 3400: // network status update
            	if(networkListener != null){
            		// arg2 of 0 means connected; any other value is reported as disconnected.
            		if(msg.arg2 == 0){
            			networkListener.onConnected(msg.arg1);
            		}else{
            			networkListener.onDisconnected(msg.arg1);
            		}
            	}
                break;
            default:
                break;
        }
    }

	/**
     * 네트워크 인터페이스의 상태 변화를 전달받기 위한 리스너로, setNetworkListener()에 전달하는 인자로 사용한다.
     */
    public interface INetworkListener {
    	/**
    	 * 인터페이스 연결 되었을 때 호출되어 전달된다.
    	 * 
    	 * @param interfaceType 연결된 인터페이스의 타입값을 전달한다.
    	 */	
    	void onConnected(int interfaceType);

    	/**
    	 * 인터페이스 연결 해제 되었을 때 호출되어 전달된다.
    	 * 
    	 * @param interfaceType 연결이 해제된 인터페이스의 타입값을 전달한다.
    	 */
    	void onDisconnected(int interfaceType);
    }
}
