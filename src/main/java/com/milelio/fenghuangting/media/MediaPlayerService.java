/*
 * Android service that owns the player engine, runs playback commands that arrive as intent
 * actions, passes engine events on to a UI listener, shows an ongoing notification and pauses or
 * resumes around phone calls. onCreate builds the engine, publishes the service and the engine
 * through LogicFace, picks up any pending UI listener and registers the call-state listener. In
 * onStart, the alarm and timer-removal actions act at once; the other actions first make sure the
 * engine holds LogicFace's current playlist. hasStart and pausedForCall are shared by the engine
 * listener and the phone listener to decide when a call may pause or resume playback.
 */
package com.milelio.fenghuangting.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.milelio.fenghuangting.R;
import com.milelio.fenghuangting.logic.FusionCode;
import com.milelio.fenghuangting.logic.LogicFace;
import com.milelio.fenghuangting.logic.PageManager;
import com.milelio.fenghuangting.ui.activity.ChapterListActivity;
import com.milelio.fenghuangting.ui.activity.download.DownloadedListActivity;
import com.milelio.fenghuangting.ui.activity.more.FavListActivity;
import com.milelio.fenghuangting.ui.bean.Playlist;

public class MediaPlayerService extends Service {

    /**
     * Values that onStart compares, with equals, against the action of the intent that started the
     * service.
     */
    public static final String ACTION_REMOVE_TIMERTASK = "remove_task"; 
	public static final String ACTION_ALARM = "alarm";
	public static final String ACTION_CHOOSE = "choose";    
    public static final String ACTION_BIND_LISTENER = "bind_listener";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_NOTIFY_OP = "notify_op";
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_PREV = "prev";
    public static final String ACTION_SEEKTO = "seek_to";
    
    private PlayerEngine mPlayerEngine;
    private NotificationManager mNotificationManager = null;
    private PlayerEngineListener mRemoteEngineListener;
    
    /**
     * Turns true at the first onTrackStart and is never reset, so call-state changes neither pause
     * nor resume playback before any track has started.
     */
    private boolean hasStart;
    /** Set when a call paused playback, so that only then does its end resume it. */
    private boolean pausedForCall;
    private PhoneStateListener phoneListener;
    
    private Notification notification;
	private PendingIntent contentIntent;
	
	private RemoteViews remoteView;

	@Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; other code reaches it through start
        // intents or through the reference stored in LogicFace.
        return null;
    }

	@Override
    public void onCreate() {
        super.onCreate();       
        // Publishes this instance so other code can call showNotification, removeNotify or
        // setUiListener directly.
        LogicFace.getInstance().service = this;
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mPlayerEngine = new PlayerEngineImpl();
        
        // Engine events go through the local listener, on to the UI listener set before the service
        // was up, if any, and then to the one setUiListener gives.
        mPlayerEngine.setListener(mLocalEngineListener);
        // May be null, in which case engine events are dropped until setUiListener supplies a
        // listener.
        mRemoteEngineListener = LogicFace.getInstance().fetchPlayerEngineListener();
        
        LogicFace.getInstance().setConcretePlayerEngine(mPlayerEngine);
        
        setTelphoneListener();
    }

	
	@Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // A null intent or a null action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
            	
            	// Returns before updatePlaylist, so an alarm stops playback and removes the
            	// notification without loading a newer playlist; isSleep is cleared so the sleep
            	// state is off afterwards.
            	if (action.equals(ACTION_ALARM)) {
            		mPlayerEngine.stop();
            		removeNotify();
            		LogicFace.getInstance().isSleep = false;
            		return;
            	}
            	
            	if (action.equals(ACTION_REMOVE_TIMERTASK)) {
            		mPlayerEngine.removeTimeTask();
            		return;
            	}
            	
            	// Runs before every remaining command, so play, next, prev, seek and choose act on
            	// the playlist LogicFace holds now.
            	updatePlaylist();
            	
            	if (action.equals(ACTION_STOP)) {
            		mPlayerEngine.stop();
            		return;
            	}
                
                if (action.equals(ACTION_PLAY)) {
                    mPlayerEngine.play();
                    return;
                }
                
                if (action.equals(ACTION_NEXT)) {
                	mPlayerEngine.next();
                	return;
                }
                
                if (action.equals(ACTION_PREV)) {	
                	mPlayerEngine.prev();                		
                	return;
                }
                
                if (action.equals(ACTION_SEEKTO)) {
                	// The extra key is spelled "positon", and a missing extra gives 0.
                	int positon = intent.getIntExtra("positon", 0);
                	mPlayerEngine.seekTo(positon);
                	return;
                }
                
                if (action.equals(ACTION_CHOOSE)) {
                	// Uses the same "positon" key, here read as a playlist index, which defaults
                	// to 0.
                	int positon = intent.getIntExtra("positon", 0);
                	mPlayerEngine.choose(positon);
                	return;
                }
                
            }
        }        
    }

	private void updatePlaylist(){
		// This is a reference comparison. Only a different playlist object, not changed contents,
		// makes the engine reopen it.
		if(mPlayerEngine.getPlaylist() != LogicFace.getInstance().fetchPlaylist()){
    		mPlayerEngine.openPlaylist(LogicFace.getInstance().fetchPlaylist(), 0);
    	}		
	}
	
    /**
     * Each callback reads mRemoteEngineListener when the event fires, so a listener swapped in by
     * setUiListener receives every event from then on.
     */
    private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

        @Override
        public void onTrackBuffering(int persent) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackBuffering(persent);
            }            
        }

        @Override
        public void onTrackChanged(Playlist list) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackChanged(list);
            }
        }

        @Override
        public void onTrackPause() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackPause();
            }
        }

        @Override
        public void onTrackProgress(int position, int duration) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackProgress(position, duration);
            }            
        }

        @Override
        public void onTrackStart() {
        	
        	if(!hasStart){
        		hasStart = true;
        	}
        	
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStart();
            }
        }

        @Override
        public void onTrackStop() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStop();
            }
        }

        @Override
        public void onTrackStreamError(int what) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStreamError(what);
            }        
        }
        
		@Override
		public void onSelected(int index) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onSelected(index);
			}
		}
    };
    
    /**
     * One Notification and one RemoteViews are built once and reused; posting under id 0 replaces
     * the previous notification, and removeNotify cancels that same id.
     */
    public void showNotification(String bookName, String chapterName) {
		if (notification == null) {
			notification = new Notification();			
		}
		
		// FLAG_ONGOING_EVENT marks it as ongoing, so it stays until removeNotify cancels it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.icon = R.drawable.push;
		if (remoteView == null) {
			remoteView = new RemoteViews(getPackageName(), R.layout.notification);
		}
		String temp_name = "所属标题:" + bookName;
		remoteView.setTextViewText(R.id.playing_title, temp_name);
		String chapter_name = "正在播放：" + chapterName;
		remoteView.setTextViewText(R.id.playing_chapter, chapter_name);
		
		Intent intent = new Intent();
		int page_type = PageManager.getInstance().getPageType();
		// The page type chooses the activity a tap opens; for any other value the intent gets no
		// target class and no extras.
		switch (page_type) {
		case FusionCode.TAG_CHAPTER : 
			intent.putExtra("id", PageManager.getInstance().getBId());
			intent.putExtra("name", PageManager.getInstance().getBName());
			intent.putExtra("isSecondList", "1");
			intent.setClass(this, ChapterListActivity.class); 
			break;
		case FusionCode.TAG_DOWNPAGE : 
			intent.putExtra("id", PageManager.getInstance().getBId());
			intent.putExtra("name", PageManager.getInstance().getBName());
			intent.setClass(this, DownloadedListActivity.class); 
			break;
		case FusionCode.TAG_FAV : 
			intent.setClass(this, FavListActivity.class); 
			break;
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, each call updates the extras of the one
		// pending intent, so a tap opens the page from the most recent call.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView = remoteView;
		notification.contentIntent = contentIntent;
		mNotificationManager.notify(0, notification);
	}
	
	public void removeNotify() {
		mNotificationManager.cancel(0);
	}
    
    /**
     * Installing a UI listener also syncs the playlist, so the engine matches LogicFace as soon as
     * a UI attaches.
     */
    public void setUiListener(PlayerEngineListener listener) {
        mRemoteEngineListener = listener;
        updatePlaylist();
    }
    
    private void setTelphoneListener() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	phoneListener = new PhoneStateListener() {
    		@Override
    		public void onCallStateChanged(int state, String incomingNumber) {
    			switch (state) {
    			case TelephonyManager.CALL_STATE_IDLE://无电话活动
    				// Resumes only playback that a call paused; a pause or stop of the user's stays.
    				if (mPlayerEngine != null && !mPlayerEngine.isPlaying() && hasStart && pausedForCall) {
    					mPlayerEngine.play();
    				}
    				// Cleared on every idle state, so a later idle state never resumes playback
    				// that the user paused.
    				pausedForCall = false;
    				break;
    			case TelephonyManager.CALL_STATE_OFFHOOK://接听或拨打电话
    				// Ringing and then answering pauses once: ringing pauses and sets
    				// pausedForCall, off-hook then finds nothing playing and leaves the flag set,
    				// and the idle state resumes playback.
    				if (mPlayerEngine.isPlaying() && hasStart) {
    					mPlayerEngine.pause();
    					pausedForCall = true;
    				}
    				break;
    			case TelephonyManager.CALL_STATE_RINGING://来电响铃
    				if (mPlayerEngine.isPlaying() && hasStart) {
    					mPlayerEngine.pause();
    					pausedForCall = true;
    				}
    				break;
    			}
    		}
    	};
    	// The listener is registered once from onCreate and reacts to every call state change
    	// until onDestroy removes it.
    	tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
    	((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    	super.onDestroy();
    }
}
