/*
 * Keeps one client connection to a time-sync server, exchanging one JSON object per line over TCP.
 * getInstance creates, connects and starts at most one instance at a time, held in sThread. run
 * then sends a sync request, arms a watchdog timer and reads server lines until the stream ends or
 * a stop is forced. While the discovery state is offline, the timer repeats sync requests and
 * numbered sync items from one or more responses collect in a SyncEventSet; once the count
 * matches, the state goes online and the items are queued to SmilClientEventHandler. While online,
 * the timer sends pings, play commands are forwarded, and any handled line resets the ping
 * counter; a counter passing the limit terminates the connection.
 */
package com.sollario.smilplayer.timesync;

import android.util.Log;

import com.sollario.nativeutils.QbicSmilUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmilClientThread extends Thread {
  private final static String TAG = SmilClientThread.class.getSimpleName();
	private static SmilClientThread sThread = null;
	/**
	 * Interval in ms between watchdog ticks, and the amount each sent sync or ping request adds to
	 * its counter.
	 */
	private final static int TIMEOUT = 10000; 
	/**
	 * A counter above this ends the connection. With no sync reply, requests at 0, 10, 20 and 30 s
	 * raise mSyncTimeout to 40000, so the tick at about 50 s terminates.
	 */
	private final static int INT_MAX_TIMEOUT = 30000; 
	private boolean isForceStop = false;
	private InetAddress mAddress = null;
	private InputStreamReader mInputStreamReader = null;
	private BufferedReader mBufferedReader = null;
	private OutputStreamWriter mOutputStreamWriter = null;
	private BufferedWriter mBufferedWriter = null;
	private Socket mSocket = null;
	/**
	 * Milliseconds of unanswered sync requests. The reader thread zeroes it on each sync response
	 * and the timer thread reads it.
	 */
	private int mSyncTimeout = 0; 
	private int mPingTimeout = 0;
	private Timer mTimer = new Timer();
	private Object mTimerLock = new Object(); 
	private Object mPingLock = new Object(); 
	private Object mSyncLock = new Object(); 
	private SyncEventSet mEventSet = null;
	
	/**
	 * Collects sync items that may span several server responses; items must carry consecutive
	 * 1-based numbers up to the announced total.
	 */
	class SyncEventSet {
	  private int mSyncCmdTotalCnt = 0;
	  private int mCurrentSyncCnt = 0;
	  private ArrayList<JSONObject> mSyncArray = new ArrayList<JSONObject>(); 
	  public SyncEventSet(int syncCmdTotalCnt) {
	    mSyncCmdTotalCnt = syncCmdTotalCnt;
	  }
	  public boolean addEvent(int cmdCnt, JSONObject aObj) {
	    boolean isSuccess = false;
        mSyncArray.add(aObj);
        mCurrentSyncCnt++;
        // The item is stored before the checks, so a rejected item stays in the array; the caller
        // drops the whole set on false. Example: with total 3, items numbered 1, 2 and then 4 fail
        // on the third call, because the count is 3 and the number is 4.
        if (mCurrentSyncCnt != cmdCnt) {
          Log.e(TAG, "incorrect sync number");
        } else if (mCurrentSyncCnt > mSyncCmdTotalCnt) {
          Log.e(TAG, "over than total count");
        } else {
          isSuccess = true;
        }
        return isSuccess;
	  }
	  public boolean isSyncComplete() {
        boolean isComplete = false;
	    if (mCurrentSyncCnt == mSyncCmdTotalCnt) {
	      Log.v(TAG, "sync complete");
	      isComplete = true;
	    }
	    return isComplete;
	  }
	  /**
	   * The sync-start event is queued ahead of the stored items, so the sender looper runs it
	   * first.
	   */
	  public void sendSyncCommand() {
	    JSONObject aStartSync = new JSONObject();
	    try {
	      aStartSync.put("event_type", 
	          QbicSmilUtils.MSG_SMIL_SYNC_START);
	      SmilClientEventHandler.addEvent(aStartSync);
	      for (int i = 0; i < mSyncArray.size(); i++) {
	        SmilClientEventHandler.addEvent(mSyncArray.get(i));
	      }
	    } catch (Exception aEx) {
	      Log.e(TAG, "Handle snedSyncCommand failed", aEx);
	    }
	  }
	};
	
	/**
	 * Connects synchronously with the client timeout. On any failure isForceStop is set, so
	 * getInstance discards the instance without starting it.
	 */
	private SmilClientThread(InetAddress address) {
		mAddress = address;
		mSocket = new Socket();
		InetSocketAddress addr = new InetSocketAddress(mAddress, QbicSmilUtils.SERVER_PORT);
		try {
			mSocket.connect(addr, QbicSmilUtils.INT_CLIENT_CONNECTION_TIMEOUT);
			mInputStreamReader = new InputStreamReader(mSocket.getInputStream());
			mOutputStreamWriter = new OutputStreamWriter(mSocket.getOutputStream());
			mBufferedReader = new BufferedReader(mInputStreamReader);
			mBufferedWriter = new BufferedWriter(mOutputStreamWriter);
		} catch (Exception aEx) {
		  Log.e(TAG, "QbicSmilClientThread constructor:" + aEx.getMessage(), aEx);
			aEx.printStackTrace();
			isForceStop = true;
		}
	}
	
	/**
	 * Nulling mTimer turns later reScheduleTimer calls into no-ops, so a tick racing with
	 * terminate cannot re-arm the watchdog.
	 */
	private void releaseTimer() {
	  synchronized(mTimerLock) {
	    if (mTimer != null) {
	      mTimer.cancel();
	      mTimer.purge();
	      mTimer = null;
	    }
	  }
	}
	
	class MyTimerTask extends TimerTask {
	  @Override
	  public void run() {
	    if (mSyncTimeout > INT_MAX_TIMEOUT) {
	      Log.v(TAG, "sync timeout");
	      synchronized(SmilClientThread.class) {
	        // Terminating closes the socket, which ends the blocked readLine in run.
	        SmilClientThread.this.interrupt();
	        terminate();  
	      }
	    } else if (mPingTimeout > INT_MAX_TIMEOUT) {
	      Log.v(TAG, "ping timeout");
	      synchronized(SmilClientThread.class) {
	        SmilClientThread.this.interrupt();
	        terminate();
	      }
	    } else {
	    	    // Each branch adds TIMEOUT to its counter before the timer is re-armed.
	    	    switch(SmilDiscoveryThread.getSyncState()) {
		      case SmilDiscoveryThread.INT_TIMESYNC_STATE_OFFLINE:
			        	sendClientSyncCmd();
			    		break;
			case SmilDiscoveryThread.INT_TIMESYNC_STATE_ONLINE:
		    		sendClientPingCmd();
		    		break;
			default:
				Log.v(TAG, "Unknow sync state");
				break;
	    	    }
	        reScheduleTimer();
	    }
	  }
	}
	
	
	/**
	 * A cancelled Timer accepts no new tasks, so a fresh one is made each time. Ticks and received
	 * responses both call this, pushing the next tick a full TIMEOUT away.
	 */
	private synchronized void reScheduleTimer() {
	  synchronized(mTimerLock) {
	    if (mTimer != null) {
	      mTimer.cancel();
	      mTimer.purge();
	      mTimer = new Timer();
	      mTimer.schedule(new MyTimerTask(), TIMEOUT);
	    }
	  }
	}
	
	public void run() {
		Log.v(TAG, "QbicSmilClientSyncThread start");
		try {
			String aCmd = null;
			sendClientSyncCmd();
			mTimer.schedule(new MyTimerTask(), TIMEOUT);
			// readLine blocks; it returns null at end of stream or fails once terminate closes the
			// socket, and either case ends the loop.
			while(!isForceStop && ((aCmd = mBufferedReader.readLine()) != null)) {
			  Log.v(TAG, "show:" + aCmd);
			  //only handle well-formatted JSON value
			  try {
			    handleReceiveCmd(aCmd);  
			  } catch (JSONException aEx) {
			    Log.e(TAG, "handleReceiveCmd:" + aEx.getMessage(), aEx);
			  }
			}
		} catch (IOException aEx) {
		  Log.v(TAG, "QbicSmilClientThread::run() IO Exception:" + aEx.getMessage(), aEx);
		} catch (Exception aEx) {
			Log.v(TAG, "QbicSmilClientThread::run() Exception:" + aEx.getMessage(), aEx);
		} finally {
			// Every exit path runs terminate under the class lock that getInstance and release
			// also use.
			synchronized(SmilClientThread.class) {
				Log.v(TAG, "QbicSmilClientThread::run() is final");
				terminate();
			}
		}
	}
	
	private void handleReceiveCmd(String aCmd) throws JSONException {
		JSONObject aObj = new JSONObject(aCmd);
		int cmd = 0;
		// The state is read once before dispatch, so a sync response that turns the state online
		// does not reset the ping counter in the same call.
		int syncState = SmilDiscoveryThread.getSyncState();
		if (aObj.has("sync_cmd")) {
		  cmd = aObj.getInt("sync_cmd");
		}
		switch(cmd) {
		case QbicSmilUtils.TIME_SYNC_S_SYNCRSP:
		  if (syncState == SmilDiscoveryThread.INT_TIMESYNC_STATE_OFFLINE) {
		    Log.v(TAG, "handleReceiveCmd TIME_SYNC_S_SYNCRSP");
		    handleSyncCmd(aObj);
		  } else {
		    Log.v(TAG, "handleReceiveCmd TIME_SYNC_S_SYNCRSP - device online, skip");
		  }
			break;
		case QbicSmilUtils.TIME_SYNC_S_PLAY:
			Log.v(TAG, "handleReceiveCmd TIME_SYNC_S_PLAY");
			if (syncState != SmilDiscoveryThread.INT_TIMESYNC_STATE_ONLINE) {
			  Log.v(TAG, "waiting sync");
			} else {
			  handlePlayCmd(aObj);
			}
			break;
		case QbicSmilUtils.TIME_SYNC_S_PINGRSP:
			Log.v(TAG, "handleReceiveCmd TIME_SYNC_S_PINGRSP");
			break;
		default:
			Log.v(TAG, "handleReceiveCmd: Unknown command:" + cmd);
			break;
		}
		
		// Any handled line while online counts as liveness: it zeroes the ping counter and delays
		// the next ping by a full TIMEOUT.
		if (syncState == SmilDiscoveryThread.INT_TIMESYNC_STATE_ONLINE) {
		  synchronized(mPingLock) {
			    mPingTimeout = 0;  
		  }
		  reScheduleTimer();
		}
	}

    /**
     * Runs more than once (watchdog, failed send, run's finally). Each resource is nulled after
     * closing, so later calls only reset the state, clear queued events and release the timer;
     * once a newer instance is current, they leave its state, events and sThread alone.
     * Closing the socket first makes the blocked readLine in run fail.
     */
    public void terminate() {
      Log.v(TAG, "terminate");
      isForceStop = true;
      if (mSocket != null) {
        try {
          mSocket.close();
        } catch (Exception aEx) {
          Log.v(TAG, "terminate: close socket exception", aEx);
        } finally {
          mSocket = null;
        }
      }
      if (mInputStreamReader != null) {
        try {
          mInputStreamReader.close();
        } catch (Exception aEx) {
          Log.v(TAG, "terminate: close input stream exception", aEx);
        } finally {
          mInputStreamReader = null;
        }
      }
      if (mBufferedReader != null) {
        try {
          mBufferedReader.close(); 
        } catch (Exception aEx) {
          Log.v(TAG, "terminate: close buffer reader exception", aEx);
        } finally {
          mBufferedReader = null;
        }
      }
      
      if (mOutputStreamWriter != null) {
        try {
          mOutputStreamWriter.close();
        } catch (IOException aEx) {
          Log.v(TAG, "terminate: close output stream writer exception", aEx);
        } finally {
          mOutputStreamWriter = null;
        }
      }
      if (mBufferedWriter != null) {
        try {
          mBufferedWriter.close();
        } catch (Exception aEx) {
          Log.v(TAG, "terminate: close buffer writer exception", aEx);
        } finally {
          mBufferedWriter = null;
        }
      }
      
      //reset sync state, unless a newer instance has already replaced this one
      if (sThread == null || sThread == this) {
        SmilDiscoveryThread.setSyncState(SmilDiscoveryThread.INT_TIMESYNC_STATE_OFFLINE);
        SmilClientEventHandler.clearEvent();
      }
      //release timer
      releaseTimer();
      if (sThread == this) {
        sThread = null;
      }
    }
	
	
    /**
     * Synchronized so that requests from the timer thread and the reader thread do not interleave
     * on the writer. Once terminate nulls the writer, nothing is sent.
     */
    private synchronized void sendCommand(String aCmd) throws IOException {
    	if (mBufferedWriter != null) {
    		mBufferedWriter.write(aCmd);
    		mBufferedWriter.newLine();
    		mBufferedWriter.flush();
    	}
    	
    }
	
	private void sendClientPingCmd() {
		Log.v(TAG, "sendClientPingCmd");
	  synchronized(mPingLock) {
	    mPingTimeout = mPingTimeout + TIMEOUT;  
	  }
		JSONObject aObj = new JSONObject();
		try {
			aObj.put("sync_cmd", QbicSmilUtils.TIME_SYNC_C_PINGREQ);
			sendCommand(aObj.toString());
		} catch (Exception aEx) {
			Log.e(TAG, "sendClientPingCmd:" + aEx.getMessage(), aEx);
			// A write failure ends the connection at once instead of waiting for the counter.
			synchronized(SmilClientThread.class) {
				terminate();
			}
		}
	}
	
	private void sendClientSyncCmd() {
	  Log.v(TAG, "sendClientSyncCmd");
	  synchronized(mSyncLock) {
        mSyncTimeout = mSyncTimeout + TIMEOUT;
	  }
		JSONObject aObj = new JSONObject();
		try {
			aObj.put("sync_cmd", QbicSmilUtils.TIME_SYNC_C_SYNCREQ);
			sendCommand(aObj.toString());
		} catch (Exception aEx) {
			Log.e(TAG, "sendClientSyncCmd:" + aEx.getMessage(), aEx);
			synchronized(SmilClientThread.class) {
				terminate();
			}
		}
	}
	
	/**
	 * A response carries sync_total_cnt and sync_begin_cnt, the 1-based number of its first item;
	 * if either is missing, a JSONException goes to the caller. A total of 0 completes at once
	 * with an empty set. beginCnt 1 starts a new set, and later chunks append to it. A failure
	 * nulls the set, so later chunks are ignored until one begins at 1. Example: with total 5,
	 * chunks beginning at 1 with 3 items and at 4 with 2 items complete on the second.
	 */
	private void handleSyncCmd(JSONObject aObj) throws JSONException {
	  synchronized(mSyncLock) {
        mSyncTimeout = 0;
	  }
      int cnt = aObj.getInt("sync_total_cnt");
      int beginCnt = aObj.getInt("sync_begin_cnt");
      Log.v(TAG, "sync cnt:" + cnt);
      Log.v(TAG, "sync beginCnt:" + beginCnt);
      
      if (cnt == 0) {
        Log.v(TAG, "sync success");
        mEventSet = new SyncEventSet(0);
      } else {
        if (beginCnt == 1) {
          mEventSet = new SyncEventSet(cnt);
        } 
        
        if (mEventSet == null) {
          Log.e(TAG, "sync failed: null sync set");
        } else {
          if (aObj.has("sync_item_array")) {
            JSONArray aArray = aObj.getJSONArray("sync_item_array");
            for (int ii = 0; ii < aArray.length(); ii++) {
              JSONObject syncObj = new JSONObject(aArray.getString(ii));
              //call addEvent to handle
              if (!mEventSet.addEvent(beginCnt + ii, syncObj)) {
                mEventSet = null;
                break;
              }
              //only for debug
              Log.v(TAG, "show sync command:" + syncObj.toString());
            }
          } else {
            Log.e(TAG, "sync arrary is empty");
            mEventSet = null;  
          }   
        }
      }
      
      // The state goes online before the items are queued, because QbicSmilEvent dispatches only
      // while the state is online.
      if (mEventSet != null && mEventSet.isSyncComplete()) {
        SmilDiscoveryThread.setSyncState(SmilDiscoveryThread.INT_TIMESYNC_STATE_ONLINE);
        mEventSet.sendSyncCommand();
      }
      
      //reset to sync timer again
      reScheduleTimer();
	}
	
	/**
	 * A missing play_item throws JSONException, which the read loop in run logs before continuing.
	 */
	private void handlePlayCmd(JSONObject aObj) throws JSONException {
	  //only called in the running state
	  JSONObject command = aObj.getJSONObject("play_item");
	  SmilClientEventHandler.addEvent(command);
	}
	
	/**
	 * Returns the current instance whatever address is passed. A new instance is made only when
	 * none exists, and null is returned when its connection fails.
	 */
	public static SmilClientThread getInstance(InetAddress aAddress) {
		synchronized(SmilClientThread.class) {
			if (sThread != null) {
				return sThread;
			}
			
			sThread = new SmilClientThread(aAddress);
			if (!sThread.isForceStop) {
				sThread.setName("QbicSmilClientThread");
				sThread.start();
				Log.v(TAG, "Create SmilClientThread to handle connection with host addr:" + aAddress.getHostAddress());
			} else {
				sThread = null;
			}
			return sThread;
		}		
	}
	
	/**
	 * terminate closes the socket to unblock run, sets the state offline, clears queued events and
	 * the timer, and nulls sThread.
	 */
	public static void release() {
		Log.v(TAG, "release");
		synchronized(SmilClientThread.class) {
			if (sThread != null) {
				sThread.interrupt();
				sThread.terminate();
			}
		}
	}
}
