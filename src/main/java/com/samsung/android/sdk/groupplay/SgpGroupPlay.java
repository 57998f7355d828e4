package com.samsung.android.sdk.groupplay;

import android.content.Intent;
import android.util.Log;

/**
 * <p>
 * Group Play API의 핵심적인 기능들을 제공하는 클래스이다. 어플리케이션의 API 관련한 Routine 구현 등과 같은 기능을 제공한다.
 * </p>
 * 
 * <p>
 * <b>사용 아래 명시한 예제와 같음</b><br>
 * 
 * 어플리케이션에서 사용할 때는 {@link Sgp} 초기화 후 {@link #SgpGroupPlay}를 
 * 인스턴스화 하고, {@link #start()} API를 호출하면, 내부적으로 Group Play 시스템 모듈과의 Interface를 위한 객체를 생성하고, {@link SgpConnectionStatusListener}를 통해 연결 상태를 전달받는다. <br>
 * 연결이 완료되면 {@link SgpConnectionStatusListener#onConnected(SgpGroupPlay)}가 호출되며, SgpGroupPlay 객체가 전달된다. {@link SgpConnectionStatusListener#onDisconnected()}가 호출되면 연결이 끊어진 상황이다.  <br>
 * </p>
 * 
 *  <pre>
 * {@code
 *   private SgpGroupPlay mSgpGroupPlay;
 *
 *   mSgpGroupPlay = new SgpGroupPlay(mConnectionStatusListener);
 *
 *   private final SgpConnectionStatusListener mConnectionStatusListener = new SgpConnectionStatusListener() {
 *      @Override
 *      public void onConnected(final SgpGroupPlay object) {
 *      }
 *      @Override
 *      public void onDisconnected() {
 *      }
 *   };
 *
 *   mSgpGroupPlay.start();
 *  }
 *  </pre>
 * 
 */
public class SgpGroupPlay {
	/**
	 * 초기화가 되어 있지만 아직 세션이 설립되지 않은 상태
	 */
	public static final int STATUS_NO_SESSION = 1;

	/**
	 * 세션이 이미 설립되어 있고, host 상태
	 */
	public static final int STATUS_HAS_SESSION_AS_HOST = 2;

	/**
	 * 세션이 이미 설립되어 있고, client 상태
	 */
	public static final int STATUS_HAS_SESSION_AS_CLIENT = 3;

	/**
	 * Group Play에 대한 상태 정보를 알 수 없는 상태.
	 */
	public static final int STATUS_UNKNOWN = 0;
	
	private final String TAG = SgpGroupPlay.class.getName();
	
	/**
	 * {@link #start()}가 호출되어 SgpGroupPlay 객체가 초기화되었는지를 나타내는 flag 이다.
	 */
	private boolean bSgpGroupPlayInit = false;

	/**
	 * 
	 *  Group Play service 연결 상태 변화에 따른 알림을 받기 위해서 쓰이는 Listener이다. 
	 *
	 */
	public interface SgpConnectionStatusListener {
		/**
		 * Group Play 시스템 모듈과 성공적으로 연결이 되었을 때 호출되는 callback method 이다.
		 * 
		 * @param sgpObject		SgpGroupPlay 클래스의 객체가 전달된다. 
		 */
		void onConnected(SgpGroupPlay sgpObject);

		/**
		 * Group Play 시스템 모듈과의 연결이 끊어졌을 때 호출되는 callback method 이다.
		 */
		void onDisconnected();
	}

	private final SgpConnectionStatusListener mConnectionStatusListener;

	/**
	 * 생성자 method {@link #SgpGroupPlay(SgpConnectionStatusListener)} 를 통해, 연결 상태 변화에 따른 알림을 받기 위해 쓰이는 Listener를 등록한다. 
	 *
	 */
	public SgpGroupPlay(SgpConnectionStatusListener listener) {
		Log.d(TAG, "[SgpGroupPlay]");
		mConnectionStatusListener = listener;
	}

	/**
	 * Listener 없이 SgpGroupPlay 객체를 생성한다.
	 *
	 */
	public SgpGroupPlay() {
		this(null);
	}

	/**
	 * Group Play 시스템 모듈과의 Interface를 위한 객체를 생성한다.
	 * 
	 * @throws	IllegalStateException	Sgp가 초기화 되지 않았을 시 발생한다.
	 * @see	#hasSession()
	 * @see	#setParticipantInfo(boolean)
	 * @see	#runGroupPlay()
	 * 
	 *  사용법  아래 명시한 예제와 같음
	 *  
	 *  <pre>
	 * {@code
	 *   //SgpGroupPlay의 Listener
	 *  public SgpGroupPlay mSgpGroupPlay;
	 *   private final SgpConnectionStatusListener mConnectionStatusListener = new SgpConnectionStatusListener() {
	 *     @Override
	 *     public void onConnected(final SgpGroupPlay object) {
	 *     	//SgpGroupPlay와 Service 연결이 성공되었을 경우 호출된다.
	 *     }
	 *    @Override
	 *    public void onDisconnected() {
	 *    	//SgpGroupPlay와 Service 연결이 끊어졌을 경우 호출된다.
	 *    }
	 *     };
	 *  
	 *  //SgpGroupPlay 오브젝트 생성
	 *  mSgpGroupPlay = new SgpGroupPlay(mConnectionStatusListener);
	 *  	
	 *  //SgpGroupPlay Start
	 *  mSgpGroupPlay.start();
	 *  }
	 * </pre>
	 */
	public void start() {
		if (Sgp.bSgpInit == false) {
			Log.e(TAG, "[start] Sgp is not initialized");
			//Sgp가 초기화되지 않았을 때 Exception 발생
			throw new IllegalStateException("Sgp is not initialized");
		}
		// The core is a process-wide singleton, so only the first SgpGroupPlay passed here
		// receives connection callbacks; later instances share that core but are not told of
		// connect or disconnect. If Sgp.mContext is an Activity, the call returns null and nothing
		// is bound.
		SgroupplayCore.getInstance(Sgp.mContext, this);
		// The flag is set even when the core could not be created, so later calls check for a null
		// core on their own.
		bSgpGroupPlayInit = true;
	}

	// Only Group Play API
	/**
	 * Session이 이미 설립되었는지를 확인한다.
	 * 
	 * @return	현재 session이 설립되었으면 true, 그렇지 않으면 false를 반환한다.
	 * @throws	IllegalStateException	SgpGroupPlay 객체가 초기화 되지 않았을 경우.
	 * @throws	SgpGroupPlay.ServiceDisconnectedException		Group Play service와 연결이 성공되지 않았을 경우 발생.
	 * @throws	RuntimeException		Group Play의 현재 session 정보를 알 수 없는 경우.
	 */

	public boolean hasSession() throws IllegalStateException, ServiceDisconnectedException {
		Log.d(TAG, "[hasSession]");
		boolean bSession = false;
		
		// Both checks are needed: the flag proves start() ran, while the core lookup proves a core
		// instance exists. The lookup also tries to create one if none exists yet.
		if (!bSgpGroupPlayInit) {
			Log.e(TAG, "[hasSession] SgpGroupPlay is not initialized.");
			throw new IllegalStateException("initialization is not completed..");
		}
		if (SgroupplayCore.getInstance(Sgp.mContext) == null) {
			Log.e(TAG, "[hasSession] Group Play service is not connected.");
			throw new ServiceDisconnectedException();
		}

		// The core wraps any failure from the service in a RuntimeException. It is logged here and
		// passed on to the caller unchanged.
		try {
			bSession = SgroupplayCore.getInstance(Sgp.mContext).hasSession();
		} catch (RuntimeException e) {
			Log.e(TAG, "[hasSession] Group Play's session information is unknown.");
			throw e;
		}
		
		return bSession;
	}

	/**
	 * Group Play status 상태를 조사한다.
	 * 
	 * @return		status 정보를 반환한다. 자세한 status 종류는 field column의 주석을 참고한다.
	 * @throws		IllegalStateException	SgpGroupPlay 객체가 초기화 되지 않았을 경우
	 * @throws		SgpGroupPlay.ServiceDisconnectedException		Group Play service와 연결이 성공되지 않았을 경우 발생.
	 */
	public int getGroupPlayStatus() throws IllegalStateException, ServiceDisconnectedException {
		Log.d(TAG, "[getGroupPlayStatus]");
		// -1 is only a placeholder. The core always returns one of the STATUS_ constants, and
		// STATUS_UNKNOWN covers an unbound service or a remote failure.
		int groupPlayStatus = -1;
		
		if (bSgpGroupPlayInit == false) {
			Log.e(TAG, "[getGroupPlayStatus] SgpGroupPlay is not initialized.");
			throw new IllegalStateException("initialization is not completed..");
		}
		if (SgroupplayCore.getInstance(Sgp.mContext) == null) {
			Log.e(TAG, "[getGroupPlayStatus] Group Play service is not connected.");
			throw new ServiceDisconnectedException();
		}

		groupPlayStatus = SgroupplayCore.getInstance(Sgp.mContext).getGroupPlayStatus();
		
		return groupPlayStatus;
	}

	/**
	 * Group Play를 실행한다.
	 * 
	 * @return		Group Play를 실행하는 것이 성공적으로 동작하였는지 여부를 반환한다.
	 * @throws		IllegalStateException	Sgp가 초기화 되지 않았을 경우
	 */
	public boolean runGroupPlay() throws IllegalStateException {
		Log.d(TAG, "[runGroupPlay]");
		boolean bSuccess = false;
		// Only Sgp initialization is required here. start() and a bound service are not, because
		// this only launches an Activity in the Group Play package.
		if (Sgp.bSgpInit== false) {
			Log.e(TAG, "[runGroupPlay] Sgp is not initialized.");
			throw new IllegalStateException("Sgp initialization is not completed..");
		}

		try {
			Intent intent = new Intent(SgroupplayCore.INTENT_GP_FOR_EXTERNAL);
			// The extras mark the launch as coming from the SDK, with the default type, and pass
			// this application's package name as the next action.
			SgroupplayCore.addExtraIntent(intent, SgroupplayCore.TYPE_DEFAULT, Sgp.mContext.getPackageName());
			Sgp.mContext.startActivity(intent);
			// true means startActivity did not throw. It does not mean Group Play actually came to
			// the foreground.
			bSuccess = true;
		} catch (Exception e) {
			// Failures such as no Activity handling the action are swallowed, and the caller sees
			// only false.
			Log.e(TAG, "[runGroupPlay] " + e.getMessage());
		}

		return bSuccess;
	}

	/**
	 * Group Play 참여/탈퇴 상태 메시지를 전송한다.
	 * 
	 * @param		bJoin	참여이면 true, 탈퇴이면 false 이다.
	 * @return		메시지 전송 작업이 성공했는지 여부를 반환한다.
	 * @throws		IllegalStateException	Sgp가 초기화 되지 않았을 경우
	 * @see			<ul>
	 * <li> <b>bJoin 값이 true일 경우 Action.</b> <i>"GROUPPLAY GAMER JOINED"</i> </li>
	 * <li> <b>bJoin 값이 false일 경우 Action.</b> <i>"GROUPPLAY GAMER LEFT"</i> </li>
	 * <li> <b>Package.</b> <i>com.samsung.groupcast</i> </li>
	 * <li> <b>Extras.</b> <i>"GAME NAME", 어플리케이션의 package name</i> </li>
	 * </ul>
	 */
	public boolean setParticipantInfo(boolean bJoin) throws IllegalStateException {
		Log.d(TAG, "[setParticipantInfo]");
		// Unlike the core version, this sends the broadcast without checking that Group Play is
		// running or has a session. It reports false only if building or sending throws.
		boolean bSuccess = true;
		if (Sgp.bSgpInit== false) {
			Log.e(TAG, "[setParticipantInfo] Sgp is not initialized.");
			throw new IllegalStateException("Sgp initialization is not completed..");
		}

		try {
		    String action = null;
		    if(bJoin)
		        action = SgroupplayCore.GAME_ACTION_GAMER_JOINED;
		    else
		        action = SgroupplayCore.GAME_ACTION_GAMER_LEFT;
		    Intent intent = new Intent(action);
		    // Restricting the broadcast to the Group Play package keeps other applications from
		    // receiving the join or leave notice.
		    intent.setPackage(SgroupplayCore.GP_PACKAGE_NAME);
		    intent.putExtra(SgroupplayCore.GAME_ACTION_EXTRA_GAME_NAME, Sgp.mContext.getApplicationInfo().packageName);
		    Sgp.mContext.sendBroadcast(intent);
		} catch(Exception e){
		    Log.e(TAG, "[setParticipantInfo] error : " + e.getMessage());
		    bSuccess = false;
		}
		return bSuccess;
	}

	/**
	 * Called by the core when the binding succeeds. The listener is optional because the
	 * no-argument constructor stores null.
	 */
	void onServiceConnected() {
		Log.d(TAG, "[onServiceConnected]");
		if (mConnectionStatusListener != null)
			mConnectionStatusListener.onConnected(this);
	}

	/**
	 * Called by the core after it has cleared its service reference and asked to bind again.
	 */
	void onServiceDisconnected() {
		Log.d(TAG, "[onServiceDisconnected]");
		if (mConnectionStatusListener != null)
			mConnectionStatusListener.onDisconnected();
	}

	/**
	 * An inner, non-static class, so each instance holds a reference to the SgpGroupPlay that
	 * threw it. Its constructors are private, so only this class can create it.
	 */
	public class ServiceDisconnectedException extends RuntimeException {

		private ServiceDisconnectedException() {
			super("Core was not ready. maybe null");
		}

		@SuppressWarnings("unused")
		private ServiceDisconnectedException(String detailMessage) {
			super(detailMessage);
		}

	}
}
