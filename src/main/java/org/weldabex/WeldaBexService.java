/*
 * Runs as an Android service that owns the lifecycle of the VoIP core and turns the core's
 * callbacks into UI, database and broadcast events. onCreate starts the core through
 * WeldaBexManager, creates a wifi lock that is not reference counted, and publishes the static
 * instance; onDestroy undoes these steps. Part of each call state change is handled on the
 * callback's own thread: routing of incoming calls, deferring video updates, and the wifi lock.
 * The rest is posted to mHandler, so the WeldaBexVoipIF delegates run on the thread that created
 * the service. Incoming chat text is checked against a static pool of recent messages, dispatched
 * on its first character, then parsed, stored through Database and announced by broadcast and
 * delegate.
 */
package org.weldabex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.weldabex.api.CallLog;
import org.weldabex.api.ChatMessage;
import org.weldabex.api.Database;
import org.weldabex.api.WeldaBexVoipIF;
import org.weldabex.core.GlobalState;
import org.weldabex.core.OnlineStatus;
import org.weldabex.core.RegistrationState;
import org.weldabex.core.WeldaBexAddress;
import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCallState;
import org.weldabex.core.WeldaBexChatMessage;
import org.weldabex.core.WeldaBexCoreException;

public final class WeldaBexService extends Service implements WeldaBexSimpleListener.WeldaBexServiceListener, WeldaBexSimpleListener.WeldaBexOnMessageReceivedListener{
	private static final WeldaBexGuiListener guiListener() { return null; }
	/**
	 * Assigned at the end of onCreate and cleared in onDestroy; onCallStateChanged checks this
	 * field directly, so call events that arrive before creation completes or after destruction
	 * are dropped.
	 */
	private static WeldaBexService instance;
	/**
	 * Returns the running service only when isReady holds. Callers get a RuntimeException, not
	 * null, before onCreate, after onDestroy, and during the optional startup delay.
	 */
	public static WeldaBexService instance() {
		if (isReady()) {
			return instance;
		}
		throw new RuntimeException("WeldaBexService not instantiated yet");
	}

	/**
	 * Needs both a live instance and an elapsed startup delay. With mTestDelayElapsed at its
	 * default of true, this reduces to instance != null.
	 */
	public static boolean isReady() {
		return instance != null && instance.mTestDelayElapsed;
	}

	/**
	 * When set, an incoming call that arrives while no call is in progress starts this activity.
	 * When it is null, a broadcast is sent instead.
	 */
	public static Class<?> mainActivity;
	public static final String START_WELDABEX_LOGS = " ==== Phone information dump ====";

	/* keep log of previous messages to prevent receiving repeated messages */
	private static ArrayList<ArrayList> oldMessagePool = null;	public void changeRingtone(String ringtone) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("pref_audio_ringtone", ringtone);
		// commit() writes synchronously, so a ringer player created right after this call already
		// sees the new value.
		editor.commit();
	}
	/**
	 * The application context, captured in onCreate; it stays null until then. The posted call
	 * handler and the buddy deletion use it.
	 */
	private Context context;
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started, and clients reach it through
		// instance().
		return null;
	}

	public interface WeldaBexGuiListener extends WeldaBexManager.NewOutgoingCallUiListener {
		void onCallStateChanged(WeldaBexCall call, WeldaBexCallState state, String message);
		void onDisplayStatus(String message);
		void onGlobalStateChangedToOn(String message);
	}



	@Override
	public void onCallEncryptionChanged(WeldaBexCall call, boolean encrypted,
			String authenticationToken) {
	}



	@Override
	public void onCallStateChanged(final WeldaBexCall call, final WeldaBexCallState state, final String message) {
		// Logs and drops the event until onCreate has assigned instance. Without this guard, the
		// wifi lock code below could run before mWifiLock exists.
		if (instance == null) {
			CoreLog.e("Service not ready, discarding call state change to ", state.toString());
			return;
		}
		CoreLog.e("WeldaBexService onCallStateChanged:", state.toString() );
		
		if (state == WeldaBexCallState.IncomingReceived ) {
			// A nonzero mCallState means another call is already in progress. The new call is then
			// only recorded as an incoming, zero-duration log entry and reported as missed;
			// nothing here answers it or brings up UI.
			if ( WeldaBexVoipIF.mCallState != 0 ) {
				//create call log and discard this call
				CallLog		callLog = new CallLog();
				Date		callDate = new Date();

				// The start date is the current time, stored through the same UTC string helper
				// that getMissedCallMessage uses, so both kinds of missed call are stored alike.
				callLog.startDate = Database.callLog_dateToUTCString(callDate);
				callLog.direction = "in";
				callLog.contact = call.getRemoteAddress().getUserName();
				callLog.displayName = call.getRemoteAddress().getDisplayName();
			
				// Duration 0, with the same quality and status values that getMissedCallMessage
				// writes for a missed call.
				callLog.duration = 0;
				callLog.quality = 5;

				callLog.status = 1;
				
				Database dbHelper = new Database(this);
				dbHelper.open();
				dbHelper.storeNewCallLog(callLog);
				/*  presently in call process, just report the missed call */
				if(WeldaBexVoipIF.fGetChatMessageDelegate() != null )
					WeldaBexVoipIF.fGetChatMessageDelegate().getMissedCallNotification( callLog.contact,  callLog.displayName, callDate);
			}
			else {
				try {
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// Service context, which has no task of its own. Any exception from starting
					// the activity or sending the broadcast is printed and ignored.
					if (mainActivity != null) {
						startActivity(new Intent().setClass(this, mainActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						// instead of activity, send a intent and let user decide 
						Intent intent = new Intent("org.wowtalkbiz.intent.incomecall");
						sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returning here means IncomingReceived never reaches the wifi lock logic or the
			// posted UI dispatch below.
			return;
		} else if (state == WeldaBexCallState.CallUpdatedByRemote) {
			// If the correspondent proposes video while audio call
			boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
			// The update is deferred only when the peer turns on video in a call that is
			// audio-only locally and the core is not in a conference. Execution then falls
			// through, and the posted CallUpdatedByRemote branch reports the request through
			// displayVideoRequest.
			boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
			if (remoteVideo && !localVideo && !WeldaBexManager.getLc().isInConference()) {
				try {
					WeldaBexManager.getLc().deferCallUpdate(call);
				} catch (WeldaBexCoreException e) {
					e.printStackTrace();
				}
			}
		}
        /* XXX: Shame, redundant logic to manage wifi lock */
        /* XXX: Rather put in onGlobalStateChanged() instead of relying on presence of call, 
         * but receive error triggered on registration failure can be very late. When 
         * such notification is issued before call has finished loading, this early
         * error messages are "forgotten". Maybe we should keep an error buffer that buffered error
         * are flushed when call is createdAndStart. */
		if (state == WeldaBexCallState.StreamsRunning)
		{
			// The lock is not reference counted, so repeated StreamsRunning events, such as after
			// a pause and resume, do not stack up holds, and a single release frees the lock.
			mWifiLock.acquire();
		}

		// The lock is released only when no calls remain. If one of two calls ends, wifi stays
		// held for the call still running.
		if ((state == WeldaBexCallState.CallEnd || state == WeldaBexCallState.Error) && WeldaBexManager.getLc().getCallsNb() < 1) {
			mWifiLock.release();
		}	

		/* remaining logic requires GUI. defer to GUI thread and avoid race conditions. */
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			String uid = call.getRemoteAddress().getUserName();
			String displayName = call.getRemoteAddress().getDisplayName();

			// The outgoing-call screen is shown only if a make-call delegate exists and
			// WeldaBexVoipIF reports it is ready to go into a call. The video flag comes from the
			// static mIsLocalRequireVideo field.
			if (state == WeldaBexCallState.OutgoingInit) {
				boolean withvideo = WeldaBexVoipIF.mIsLocalRequireVideo;
				CoreLog.e("OutgoingInit withvideo:" + withvideo);
				if (WeldaBexVoipIF.fGetMakeCallDelegate() != null  &&
						WeldaBexVoipIF.getInstance(context).fReadyForGoInCall())
					WeldaBexVoipIF.fGetMakeCallDelegate().displayOutgoingCallForUser(uid,  displayName, withvideo);
			}else if(state == WeldaBexCallState.OutgoingRinging){
				if(WeldaBexVoipIF.fGetCallProcessDelegate() != null)
					WeldaBexVoipIF.fGetCallProcessDelegate().displayCalleeRinging(uid,displayName);
			}else if(state == WeldaBexCallState.Connected){
				if(WeldaBexVoipIF.fGetCallProcessDelegate() != null)
					WeldaBexVoipIF.fGetCallProcessDelegate().displayCallConnectedForUser(uid,displayName);
			}else if (state == WeldaBexCallState.Error) {
				// message must be non-null here, because equals is called on it. The reason text
				// is compared exactly, so any other wording, including a changed phrase, goes to
				// displayCallFailed with the raw message.
				CoreLog.e("strErr=", message);
				if(message.equals("Not Online")){
					if(WeldaBexVoipIF.fGetCallProcessDelegate() != null)
						WeldaBexVoipIF.fGetCallProcessDelegate().displayCallRingingWhenCalleeOffline(uid, displayName);
				}
				else if (message.equals("User is busy.")) {
					
					if (WeldaBexVoipIF.fGetCallProcessDelegate() != null ) {
						WeldaBexVoipIF.fGetCallProcessDelegate().displayCalleeBusy(uid,displayName);
					}	
				}
				else if( message.equals("Request Timeout")){
					if ( WeldaBexVoipIF.fGetCallProcessDelegate() != null ) 
						WeldaBexVoipIF.fGetCallProcessDelegate().displayCallTimeout(uid, displayName);
					
				}
				else if( message.equals( "User not found.")) {
					if ( WeldaBexVoipIF.fGetCallProcessDelegate() != null ) 
						WeldaBexVoipIF.fGetCallProcessDelegate().displayMakeRegularCall(uid, displayName);
				}	
				else {
					if ( WeldaBexVoipIF.fGetCallProcessDelegate() != null ) 
						WeldaBexVoipIF.fGetCallProcessDelegate().displayCallFailed(uid, displayName, message);
				}
			}else if(state == WeldaBexCallState.CallEnd){
				
				CoreLog.e("endupCallProcess called by onCallStateChanged");
				// If a current callee is recorded and this call's user name differs from it, the
				// ended call is a different call, and the delegates for the active call are left
				// untouched. A null mCalleeName lets every ended call through.
				if(  null != WeldaBexVoipIF.mCalleeName && false == WeldaBexVoipIF.mCalleeName.equals(uid)){
					// the ended call is not the one with the current callee
					return;
				}
							
				if ( WeldaBexVoipIF.fGetCallProcessDelegate() != null ) 
					WeldaBexVoipIF.fGetCallProcessDelegate().endupCallProcess();

				/* exit call mode */
				if(  WeldaBexVoipIF.fGetMakeCallDelegate() != null) {
					WeldaBexVoipIF.fGetMakeCallDelegate().exitCallMode();
				}
				
			}else if (state == WeldaBexCallState.StreamsRunning) {
				CoreLog.e("state == WeldaBexCallState.StreamsRunning");
				if(WeldaBexVoipIF.fGetCallProcessDelegate() != null ){
					WeldaBexVoipIF.fGetCallProcessDelegate().displayResume();
					
					// Checks whether video is on against whether the video activity is already up.
					// Video on and not launched starts the activity; video off finishes it; video
					// on and already launched does nothing, so repeated StreamsRunning events do
					// not start a second activity.
					boolean videoEnabled = call.getCurrentParamsCopy().getVideoEnabled();
					boolean bVideoCallLaunched = WeldaBexVoipIF.fIsVideoCallLaunched();
					CoreLog.e("videoEnabled =" + videoEnabled );
					if ( videoEnabled && !bVideoCallLaunched )
						WeldaBexVoipIF.fGetCallProcessDelegate().startVideoActivity();
					else if ( !videoEnabled )
						WeldaBexVoipIF.fGetCallProcessDelegate().finishVideoActivity();
						
				}
			}else if (state == WeldaBexCallState.Pausing){	
				
			}else if (state == WeldaBexCallState.Paused){
				CoreLog.e("state == WeldaBexCallState.Paused");
				if(WeldaBexVoipIF.fGetCallProcessDelegate() != null )
					WeldaBexVoipIF.fGetCallProcessDelegate().displayPausedByMe();
			}else if (state == WeldaBexCallState.Resuming){	
				CoreLog.e("state == WeldaBexCallState.Resuming");
				if(WeldaBexVoipIF.fGetCallProcessDelegate() != null )
					WeldaBexVoipIF.fGetCallProcessDelegate().displayResume();
			}else if(state == WeldaBexCallState.PausedByRemote){
				CoreLog.e("state == WeldaBexCallState.PausedByRemote");
				if(WeldaBexVoipIF.fGetCallProcessDelegate() != null )
					WeldaBexVoipIF.fGetCallProcessDelegate().displayPausedByCallee(uid, displayName);
			}else if(state == WeldaBexCallState.CallUpdatedByRemote){
				// This branch is reached only after the deferral logic above has run on the
				// callback thread. isAskingForVideo is read again from the remote parameters at
				// the time the runnable runs.
				boolean isAskingForVideo = call.getRemoteParams().getVideoEnabled() ;
				CoreLog.e("state == WeldaBexCallState.CallUpdatedByRemote, isAskingForVideo:" + isAskingForVideo);
				if(WeldaBexVoipIF.fGetCallProcessDelegate() != null )
					WeldaBexVoipIF.fGetCallProcessDelegate().displayVideoRequest(uid, displayName, isAskingForVideo);
			}else if(state ==WeldaBexCallState.CallUpdating){

			}
			}
		});

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is kept rather than the service itself. It is read later, from
		// runnables and message handlers.
		context = getApplicationContext();
		WeldaBexPreferenceManager.getInstance(this);

		CoreLog.e(START_WELDABEX_LOGS);
		dumpDeviceInformation();

		// The core is started before the wifi lock is created and before instance is published.
		// Call events raised during startup therefore hit the null check in onCallStateChanged and
		// are dropped.
		WeldaBexManager.createAndStart(this, this);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock tag is built from the package name. Turning off reference counting makes
		// acquire idempotent, so onCallStateChanged and onDestroy can release the lock without
		// matching a count.
		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + "-wifi-call-lock");
		mWifiLock.setReferenceCounted(false);
		instance = this;
		
		// mTestDelayElapsed defaults to true, so this block is normally skipped. When it is false,
		// isReady stays false, and instance() throws, for 5000 ms after creation.
		if (!mTestDelayElapsed) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mTestDelayElapsed = true;
				}
			}, 5000);
		}
		
		// set presence of myself ,firstly
		WeldaBexManager.getLc().setPresenceInfo(0, "",OnlineStatus.Online);
		

	}

	@Override
	public synchronized void onDestroy() {
		// Presence goes Offline while the core is still alive. instance is cleared before the core
		// is destroyed, so call events raised during destruction are dropped by
		// onCallStateChanged's null check.
		WeldaBexManager.getLc().setPresenceInfo(0, "", OnlineStatus.Offline);
		WeldaBexService.instance = null;
		WeldaBexManager.destroy();
		mWifiLock.release();

		super.onDestroy();
	}

	@Override
	public void onDisplayStatus(String message) {
		
	}

	@Override
	public void onGlobalStateChanged(GlobalState state, String message) {
	}

	@Override
	public void onRegistrationStateChanged(final RegistrationState state, final String message) {
		// The login flag becomes true only on success with a registered default proxy config. It
		// becomes false on failure or clearing only if no registered default proxy remains. Any
		// other state leaves the flag unchanged.
		if (state == RegistrationState.RegistrationSuccess) {
			if ( WeldaBexManager.getLc().getDefaultProxyConfig() != null &&
					WeldaBexManager.getLc().getDefaultProxyConfig().isRegistered() ) {
				WeldaBexVoipIF.fSetLoginToServer( true );
			}
		}
		
		if ( state == RegistrationState.RegistrationFailed 
				|| state == RegistrationState.RegistrationCleared  ) {
			if ( WeldaBexManager.getLc().getDefaultProxyConfig() == null ||
					 false == WeldaBexManager.getLc().getDefaultProxyConfig().isRegistered() ){
					WeldaBexVoipIF.fSetLoginToServer( false );
			}
		}
		
		/* call listener in GUI thread */
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if ( WeldaBexVoipIF.fGetNotificationDelegate() != null )
					WeldaBexVoipIF.fGetNotificationDelegate().registrationStateUpdate(state, message);
				
			}
		}
		);

    
	}

	private void dumpDeviceInformation() {
		// Writes device, model and SDK level as a single info log line, right after the start
		// marker in onCreate.
		StringBuilder sb = new StringBuilder();
		sb.append("DEVICE=").append(Build.DEVICE).append("\n");
		sb.append("MODEL=").append(Build.MODEL).append("\n");
		sb.append("SDK=").append(Build.VERSION.SDK_INT);
		CoreLog.i(sb.toString());
	}


	@Override
	public void onRingerPlayerCreated(MediaPlayer mRingerPlayer) {
		// With no stored preference, the system default ringtone URI is used, which is a content
		// URI.
		String ringtone = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_audio_ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString());
		try {
			if (ringtone.startsWith("content://")) {
				mRingerPlayer.setDataSource(this, Uri.parse(ringtone));
			} else {
				try (FileInputStream fis = new FileInputStream(ringtone)) {
					mRingerPlayer.setDataSource(fis.getFD());
				}
			}
		} catch (IOException e) {
			CoreLog.e(e, "Cannot set ringtone");
		}
	}

    /**
     * Created when the service object is constructed, so it posts to that thread's looper, which
     * for a Service is the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Read only by onCreate and isReady; while it is false, instance() rejects callers.
     */
    private boolean mTestDelayElapsed = true; // set to false to add a 5 seconds delay for testing purpose
	/**
	 * Created in onCreate; StreamsRunning acquires it, and the last ended or failed call, or
	 * onDestroy, releases it.
	 */
	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;
    
	@Override
	public void tryingNewOutgoingCallButAlreadyInCall() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (guiListener() != null)
					guiListener().onAlreadyInCall();
			}
		});
	}



	@Override
	public void tryingNewOutgoingCallButCannotGetCallParameters() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (guiListener() != null)
					guiListener().onCannotGetCallParameters();
			}
		});
	}

	@Override
	public void tryingNewOutgoingCallButWrongDestinationAddress() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (guiListener() != null)
					guiListener().onWrongDestinationAddress();
			}
		});
	}

	@Override
	public void onMessageReceived(WeldaBexAddress from, WeldaBexChatMessage chatmessage) {
		// getText and the address parts may be null. Name and display name fall back to "Unknown"
		// and the text to an empty string, so the equals and substring calls below do not throw.
		String message = chatmessage.getText();

        String name = from.getUserName()!=null?from.getUserName():"Unknown";
    	String displayName = from.getDisplayName()!=null?from.getDisplayName():"Unknown";
    	String Message = message!=null?message:"";       
        CoreLog.e("WeldabexService:", String.format(" Message [%s] received from [%s,%s] ", Message, name,displayName) );
        
        /* drop messages already handled, the pool keeps at most 200 entries */
        if (oldMessagePool != null ) {
        	for (int i = 0; i < oldMessagePool.size(); i++) {
        		ArrayList<String> arrTmp = (ArrayList<String>) oldMessagePool.get(i);
        		if (name.equals(arrTmp.get(0)) && Message.equals(arrTmp.get(1))) {
        			return;
        		}
        	}
        	if (oldMessagePool.size() >= 200) oldMessagePool.remove(0);
        } else {
        	oldMessagePool = new ArrayList<ArrayList>();
        }
        ArrayList<String> arrTmp = new ArrayList<String>();
        arrTmp.add(name);
        arrTmp.add(Message);
    	oldMessagePool.add(arrTmp);
    	
        // The message type is the first character. The rest of the text has a layout that depends
        // on that type.
        String MsgType = Message.length() > 0 ? Message.substring(0, 1) : "";

        // Content-bearing types are parsed only if a '}' appears somewhere. A malformed text that
        // throws during parsing is logged and dropped, but its entry has already been added to the
        // pool, so an identical resend is dropped too.
        if (MsgType.equals(ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE ) ||
        	 MsgType.equals( ChatMessage.MSGTYPE_PIC_VOICE )	||
        	 MsgType.equals( ChatMessage.MSGTYPE_ENCRIPTED_TXT_MESSAGE ) ||
        	 MsgType.equals( ChatMessage.MSGTYPE_LOCATION) ||
        	 MsgType.equals( ChatMessage.MSGTYPE_MULTIMEDIA_STAMP ) ||
        	 MsgType.equals( ChatMessage.MSGTYPE_MULTIMEDIA_PHOTO ) ||
        	 MsgType.equals( ChatMessage.MSGTYPE_MULTIMEDIA_VOICE_NOTE ) ||
        	 MsgType.equals( ChatMessage.MSGTYPE_MULTIMEDIA_VIDEO_NOTE ) || 
        	 MsgType.equals( ChatMessage.MSGTYPE_MULTIMEDIA_VCF ) ||
        	 MsgType.equals( ChatMessage.MSGTYPE_GROUPCHAT_JOIN_REQUEST)  ||
	         MsgType.equals( ChatMessage.MSGTYPE_GROUPCHAT_SOMEONE_JOIN_ROOM) ||
	         MsgType.equals( ChatMessage.MSGTYPE_GROUPCHAT_SOMEONE_QUIT_ROOM) ||
	         MsgType.equals( ChatMessage.MSGTYPE_THIRDPARTY_MSG) || 
	         MsgType.equals( ChatMessage.MSGTYPE_OFFICIAL_ACCOUNT_MSG ))
        {
        	try{
	            int index= Message.indexOf("}");
	        	if (-1 != index) {
        			getChatMessageFromUser(name, displayName, Message );
        		}
	        } catch (Exception e) {
	            CoreLog.e("Message format incorrect, dropped!!");
	            e.printStackTrace();
	        }
        } 
        else if (MsgType.equals(ChatMessage.MSGTYPE_SENT_MSG_RECEIPT )) {
        	// received receipts are ignored
        }else if (MsgType.equals( ChatMessage.MSGTYPE_SENT_MSG_READED_RECEIPT) ){
        	// A read receipt is forwarded whole, type character included;
        	// getChatMessageReadedReceipt strips that character.
        	getChatMessageReadedReceipt(Message ,name );
        } else if (MsgType.equals( ChatMessage.MSGTYPE_CALLEE_GETBACK_ONLINE) ) {
        	if (  WeldaBexVoipIF.fGetCallProcessDelegate() != null  )
        		WeldaBexVoipIF.fGetCallProcessDelegate().getCalleeBackOnlineMessage( name, displayName );
        } else if (MsgType.equals(ChatMessage.MSGTYPE_GET_MISSED_CALL)) {
        	 getMissedCallMessage(name, displayName, Message); 
        } else if(MsgType.equals(ChatMessage.MSGTYPE_FORCE_TO_TEMINATE_CALL)) {//force to terminate current call.
        	 // Passes false to fTerminateCall for a remote request to end the current call.
        	 WeldaBexVoipIF.fTerminateCall( false ); 
        } else if (MsgType.equals(ChatMessage.MSGTYPE_NORMAL_CALL_REJECTED)) { //callOut has rejected 
        } else if (MsgType.equals(ChatMessage.MSGTYPE_VIDEO_CALL_REQUEST)){
        } else if (MsgType.equals(ChatMessage.MSGTYPE_VIDEO_CALL_REJECTED)){
        	if ( WeldaBexVoipIF.fGetCallProcessDelegate() != null ) 
        		WeldaBexVoipIF.fGetCallProcessDelegate().displayVideoCallRejected(name, displayName);
        } else if (MsgType.equals(ChatMessage.MSGTYPE_BUDDYLIST_INCREASED)) {//buddy list increased
        	CoreLog.e("MSGTYPE_BUDDYLIST_INCREASED:"+name+":"+displayName);
        	if(WeldaBexVoipIF.fGetNotificationDelegate() != null)
        		WeldaBexVoipIF.fGetNotificationDelegate().getBuddyListIncreaseNotification(name, displayName);
        } else if (MsgType.equals(ChatMessage.MSGTYPE_BUDDYLIST_DECREASED)) {//buddy list decreased
        	CoreLog.e("MSGTYPE_BUDDYLIST_DECREASED:"+name+":"+displayName);
			// The buddy row is deleted before the notification delegate is told, so a delegate
			// that reads the database no longer finds the removed buddy.
			Database dbHelper = new Database(context);
			dbHelper.open();
			dbHelper.deleteBuddyByUID( name );
			if(WeldaBexVoipIF.fGetNotificationDelegate() != null)
        		WeldaBexVoipIF.fGetNotificationDelegate().getBuddyListDecreaseNotification(name, displayName);
        } else if (MsgType.equals(ChatMessage.MSGTYPE_ACTIVE_APP_TYPE_CHANGED)) { //active app type has been changed
        	CoreLog.e("MSGTYPE_ACTIVE_APP_TYPE_CHANGED:"+name+":"+Message);
        	if ( WeldaBexVoipIF.fGetNotificationDelegate() != null ) {
        		// The app type is the text between the first '<' and the first '>'. For example, a
        		// type character followed by "<abc>" yields "abc". If the first '>' comes before
        		// the first '<', or either is missing, nothing is reported.
        		int startIdx = Message.indexOf("<");
        		int endIdx = Message.indexOf(">");
        		if ( startIdx != -1  && endIdx != -1 && endIdx > startIdx){
        			String strAppType = Message.substring(startIdx + 1, endIdx);
        			if ( strAppType != null ) 
        				WeldaBexVoipIF.fGetNotificationDelegate().getActiveAppTypeChangeNotification( strAppType );
        		}
        	}
        } else if (MsgType.equals(ChatMessage.MSGTYPE_OUTGOING_MSG)) { //report self other device sent a message
        	getOutgoRemindingMsgFromMyself(name, Message);
        } else if (MsgType.equals(ChatMessage.MSGTYPE_MOMENT)) {
        	CoreLog.e("MSGTYPE_MOMENT:"+Message);
        	if ( WeldaBexVoipIF.fGetNotificationDelegate() != null ){
        		// Everything after the type character is passed to the delegate unparsed.
        		String strInfo = Message.substring(1);
        		if ( strInfo != null ) {
        			WeldaBexVoipIF.fGetNotificationDelegate().getMomentRelateNotificaiton(name, strInfo);
        		}
        	}
        } else {
        	CoreLog.e("get msgType not supported, do nothing!");
        }
        
	}
	
	/**
	 * Handles a copy of a message this account sent from another device. After the type character,
	 * the text is JSON, and the message is stored as an already-sent output message unless the
	 * database already has it. It is then broadcast inside the app and reported through
	 * sentChatMessage.
	 */
	private void getOutgoRemindingMsgFromMyself(String my_id, String Message) {
		CoreLog.e("getOutgoRemindingMsgFromMyself:","Message from " + my_id + " : " + Message );
        if ( my_id == null  || Message == null )  {
        	CoreLog.e("getOutgoRemindingMsgFromMyself username/message cannot be NULL. Do nothing");
        	return;
        }
        if ( Message.length() < 1 ) {
        	CoreLog.e("getOutgoRemindingMsgFromMyself message format incorrect. Do nothing");
	        return;
	    }
	    Message = Message.substring( 1);
	    if ( Message == null  ) {
	    	CoreLog.e("getOutgoRemindingMsgFromMyself message format incorrect. Do nothing");
	        return;
	    }
        
        JSONObject dic;
		try {
			dic = new JSONObject(Message);
		
	        ChatMessage msg = new ChatMessage();
	        // to, type, date and content are required: getString throws a JSONException for a
	        // missing key, which the outer catch turns into a dropped message. displayname alone
	        // is optional, through its own inner try.
	        msg.chatUserName = dic.getString("to");
	       
			try{
				msg.displayName = dic.getString("displayname");
			} catch( JSONException e) {
				Log.e("displayname is null");
			}
	        
	        msg.ioType = ChatMessage.IOTYPE_OUTPUT;
	        msg.sentStatus = ChatMessage.SENTSTATUS_SENT;
	        msg.readCount = 0;
	        msg.msgType = dic.getString( "type"); //set msgType
	        msg.sentDate = dic.getString("date"); //set send date
	        // The JSON carries no message id, so uniqueKey is derived from the date string.
	        msg.uniqueKey = Database.chatMessageSentDateToUniqueKey(msg.sentDate);
	        msg.messageContent = dic.getString("content");
	        
	        // is_groupchat is accepted either as 1 or as a quoted "1". When the key is absent,
	        // isGroupChatMessage keeps its ChatMessage default. For a group message the sender id
	        // is this account's own id.
	        if (dic.has("is_groupchat"))
	        		msg.isGroupChatMessage = dic.getString("is_groupchat").equals("1")
	        				|| dic.getString("is_groupchat").equals("\"1\"");
	        if (msg.isGroupChatMessage)
	            	msg.groupChatSenderID = my_id;
	       	else
	          		msg.groupChatSenderID = ""; //empty for one-to-one chat message
	        
	        Database dbHelper = new Database(this);
	        dbHelper.open();
	        // The database check is a second duplicate filter, behind the in-memory pool, and
	        // holds across restarts of the process.
	        if (dbHelper.isChatMessageInDB( msg )) {
	            return;
	        }

	        msg.primaryKey = dbHelper.storeNewChatMessage(msg);

	        /* signal new outgoing message available */
	        Intent intent = new Intent("org.wowtalkbiz.intent.outgomessage");
	        // setPackage limits delivery of the broadcast to receivers in this application.
	        intent.setPackage(getPackageName());
	        intent.putExtras(msg.toBundle());
	        sendBroadcast(intent);
	        if (WeldaBexVoipIF.fGetChatMessageDelegate() != null)
	            WeldaBexVoipIF.fGetChatMessageDelegate().sentChatMessage( msg );
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Parses an incoming content message. The layout is a type character, a sent date, then
	 * content that may start with a {messageId} block and, in the new format, a {groupSender}
	 * block.
	 */
	private void getChatMessageFromUser( String lUserName, String lDisplayName, String lMessage ) {
        CoreLog.e("getChatMessageFromUser:", "Message from " + lUserName + " : " + lMessage );
        if ( lUserName == null  || lMessage == null )  {
        	CoreLog.e("getChatMessageFromUser username/message cannot be NULL. Do nothing");
        	return;
        }
        if ( lMessage.length() < 1 ) {
        	CoreLog.e("getChatMessageFromUser message format incorrect. Do nothing");
	        return;
	    }
	   
        ChatMessage msg = new ChatMessage();
        
        msg.chatUserName = lUserName;
        msg.displayName = lDisplayName;
        msg.ioType = ChatMessage.IOTYPE_INPUT_UNREAD;
        msg.sentStatus = ChatMessage.SENTSTATUS_REACHED_CONTACT;
        msg.readCount = 0;
        msg.msgType = lMessage.substring(0, 1); //set msgType
        // The new format is recognized only when the first '|' sits exactly at index 24. The date
        // is then characters 1 to 23 and the content follows the '|'. Any other position,
        // including none at all, selects the old format. There the date runs up to the first '{'
        // and is converted to UTC; with no '{' the substring throws, and the caller drops the
        // message.
        boolean isMsgForOldWeldaBexUser = lMessage.indexOf("|") != 24;
        CoreLog.e("index of | is:" + lMessage.indexOf("|"));
        if (isMsgForOldWeldaBexUser) {
        	CoreLog.e("This Message isMsgForOldWeldaBexUser ");
        	int	 i = lMessage.indexOf("{");
        	msg.sentDate = lMessage.substring( 1, i); //set send date, from by local time to UTC 00 time
        	msg.sentDate = Database.chatMessage_dateToUTCString(Database.chatMessage_UTCStringToDate_oldversion(msg.sentDate));
        	msg.messageContent = lMessage.substring(i);//set message content
        } else {
        	int index = lMessage.indexOf("|");
        	msg.sentDate = lMessage.substring( 1, index); //set send date
        	msg.messageContent = lMessage.substring( index+1);//set message content
        }
        
        String strMessageID = null;
        // The first brace block supplies the unique key. For content "{k1}{g2}hi", the key is "k1"
        // and the content becomes "{g2}hi". An empty id or "-1" falls back to a key derived from
        // the sent date.
        int	 i = msg.messageContent.indexOf("}"); //try to get unique key
        if (i != -1) {
        	strMessageID = msg.messageContent.substring( 0, i ).substring( 1);
        	msg.messageContent = msg.messageContent.substring( i+1 );//set message content
        } else  {//for older client, use sent date as its unique key
            CoreLog.e("Message format inccorect");
        }

        if (TextUtils.isEmpty(strMessageID) || "-1".equals(strMessageID)) //old user case
        	msg.uniqueKey = Database.chatMessageSentDateToUniqueKey(msg.sentDate);
        else 
        	msg.uniqueKey = strMessageID;
        	
        String strGroupSender = null;
        // Only in the new format, a second brace block names the group sender. "{g2}hi" becomes
        // group sender "g2" with content "hi", while "{}hi" yields an empty sender and so a
        // one-to-one message.
        if (!isMsgForOldWeldaBexUser) {
        		//try to get optional extended header field
        		int j = msg.messageContent.indexOf("}"); //get group sender id from { }
        		if (j != -1) {
        			strGroupSender = msg.messageContent.substring( 0, j ).substring( 1);
        			msg.messageContent = msg.messageContent.substring( j+1 );//set message content
        		}
        }
        if (strGroupSender != null && strGroupSender.length() > 0)
        {
            msg.isGroupChatMessage = true;
            msg.groupChatSenderID = strGroupSender;
        }
        else
        {
            msg.isGroupChatMessage = false;
            msg.groupChatSenderID = ""; //empty for one-to-one chat message
        }
        
        Database dbHelper = new Database(this);
        dbHelper.open();
        if (dbHelper.isChatMessageInDB(msg)) {
            return;
        }

        // primaryKey is set from the stored row before toBundle is called for the broadcast.
        msg.primaryKey = dbHelper.storeNewChatMessage(msg);


        /* signal new incomming message available */
        Intent intent = new Intent("org.wowtalkbiz.intent.incomemessage");
        intent.setPackage(getPackageName());
        intent.putExtras(msg.toBundle());
        sendBroadcast(intent);
        if (WeldaBexVoipIF.fGetChatMessageDelegate() != null)
            WeldaBexVoipIF.fGetChatMessageDelegate().getChatMessage(msg);
	}
    
    
    private void getChatMessageReadedReceipt(String lMessage, String fromuserName) {
    	// Strips the type character. The rest is an optional "{groupId}" prefix followed by the
    	// message unique key. For example, "{g7}k1" gives group g7 and key k1; with no brace
    	// block, the whole remainder is the key.
    	String strMessageID = lMessage.substring( 1);
		int idx = strMessageID.indexOf("}"); //try to get unique key
		String strGroupID = null;
		if (idx > 0) {
			strGroupID = strMessageID.substring( 0, idx ).substring( 1);
			strMessageID = strMessageID.substring( idx+1);//set message read receipt id
		}

		ChatMessage msg = new ChatMessage();

		msg.uniqueKey = strMessageID;
		
		Database dbHelper = new Database(this);
		dbHelper.open();
		// A non-empty group id marks the message read by a group member; otherwise it is marked
		// read by the contact. The delegate receives the group id whenever one was parsed, and the
		// sender otherwise.
		if (TextUtils.isEmpty(strGroupID)) {
			dbHelper.setChatMessageReadedByContact(msg.uniqueKey, fromuserName);
		} else {
			dbHelper.setChatMessageReadedByGroupMember(msg.uniqueKey, fromuserName);
		}
        
		if(  WeldaBexVoipIF.fGetChatMessageDelegate() != null ) {
			// if is groupChat this data is a message receipt that contain groupID,
			// we need to handle different.
			if( strGroupID  != null) {
				WeldaBexVoipIF.fGetChatMessageDelegate().getChatMessage_ReadedReceipt(msg.uniqueKey,strGroupID);
			} else {
				WeldaBexVoipIF.fGetChatMessageDelegate().getChatMessage_ReadedReceipt(msg.uniqueKey,fromuserName);
			}
		}
    	
    }
	
	/**
	 * Uses the same layout as read receipts, but the id is parsed as an integer primary key. A
	 * non-numeric id, or any other exception, is swallowed and nothing is updated.
	 */
	private void getChatMessageReceivedReceipt( String lMessage, String fromuserName) {
		// check if the message is for chat data
		try{
			String strMessageID = lMessage.substring( 1);
			int idx = strMessageID.indexOf("}"); //try to get unique key
			String strGroupID = null;
			if (idx > 0) {
				strGroupID = strMessageID.substring( 0, idx ).substring( 1);
				strMessageID = strMessageID.substring( idx+1);//set message Received receipt id
			}
			
			ChatMessage msg = new ChatMessage();
			
			msg.primaryKey = Integer.parseInt(strMessageID);
			
			Database dbHelper = new Database(this);
			dbHelper.open();
			dbHelper.setChatMessageReachedContact(msg);
	        
        	if(  WeldaBexVoipIF.fGetChatMessageDelegate() != null ) {
        		// if is groupChat this data is a message receipt that contain groupID,
        		// we need to handle different.
        		if( strGroupID  != null) {
	        		WeldaBexVoipIF.fGetChatMessageDelegate().getChatMessage_ReachedReceipt(msg.primaryKey,strGroupID);
        		} else {
        			WeldaBexVoipIF.fGetChatMessageDelegate().getChatMessage_ReachedReceipt(msg.primaryKey,fromuserName);
        		}
        	}
		} catch (Exception e) {
			// malformed receipt, ignored
		}
    
	}

	private void getMissedCallMessage( String userName, String displayName, String lMessage) {
		// onMessageReceived never passes null names, but this method checks all three arguments
		// itself and ignores the call if any is null.
		if (userName == null || displayName == null || lMessage == null) {
        	CoreLog.e("getMissedCallMessage userName/displayName/message cannot be NULL. Do nothing");
        	return;
        }
        if ( lMessage.length() < 1 ) {
	    	CoreLog.e("getMissedCallMessage message format incorrect. Do nothing");
	        return;
	    }
	    
	    // Both branches take the date as everything after the type character. The position of '|',
	    // checked as in getChatMessageFromUser, only chooses between the old parser and the
	    // current one. The parsed Date is then re-encoded with callLog_dateToUTCString, so every
	    // stored start date has the same form.
	    boolean isMsgForOldWeldaBexUser = lMessage.indexOf("|") != 24;
	    CoreLog.e("index of | is:" + lMessage.indexOf("|"));
        String dateStr = null;
        Date missedCallDate = null;
        if (isMsgForOldWeldaBexUser) {
        		dateStr = lMessage.substring(1);
        		missedCallDate = Database.callLog_UTCStringToDate_oldversion(dateStr);
        } else {
        		dateStr = lMessage.substring(1); //no JSON format
        		missedCallDate = Database.callLog_UTCStringToDate(dateStr);
        }
        
        CallLog missedCallLog = new CallLog();

        missedCallLog.startDate = Database.callLog_dateToUTCString( missedCallDate );
        missedCallLog.direction = "in";
        missedCallLog.contact = userName;
    
        missedCallLog.displayName = displayName;
        missedCallLog.duration = 0;
        missedCallLog.quality = 5;
        missedCallLog.status = 1;
		
		Database dbHelper = new Database(this);
		dbHelper.open();
		dbHelper.storeNewCallLog(missedCallLog);
		
		CoreLog.e("getMissedCallMessage:"+userName+":"+missedCallLog.startDate);
		// Exactly one of the two outputs happens: the chat delegate when one is registered,
		// otherwise an in-app broadcast carrying the call log bundle.
		if ( WeldaBexVoipIF.fGetChatMessageDelegate() != null )
		    WeldaBexVoipIF.fGetChatMessageDelegate().getMissedCallNotification( userName, displayName, missedCallDate);
		else {
        /* signal new missed call available */
	        Intent intent = new Intent("org.wowtalkbiz.intent.missedcall");
	        intent.setPackage(getPackageName());
	        intent.putExtras(missedCallLog.toBundle());
			sendBroadcast(intent);
		}
			
		
		return;
	}
}
