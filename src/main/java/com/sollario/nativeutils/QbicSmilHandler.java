/*
 * Runs SMIL playback events on one background thread: handleMessage turns each message into a
 * SmilEvent, queues redraws, and dispatches other events that create, start, stop, redraw and show
 * playables kept in QbicSmilPlayablePool. Painting is bracketed by begin and end paint events,
 * which take and release a canvas for the main display and, when supported, a second display.
 * Draws in between mark the canvas dirty, so end paint posts the canvas only when something
 * changed. Window-view layering is tracked as a pending surface view state that end paint applies
 * on the main thread before posting the frame. Redraws queued since the last end paint are
 * replayed in order there, so later ones can be judged to lie above earlier ones.
 */
package com.sollario.nativeutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.sollario.common.QbicUtils;
import com.sollario.smilplayer.PlayerActivity;
import com.sollario.smilplayer.ota.OtaCheckThread;
import com.sollario.smilplayer.playable.SmilAudioPlayable;
import com.sollario.smilplayer.playable.SmilImagePlayable;
import com.sollario.smilplayer.playable.SmilPlayable;
import com.sollario.smilplayer.playable.SmilRestApiPlayable;
import com.sollario.smilplayer.playable.SmilVideoPlayable;
import com.sollario.smilplayer.playable.SmilVisiblePlayable;
import com.sollario.smilplayer.playable.SmilWebPlayable;
import com.sollario.smilplayer.storage.SpeedControl;
import com.sollario.smilplayer.storage.StorageMonitorThread;
import com.sollario.smilplayer.widget.DrawCanvas;
import com.sollario.smilplayer.widget.ImageSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handler bound to one shared background thread, so all message handling, canvas state and the
 * queued event list run on that thread only and are not locked. Redraw messages
 * (MSG_SMIL_PLAYABLE_REDRAW) are queued and replayed in arrival order when an end-paint message
 * (MSG_SMIL_EP_END) arrives.
 */
public class QbicSmilHandler extends Handler {
	private static final String TAG = QbicSmilHandler.class.getSimpleName();
	/**
	 * Started in the static block; every instance of this handler is built on its looper, so
	 * messages from all instances are handled one at a time on this single thread.
	 */
	private static volatile  HandlerThread sThread;
	private Context mContext = null;
	/**
	 * Main display canvas, taken at begin paint and dropped at end paint; while it is null, draws
	 * are logged and skipped.
	 */
	private Canvas mCanvas = null;
	/**
	 * Set when anything is drawn into mCanvas; handleEndPaint posts the canvas only when this is
	 * true.
	 */
	private boolean mDirty = false;
    /**
     * Second display counterpart of mCanvas, used only when QbicUtils reports second display
     * support.
     */
    private Canvas mSecCanvas = null;
    /**
     * Set when something is drawn into mSecCanvas; handleSecEndPaint posts only then.
     */
    private boolean mSecDirty = false;
	/**
	 * Bundle of the last redraw message; any other message clears it, so duplicate detection only
	 * compares back-to-back redraws.
	 */
	private Bundle mPrevRedrawBundle = null;
	/**
	 * Only handleMessage adds to this list, and only redraw events; it stays in arrival order, so
	 * a higher index means drawn later, which isZorderHigher relies on.
	 */
	private ArrayList<SmilEvent> mSmilEventList = new ArrayList<SmilEvent>();
	/**
	 * INT_STATE_INIT means no surface view state change is pending; otherwise INT_STATE_MEDIA_OVERLAY
	 * or INT_STATE_Z_ON_TOP, taken from the window views' show-on-top setting, and applied at the
	 * next end paint.
	 */
	private int mTmpImageSurfaceViewState = ImageSurfaceView.INT_STATE_INIT;
	
	static {
		// Started at class load, before any constructor asks for its looper;
		// HandlerThread.getLooper returns null for a thread that is not running.
		sThread = new HandlerThread("SmilHandler");
		sThread.start();
	}
	
	/**
	 * Needs a canvas from handleBeginPaint. A rect that is missing or does not hold exactly four
	 * ints is ignored, and only states START and SHOW are drawn.
	 */
	private void drawTransparent(SmilPlayable p) {
		int[] rect = p.getBundle().getIntArray("rect");
		Rect drawRegion;
		if (rect == null || rect.length != 4) {
			return;
		}
		
		// Values are read as left, top, right, bottom, the order the Rect constructor takes.
		drawRegion = new Rect(rect[0], rect[1], rect[2], rect[3]);
		
		if(p.getState() == SmilPlayable.PLAYABLE_STATE_START || p.getState() == SmilPlayable.PLAYABLE_STATE_SHOW) {
			p.drawImageSurfaceView(mCanvas, drawRegion);
		}
	}
	
	/**
	 * With a surface view drawing API the show-on-top setting is applied to every pooled window
	 * view and recorded as a pending surface view state for handleEndPaint; otherwise only
	 * windowPlayable changes. Moving a view below needs mCanvas held, since its region is cleared
	 * to transparent.
	 */
	private void setViewLayerConfig(SmilPlayable windowPlayable, boolean isWindowViewShowOnTop) {
		DrawCanvas da = PlayerActivity.getDrawCanvasApi();
		if(da == null) {
			Log.e(TAG, "setViewLayerConfig got null");
			return;
		}
		if(PlayerActivity.getDrawCanvasApi().isSurfaceView()) {
			 SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
			 for (int i = 0; i < map.size(); i++) {
				 int key = map.keyAt(i);
	             // get the object by the key.
	             SmilPlayable p = map.get(key);
	             // Only views whose setting actually changes are cleared and refreshed, so
	             // repeated calls with the same value leave them alone.
	             if(p.isWindowView() && p.isShowOnTop() != isWindowViewShowOnTop) {
	            	 p.setShowOnTop(isWindowViewShowOnTop);
	            	 // Clear the window view's region with transparent color
	            	 if(!isWindowViewShowOnTop) {
	            		 drawTransparent(p);	 
	            	 }
	            	 // Moving from SHOW to REFRESH makes the end-paint step show this playable again,
	            	 // since it shows states START and REFRESH.
	            	 if(p.getState() == SmilPlayable.PLAYABLE_STATE_SHOW) {
	            		 p.setState(SmilPlayable.PLAYABLE_STATE_REFRESH);
	            	 }
	             }
			 }
			 // true maps to INT_STATE_MEDIA_OVERLAY and false to INT_STATE_Z_ON_TOP; the surface
			 // view itself is switched later by handleImageSurface during end paint.
			 mTmpImageSurfaceViewState = (isWindowViewShowOnTop == true) ? ImageSurfaceView.INT_STATE_MEDIA_OVERLAY : ImageSurfaceView.INT_STATE_Z_ON_TOP;
		} else if(windowPlayable.isWindowView()) {
			if(isWindowViewShowOnTop != windowPlayable.isShowOnTop()) {
				windowPlayable.setShowOnTop(isWindowViewShowOnTop);
				// Clear the window view's region with transparent color
				if(!isWindowViewShowOnTop) {
					drawTransparent(windowPlayable);	 
            	}
				if(windowPlayable.getState() == SmilPlayable.PLAYABLE_STATE_SHOW) {
					windowPlayable.setState(SmilPlayable.PLAYABLE_STATE_REFRESH);
				}
			}
		}
	}
	
	/**
	 * Opens the main canvas for one paint cycle. A second begin without an end keeps the canvas
	 * already held, and a null result from beginDraw leaves mCanvas null so later draws are
	 * skipped.
	 */
	private void handleBeginPaint() {
		DrawCanvas da = PlayerActivity.getDrawCanvasApi();
		if(da == null) {
			Log.e(TAG, "handleBeginPaint failed");
			return;
		}
		if (mCanvas == null) {
			mCanvas = da.beginDraw();
	        if (mCanvas == null) {
	        	Log.e(TAG, "Get canvas error");
	        }
		} else {
			Log.e(TAG, "Canvas is already get");
		}
	} 

	/**
	 * Applies a pending surface view state by removing and re-adding the view on the main thread,
	 * then blocks this handler thread until that runs, so the frame is posted to the view in its
	 * new state. mTmpImageSurfaceViewState is not reset, so once the view holds that state, later
	 * calls do nothing.
	 */
	private void handleImageSurface(final ImageSurfaceView aView) {
		final Object lock = new Object();
		// Set under the lock by the main thread, so a notify that comes before the wait is not lost.
		final boolean[] isDone = new boolean[1];
		boolean isImageSurfaceViewUpdate = false;
		
		if(aView == null) {
			return;
		}
		//Main Thread to change the surface view state
		if ((mTmpImageSurfaceViewState != aView.getState()) && (mTmpImageSurfaceViewState != ImageSurfaceView.INT_STATE_INIT)) {
			isImageSurfaceViewUpdate = true;
			// Captured in a final local so the runnable applies the state chosen by this call.
			final int aState = mTmpImageSurfaceViewState;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					PlayerActivity.getRootView().removeView(aView);
					
					aView.setState(aState);
					PlayerActivity.getRootView().addView(aView);

					synchronized(lock) {
						isDone[0] = true;
						lock.notify();
					}
				}
			});
		}
		//if SurfaceView state is changed, we wait the other thread finishes
		if(isImageSurfaceViewUpdate == true) {
			try {
				synchronized(lock) {
					// The flag check makes a notify that arrives before the wait harmless, and the
					// loop guards against spurious wakeups.
					while (!isDone[0]) {
						lock.wait();
					}
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "setViewShowConfig:"+e.getMessage());
			}			
		}
	}
	
	/**
	 * Applies any pending surface view change first, then posts the canvas only if something was
	 * drawn. The canvas reference is dropped either way, so the next cycle must begin paint again.
	 */
	private void handleEndPaint() {
        DrawCanvas da = PlayerActivity.getDrawCanvasApi();
        Log.v(TAG, "handleEndPaint");
        if (da == null) {
            return;
        }
        
		// Only an ImageSurfaceView drawing API has a surface view state to switch.
		if(da instanceof ImageSurfaceView)
			handleImageSurface((ImageSurfaceView)(da.getDrawView()));

		if (mCanvas != null) {
			if(mDirty == true) {
				da.endDraw();
			}
			
			mCanvas = null;
			mDirty = false;
		} else {
			Log.e(TAG, "Canvas is already release");
		}
	}

    // Second Screen
    private void handleSecBeginPaint() {
        ImageSurfaceView iView = PlayerActivity.getSecImageSurfaceView();
        if (iView == null) {
            return;
        }
        
        if (mSecCanvas == null) {
            mSecCanvas = iView.beginDraw();
            if (mSecCanvas == null) {
                Log.e(TAG, "Get second canvas error");
            }
        } else {
            Log.e(TAG, "Second Canvas is already get");
        }
    } 

    /**
     * Unlike handleEndPaint there is no surface view state to apply, and it returns quietly when
     * no second canvas is held.
     */
    private void handleSecEndPaint() {
        ImageSurfaceView iView = PlayerActivity.getSecImageSurfaceView();
        if (iView == null || mSecCanvas == null) {
            return;
        }
        
        if (mSecDirty == true) {
            iView.endDraw();
        }
        mSecCanvas = null;
        mSecDirty = false;
    }


    /**
     * Stops the playable, takes it out of the pool, then has it draw its update rect on the canvas
     * of its own display. Returns true only when that draw happened; a missing canvas or an empty
     * rect gives false. It must run between begin and end paint for the draw to be posted.
     */
    private boolean stopPlayable(SmilPlayable playable) {
        Rect redrawRect = null;
        boolean redraw;

        playable.stop();

        // startPlayable muted the audio playables when a video with its own audio track started,
        // so stopping such a video unmutes them.
        if (playable instanceof SmilVideoPlayable) {
            if (((SmilVideoPlayable)(playable)).isAudioTrackExist()) {
                SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                for (int i = 0; i < map.size(); i++) {
                    int key = map.keyAt(i);
                    // get the object by the key.
                    SmilPlayable p = map.get(key);
                    if(p instanceof SmilAudioPlayable) {
                        ((SmilAudioPlayable)(p)).unMute();
                    }
                }
            }
        }

        if (playable.hasActivityView() == true) {
            // The activity view is removed later on the main thread, after the pool entry below is
            // already gone.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Log.d(TAG, "Remove view for " + playable.getNodeId());
                    PlayerActivity.getRootView().removeView(playable.getActivityView());
                }
            });
        }

        QbicSmilPlayablePool.remove(playable.getNodeId());

        // redraw for stopped playable
        redrawRect =  playable.getImageSurfaceViewUpdateRect();
        // A rect of zero width or height, such as (10,10,10,50), has nothing on screen to repaint.
        if(redrawRect != null && redrawRect.width() > 0 && redrawRect.height() > 0) {
            if (playable.isSecondDisplay() == true) {
                if (mSecCanvas == null) {
                    Log.e(TAG, "Second Canvas is null in MSG_SMIL_PLAYABLE_STOP");
                    redraw = false;
                } else {
                    mSecDirty = true;
                    playable.drawImageSurfaceView(mSecCanvas);
                    redraw = true;
                }
            } else {
                if (mCanvas == null) {
                    Log.e(TAG, "Canvas is null in MSG_SMIL_PLAYABLE_STOP");
                    redraw = false;
                } else {
                    // Canvas lock success ready to draw
                    mDirty = true;
                    playable.drawImageSurfaceView(mCanvas);
                    redraw = true;
                }
            }
        } else {
            redraw = false;
            Log.d(TAG, "MSG_SMIL_PLAYABLE_STOP, no screen update for " + playable.getNodeId());
        }        
        return redraw;
    }

    public QbicSmilHandler(Context aContext) {  
        // All the messages are processed by the shared handler thread.
        super(sThread.getLooper());

        // Used later to create playables and to start the OTA check thread.
        mContext = aContext;
    }  
  
    /**
     * A message with no data bundle is dropped. Redraws are deferred to the next MSG_SMIL_EP_END;
     * every other type is handled at once with index -1.
     */
    public void handleMessage(Message aMsg) {  
        Bundle bundle = aMsg.getData();
        final SmilEvent ev;
        
        if(bundle == null) {
            Log.d(TAG, "handleMessage Bundler = null");
            return;
        }
        // Built before the type check so the queued and the immediate paths share one event; the
        // end paint branch also captures it for a delayed run.
        ev = new SmilEvent(aMsg.what, bundle);
        if (aMsg.what == QbicSmilUtils.MSG_SMIL_PLAYABLE_REDRAW) {
            boolean isDuplicateRedraw = false;
            int[] redrawRegion;
            Rect redrawRect = null;
            // An array shorter than four leaves redrawRect null, which turns off duplicate
            // checking for this message.
            redrawRegion = bundle.getIntArray("dirty");
            if(redrawRegion != null && redrawRegion.length >= 4) {
                redrawRect = new Rect(redrawRegion[0], redrawRegion[1], redrawRegion[2], redrawRegion[3]);
            }
            // A first redraw after any other message has no previous bundle to compare with, so it
            // is always queued.
            if(redrawRect != null && mPrevRedrawBundle != null) {
                int nodeId = bundle.getInt("node_id");
                int prevNodeId = mPrevRedrawBundle.getInt("node_id");
                int[] prevRedrawRegion = null;
                if (mPrevRedrawBundle.containsKey("dirty")) {
                    prevRedrawRegion = mPrevRedrawBundle.getIntArray("dirty");
                }
                
                // Example: two consecutive redraws for node 5 with dirty {0,0,100,50} match, so
                // the second is dropped; a third with {0,0,100,60} is kept.
                if (prevNodeId == nodeId &&
                    (Arrays.equals(redrawRegion, prevRedrawRegion) ||
                            prevRedrawRegion == null && redrawRegion == null)) {
                    Log.v(TAG, "Duplicated redraw event, discard");
                    isDuplicateRedraw = true;
                }
            }
            // Stored even when the redraw is discarded, so a run of equal redraws keeps matching
            // the latest one.
            mPrevRedrawBundle = bundle;
            
            if (isDuplicateRedraw == false) {
                mSmilEventList.add(ev);
            }
        } else { // No redraw
            mPrevRedrawBundle = null;
            if (aMsg.what == QbicSmilUtils.MSG_SMIL_EP_END) {
                // Each event gets its list position as its index; the list is cleared only
                // afterwards, so isZorderHigher can still see the events queued after the one
                // being handled.
                for (int i=0;i < mSmilEventList.size();i++) {
                    mSmilEventList.get(i).handleEvent(i);
                }
                mSmilEventList.clear();

                long playtime = bundle.getLong("play_time");
                // play_time is wall-clock milliseconds. A value 2000 ms ahead posts the end paint
                // 2000 ms later, while 0, a negative value or a past time runs it now. In either
                // case the queued redraws above have already been drawn into the held canvas.
                if (playtime > 0 && System.currentTimeMillis() < playtime) {
                    Log.d(TAG, "handleMessage run with playtime");
                    this.postDelayed(new Runnable() {
                        public void run() {
                            ev.handleEvent(-1);
                        }
                    }, playtime - System.currentTimeMillis());
                } else {
                    Log.d(TAG, "handleMessage run with playtime");
                    ev.handleEvent(-1);
                }
            } else {
                ev.handleEvent(-1);
            }
        }
    }
    
    /**
     * An inner class, so it reads and writes the handler's canvases, dirty flags and queued list
     * directly; each instance wraps the type and data bundle of one message.
     */
    class SmilEvent {
        private Bundle mBundle;
        private int mEventType;
        private int mNodeId;
        SmilEvent(int aEventType, Bundle aBundle) {
            mBundle = aBundle;
            mEventType = aEventType;
            // A bundle without node_id yields 0, the node that redraw handling treats as the
            // background.
            mNodeId = mBundle.getInt("node_id");
        }
        public int getNodeId() {
            return mNodeId;
        }
        public int getEventType() {
            return mEventType;
        }
        public Bundle getBundle() {
            return mBundle;
        }

        // search the queued redraw events from the last one back to idx;
        // return false if aNodeId is found first in the intersect, true otherwise
        public boolean isZorderHigher(int aNodeId, Rect aIntersect, int idx) {
            Rect aEventRect;
            int iNodeId;
            if (mSmilEventList.isEmpty()) {
                Log.e(TAG, "getRedrawIntersectRect empty");
                return true;
            }

            // An idx past the end, as for the last queued event, has no later redraw to compare
            // against, so this event counts as higher.
            if(idx > mSmilEventList.size() -1) {
                return true;
            }

            // Example: with the list [redraw of node 3, redraw of node 7], handling index 0
            // against node 7 is called with idx 1; it finds node 7 overlapping and returns false,
            // so node 7 lies above node 3.
            for (int i=mSmilEventList.size() - 1;i >= idx;i--) {
                iNodeId = mSmilEventList.get(i).mNodeId;
                if(mSmilEventList.get(i).getEventType() != QbicSmilUtils.MSG_SMIL_PLAYABLE_REDRAW)
                    continue;
                aEventRect = mSmilEventList.get(i).getDirtyRect();
                if(aEventRect == null)
                    continue;
                // Rect.intersect returns false when the rects do not overlap; otherwise it shrinks
                // the local aEventRect to the overlap, which is not read again.
                if(!aEventRect.intersect(aIntersect))
                    continue;
                if (iNodeId == aNodeId) {
                    return false;
                } else if (iNodeId == mNodeId) {
                    return true;
                }
            }

            return true;
        }
        // update the reference dirty to absolute dirty
        public Rect getDirtyRect() {
            // The start point comes from the pooled playable's bundle or, when the node is not
            // pooled, from the last queued START event for the node, since the loop does not stop
            // at the first match.
            SmilPlayable p = QbicSmilPlayablePool.get(mNodeId);
            Bundle b = null;
            if (p == null) {
                for (int i=0;i < mSmilEventList.size();i++) {
                    if ( mSmilEventList.get(i).getNodeId() == mNodeId &&  mSmilEventList.get(i).getEventType() == QbicSmilUtils.MSG_SMIL_PLAYABLE_START) {
                        b = mSmilEventList.get(i).getBundle();
                    }
                }
            } else {
                b = p.getBundle();
            }

            if(b == null){
                Log.e(TAG, "getDirtyRect: find bundle failed");
                return null;
            }

            // This event's dirty array is combined with the start point by
            // QbicSmilUtils.getRegion, giving the rect that redrawPlayable tests against other
            // playables.
            int[] redrawRegion = mBundle.getIntArray("dirty");
            int[] startPoint = b.getIntArray("start_point");
			return QbicSmilUtils.getRegion(startPoint, redrawRegion);
        }

        /**
         * Runs one event on the handler thread. idx is the event's list position for replayed
         * redraws and -1 otherwise. Draw events rely on the canvases opened by an earlier begin
         * paint.
         */
        public void handleEvent(final int idx) {
            SmilPlayable playable;
            long eventTime = mBundle.getLong("event_time");
            switch (mEventType) {
                case QbicSmilUtils.MSG_SMIL_PLAYABLE_STOP:
                    Log.v(TAG, "MSG_SMIL_PLAYABLE_STOP, for " + mNodeId + " at " + eventTime);

                    playable = QbicSmilPlayablePool.get(mNodeId);
                    if (playable == null) {
                        String aTag = mBundle.getString("tag");

                        // A stop for a node that is not pooled is expected for prefetch entries,
                        // so only other tags are logged as errors.
                        if (QbicSmilUtils.SMIL_TAG.SMIL_TAG_PREFETCH != QbicSmilUtils.SMIL_TAG.fromName(aTag)) {
                            Log.e(TAG, "MSG_SMIL_PLAYABLE_STOP, can NOT found for " + mNodeId);
                        }
                        return;
                    }

                    stopPlayable(playable);
                    break;
                case QbicSmilUtils.MSG_SMIL_PLAYABLE_START:
                    Log.v(TAG, "MSG_SMIL_PLAYABLE_START, for " + mNodeId + " at " + eventTime);

                    playable = QbicSmilPlayablePool.get(mNodeId);
                    // The pooled instance may be null, in which case startPlayable creates and
                    // registers a playable for the new node.
                    startPlayable(playable, mBundle, eventTime);
                    break;

                case QbicSmilUtils.MSG_SMIL_PLAYABLE_PREROLL:
                    Log.v(TAG, "Handle MSG_SMIL_PLAYABLE_PREROLL for " + mNodeId + " at " + eventTime);
                    break;
                case QbicSmilUtils.MSG_SMIL_PLAYABLE_REDRAW:
                    Log.v(TAG, "MSG_SMIL_PLAYABLE_REDRAW, for " + mNodeId + " at " + eventTime);

                    int[] redrawRegion= mBundle.getIntArray("dirty");
                    Rect redrawRect = null;
                    if(redrawRegion != null && redrawRegion.length >= 4) {
                        redrawRect = new Rect(redrawRegion[0], redrawRegion[1], redrawRegion[2], redrawRegion[3]);
                    }

                    // node 0 is the background
                    if(mNodeId == 0) {
                        int[] points;
                        Canvas canvas;
                        points = mBundle.getIntArray("start_point");
                        // The background's dirty rect is shifted by its start point: dirty
                        // {0,0,50,50} with start {100,20} becomes (100,20,150,70). Without a
                        // usable start point the rect stays as given.
                        if(points != null && points.length >= 2 && redrawRegion != null) {
							redrawRect = new Rect(redrawRegion[0] + points[0], redrawRegion[1] + points[1],
                                            redrawRegion[2] + points[0], redrawRegion[3] + points[1]);
                        }
                        // The canvas is chosen from the bundle's second display flag, since the
                        // background has no pooled playable to ask.
                        canvas = SmilPlayable.getIsSecondDisplay(mBundle) ? mSecCanvas : mCanvas;
                        SmilVisiblePlayable.drawTransparentColor(canvas, redrawRect);
                        break;
                    }
                    
                    playable = QbicSmilPlayablePool.get(mNodeId);
                    if (playable == null) {
                        Log.e(TAG, "MSG_SMIL_PLAYABLE_REDRAW, can't find playable for " + mNodeId);
                        break;
                    }
                    boolean isUrlPathChanged = playable.isUrlPathChanged();
                    // A changed url path rebuilds the playable only for an image whose redraw
                    // invalidates all of it, or for any web playable; other types keep their
                    // instance.
                    if(isUrlPathChanged) {
                        if(playable instanceof SmilImagePlayable) {
                            SmilImagePlayable imgPlayable = (SmilImagePlayable)playable;
                            isUrlPathChanged &= imgPlayable.isInvalidAll(redrawRect);
                        } else if (playable instanceof SmilWebPlayable) {
                        	isUrlPathChanged &= true;
                        } else {
                            isUrlPathChanged = false;
                        }
                    
                        if(isUrlPathChanged == true) {
                            Log.d(TAG, "MSG_SMIL_PLAYABLE_REDRAW, for " + mNodeId + " urlPath changed at " + eventTime);
                            playable.setInvalid();
                            stopPlayable(playable);
                            // Copies the old bundle before starting a new playable from it. The
                            // pool is then read again so the redraw uses the new instance; if none
                            // could be made, there is nothing to redraw.
                            Bundle newBundle = new Bundle(playable.getBundle());
                            newBundle.putBoolean("renew_playable", true);
                            // Passing null makes startPlayable create a new playable from the
                            // copied bundle and register it under the same node id.
                            startPlayable(null, newBundle, eventTime);
                            playable = QbicSmilPlayablePool.get(mNodeId);
                            if (playable == null) {
                                break;
                            }
                        }
                    }
                    
                    redrawPlayable(idx, playable, redrawRect);
                    break;

                case QbicSmilUtils.MSG_SMIL_DRAW_BACKGROUND:
                    Log.v(TAG, "MSG_SMIL_DRAW_BACKGROUND, for " + mNodeId + " at " + eventTime);

                    break;

                case QbicSmilUtils.MSG_SMIL_SYNC_START: {
                    Log.v(TAG, "Handle MSG_SMIL_SYNC_START");

                    handleBeginPaint();
                    if (QbicUtils.supportSecondDisplay() == true) {
                        handleSecBeginPaint();
                    }

                    // Runs stopPlayable over the pool between a begin and an end paint, so each
                    // stop can repaint its area into the held canvases.
                    SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                    for (int i = 0; i < map.size(); i++) {
                        int key = map.keyAt(i);
                        SmilPlayable p = map.get(key);
                        stopPlayable(p);
                    }

                    handleEndPaint();
                    if (QbicUtils.supportSecondDisplay() == true) {
                        handleSecEndPaint();
                    }
                    break;
                }

                case QbicSmilUtils.MSG_SMIL_EP_START:
                    Log.v(TAG, "Handle MSG_SMIL_EP_START at " + eventTime);
                    handleBeginPaint();
                    if (QbicUtils.supportSecondDisplay() == true) {
                        handleSecBeginPaint();
                    }
                    break;
                case QbicSmilUtils.MSG_SMIL_EP_END:
                    Log.v(TAG, "Handle MSG_SMIL_EP_END at " + eventTime);
                    handleEndPaint();
                    if (QbicUtils.supportSecondDisplay() == true) {
                        handleSecEndPaint();
                    }
                    // The pending surface view change and the frame are both handled before any
                    // playable is shown.
                    SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                    if(map != null) {
                        for (int i = 0; i < map.size(); i++) {
                            int key = map.keyAt(i);
                            // get the object by the key.
                            SmilPlayable p = map.get(key);
                            // Shows playables in state START, and those moved to state REFRESH by
                            // setViewLayerConfig.
                            if((p.getState() == SmilPlayable.PLAYABLE_STATE_START) || (p.getState() == SmilPlayable.PLAYABLE_STATE_REFRESH)) {
                                p.show();
                            }
                        }
                    }
                    break;

                case QbicSmilUtils.MSG_SMIL_DOC_PATH:
                    final String path = mBundle.getString("file");
                    
                    // The OTA check runs on its own thread, so this handler thread is not held
                    // while it works.
                    new OtaCheckThread(mContext, path).start();
                    break;

                default:
                    Log.v(TAG, "Handler:Unknown event type =" + mEventType);
                    break;
            }
        }
        
        /**
         * Creates and registers a playable when none is passed, then starts it; an existing
         * instance is started again after only a log. A missing canvas is logged but does not stop
         * the start.
         */
        private void startPlayable(SmilPlayable playable, Bundle aBundle, long eventTime) {
            if (playable == null) {
                playable = QbicSmilPlayableUtils.createQbicSmilPlayable(aBundle, mContext);
                if (playable == null) {
                    Log.e(TAG, "MSG_SMIL_PLAYABLE_START, createQbicSmilPlayable is null");
                    return;
                }

                // In surface view mode a new window view takes on the show-on-top setting already
                // in use. If any pooled window view is below, the new one is put below too, and
                // the pending surface view state is set to match. With no window views pooled it
                // stays on top.
                if(PlayerActivity.getDrawCanvasApi() != null && PlayerActivity.getDrawCanvasApi().isSurfaceView() == true && playable.isWindowView() == true) {
                    // NOTE:
                    //    we keep the system show on top attributes the same, 
                    //    when system switch from none window view to window view.
                    //
                    boolean isShowWebViewOnTop = true;
                    SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                    for (int i = 0; i < map.size(); i++) {
                        int key = map.keyAt(i);
                        // get the object by the key.
                        SmilPlayable p = map.get(key);
                        if(p.isWindowView()) {
                            isShowWebViewOnTop = p.isShowOnTop();
                            if(isShowWebViewOnTop == false) {
                                playable.setShowOnTop(false);
                                break;
                            }
                        }
                    }
                    mTmpImageSurfaceViewState = (isShowWebViewOnTop == true) ? ImageSurfaceView.INT_STATE_MEDIA_OVERLAY : ImageSurfaceView.INT_STATE_Z_ON_TOP;
                }

                QbicSmilPlayablePool.put(mNodeId, playable);
            } else {
                Log.e(TAG, "NodeId:" + mNodeId +  " playable exist");
            }

            if (playable.isSecondDisplay() == true) {
                if (mSecCanvas == null) {
                    Log.e(TAG, "Paint Error Get MSG_SMIL_PLAYABLE_START, for " + mNodeId + " at " + eventTime);
                }
            } else if (mCanvas == null) {
                Log.e(TAG, "Paint Error Get MSG_SMIL_PLAYABLE_START, for " + mNodeId + " at " + eventTime);
            }

            // A video with its own audio track mutes every pooled audio playable; stopPlayable
            // unmutes them when the video stops.
            if (playable instanceof SmilVideoPlayable) {
                if (((SmilVideoPlayable)(playable)).isAudioTrackExist()) {
                    SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                    for (int i = 0; i < map.size(); i++) {
                        int key = map.keyAt(i);
                        SmilPlayable p = map.get(key);
                        if(p instanceof SmilAudioPlayable) {
                            ((SmilAudioPlayable)(p)).mute();
                        }
                    }
                }
            } 
            playable.start();
            // REST API playables are left out of the playback-started and storage status notices.
            if (!(playable instanceof SmilRestApiPlayable)) {
                SpeedControl.getInstance().setIsPlayableStarted();
                StorageMonitorThread.broadcastStatusIfNeed();
            }
        }

        /**
         * On the main display, unless the playable is in state SHOW, finds every other pooled
         * playable that overlaps this redraw and records which one lies above. A window view that
         * is on top is moved below when a non-window playable must cover it.
         */
        private void redrawPlayable(int idx, SmilPlayable playable, Rect redrawRect) {
            if(redrawRect != null) {
                Log.d(TAG, "MSG_SMIL_PLAYABLE_REDRAW, Rect is " + redrawRect + " for " + mNodeId);
            }

            // Nothing is drawn when the playable's update rect is missing or empty, even if the
            // message had a dirty rect.
            Rect playableRect = playable.getImageSurfaceViewUpdateRect();
            if(playableRect != null && playableRect.width() > 0 && playableRect.height() > 0) {
                if (playable.isSecondDisplay() == true) {
                    if (mSecCanvas == null) {
                        Log.e(TAG, "MSG_SMIL_PLAYABLE_REDRAW, can't lock second canvas for " + mNodeId);
                    } else {
                        // Canvas lock success ready to draw
                        mSecDirty = true;
                        playable.drawImageSurfaceView(mSecCanvas, redrawRect);
                    }
                } else {
                    if (mCanvas == null) {
                        Log.e(TAG, "MSG_SMIL_PLAYABLE_REDRAW, can't lock canvas for " + mNodeId);
                    } else {
                        // Canvas lock success ready to draw
                        if(playable.getState() != SmilPlayable.PLAYABLE_STATE_SHOW) {
                            Rect curRect = getDirtyRect();
                            if (curRect != null) {
                                SparseArray<SmilPlayable> map = QbicSmilPlayablePool.getPool();
                                if(map != null) {
                                    for (int i = 0; i < map.size(); i++) {
                                        int key = map.keyAt(i);
                                        // get the object by the key.
                                        SmilPlayable p = map.get(key);
                                        if(p.getNodeId() != mNodeId) {
                                            Rect rIntersect = p.getIntersect(curRect);
                                            if(rIntersect != null) {
                                                // idx+1 compares only against redraws queued after
                                                // this one, which are drawn later and so lie above
                                                // it.
                                                if (isZorderHigher(p.getNodeId(), rIntersect, idx+1)) {
                                                    Log.v(TAG, "Node:" + mNodeId + " cover " + p.getNodeId());
                                                    // A window view on top would hide the non-window
                                                    // playable drawn over it, so that window view is
                                                    // sent below.
                                                    if(p.isWindowView() == true && playable.isWindowView() == false && p.isShowOnTop() == true) {
                                                        setViewLayerConfig(p, false);
                                                    }
                                                    p.setUpperLayerNode(mNodeId);
                                                } else {
                                                    // Otherwise p lies above: this playable records it,
                                                    // and if this playable is a window view on top while
                                                    // p is not, it is sent below so p stays visible.
                                                    playable.setUpperLayerNode(p.getNodeId());
                                                    if(p.isWindowView() == false && playable.isWindowView() == true && playable.isShowOnTop() == true) {
                                                        setViewLayerConfig(playable, false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Marked dirty so that end paint posts the canvas.
                        mDirty = true;
                        playable.drawImageSurfaceView(mCanvas, redrawRect);
                    }
                }
            } else {
                Log.d(TAG, "MSG_SMIL_PLAYABLE_REDRAW, no screen update for " + mNodeId);
            }
        }
    }   // SmilEvent 
}
