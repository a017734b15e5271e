package com.sollario.smilplayer.task;

import android.util.Log;

import com.sollario.smilplayer.App;
import com.sollario.smilplayer.playable.SmilPlayable;

import java.util.PriorityQueue;

public class BGTaskHandler {
    private static final String TAG = BGTaskHandler.class.getSimpleName();
    
    public enum STATUS {
        IDLE(0),
        RUNNING(1),
        ;
        public final int mValue;
        
        public static final STATUS[] ALL = values();
        public static final int LENGTH = ALL.length;
        
        private STATUS(int aValue) {
            mValue = aValue;
        }
        
        public static STATUS from(int aValue) {
            for (STATUS item : ALL) {
                if (aValue == item.mValue) {
                    return item;
                }
            }
            return IDLE;
        }
    }
    
    /**
     * Ordered by the BGTask comparator and guarded by the class lock. Holds waiting and running
     * tasks until they finish.
     */
    private static volatile PriorityQueue<BGTask> sQueue = new PriorityQueue<BGTask>(20, BGTask.getComparator());
    private static volatile STATUS sStatus = STATUS.IDLE;
    
    public static boolean add(BGTask.Request aRequest) {
        synchronized (BGTaskHandler.class) {
            // Running tasks stay in the queue, so a request for a playable that is already running
            // is rejected too.
            for (BGTask task : sQueue) {
                if (task.sameItem(aRequest)) {
                    return false;
                }
            }
            
            BGTask task = new BGTask(new BGTask.Request(aRequest));
            BGTask.Request req = task.getRequest();
            SmilPlayable playable = req.getPlayable();
            Log.d(TAG, "Add request " + req + " " + (playable == null ? null : playable.getNodeId()));

            sQueue.add(task);
            
            // Only posts when idle. A running loop picks up the new task because it keeps looping
            // while the queue is non-empty.
            if (STATUS.IDLE == sStatus) {
                App.getBGHandler().post(new Runnable() {
                    @Override
                    public void run() { BGTaskHandler.run(); }
                    });
            }
            
            return true;
        }
    }

    public static boolean update(BGTask.Request aRequest) {
        synchronized (BGTaskHandler.class) {
            boolean retBool = true;
            
            BGTask targetTask = null;
            for (BGTask task : sQueue) {
                if (task.sameItem(aRequest)) {
                    targetTask = task;
                    break;
                }
            }
            
            if (targetTask != null) {
                targetTask.updateRequest(aRequest);
                BGTask.Request req = targetTask.getRequest();
                SmilPlayable playable = req.getPlayable();
                Log.d(TAG, "Update request " + req + " "
                        + (playable == null ? null : playable.getNodeId()) + " " + req.getPriority());

                // PriorityQueue does not reorder an element whose key changed. The task is taken
                // out and reinserted after its priority is updated.
                sQueue.remove(targetTask);
                sQueue.add(targetTask);
            } else {
                retBool = false;
            }
            
            return retBool;
        }
    }
    
    private static void run() {
        boolean bLooped = true;
        while (bLooped) {
            BGTask task = null;
            synchronized (BGTaskHandler.class) {
                if (STATUS.IDLE == sStatus) {
                    task = sQueue.peek();
                    // Only a WAITING head runs. A RUNNING head means every other task is running
                    // or finished, so nothing starts.
                    if (task != null && BGTask.PHASE.WAITING == task.getPhase()) {
                        BGTask.Request req = task.getRequest();
                        SmilPlayable playable = req.getPlayable();
                        Log.d(TAG, "Run request " + req + " " + (playable == null ? null : playable.getNodeId()) + " " + "phase " + task.getPhase());
                        
                        // Any other concurrent call to run now returns, so at most one task
                        // executes at a time.
                        sStatus = STATUS.RUNNING;
                        
                        task.setPhase(BGTask.PHASE.RUNNING);
                        
                        // Reinserted so the changed phase moves it behind the waiting tasks.
                        sQueue.remove(task);
                        sQueue.add(task);
                    } else {
                        task = null;
                    }
                }
                
                if (task == null) {
                    return;
                }
            }
            
            BGTask.PRIORITY priority = task.getRequest().getPriority();
            // LOW and TRIVIAL tasks yield 150 ms before running. An interrupt ends the sleep early
            // and is only logged.
            if (BGTask.PRIORITY.LOW.equals(priority) || BGTask.PRIORITY.TRIVIAL.equals(priority)) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Sleep exception", e);
                }
            }
            
            // Runs outside the class lock, so add, update, remove and wait are not blocked
            // meanwhile.
            task.run();
            
            synchronized (BGTaskHandler.class) {
                sStatus = STATUS.IDLE;
                
                // Set before notify, so waiters looping on the phase see FINISHED and stop.
                task.setPhase(BGTask.PHASE.FINISHED);

                sQueue.remove(task);
                
                bLooped = (sQueue.size() > 0); 
            }
            
            {
                BGTask.Request req = task.getRequest();
                SmilPlayable playable = req.getPlayable();
                Log.d(TAG, "Start notify task " + req + " " + (playable == null ? null : playable.getNodeId()));
            }
            
            synchronized (task) {
                task.notify();
            }
        }
    }
    
    /**
     * Blocks the caller until the matching queued task finishes. Returns at once on a null request
     * or when no queued task matches. Called from inside a task's runnable for another queued
     * task, it never returns, because no other task starts until the current one returns.
     */
    public static void wait(BGTask.Request aRequest) {
        if (aRequest == null) {
            return;
        }
        
        BGTask targetTask = null;
        synchronized (BGTaskHandler.class) {
            for (BGTask task : sQueue) {
                if (task.sameItem(aRequest)) {
                    targetTask = task;
                    break;
                }
            }
        }
        
        if (targetTask == null) {
            return;
        }
        
        synchronized (targetTask) {
            {
                BGTask.Request req = targetTask.getRequest();
                SmilPlayable playable = req.getPlayable();
                Log.d(TAG, "Start wait " + req + " " + (playable == null ? null : playable.getNodeId()));
            }
            // Loops on the phase, so early wake-ups and caught exceptions go back to waiting.
            while (BGTask.PHASE.FINISHED != targetTask.getPhase()) {
                try {
                    targetTask.wait();
                } catch (Exception e) {
                    Log.e(TAG, "BGTask Wait Exception", e);
                }
            }
        }
    }

    public static void remove(BGTask.Request aRequest) {
        synchronized (BGTaskHandler.class) {
            for (BGTask item : sQueue) {
                if (!item.sameItem(aRequest)) {
                    continue;
                }
                
                boolean isWaiting = item.getPhase().equals(BGTask.PHASE.WAITING);
                
                // A running task is left to finish; only waiting ones are dropped.
                if (isWaiting) {
                    sQueue.remove(item);
                }
                
                SmilPlayable playable = aRequest.getPlayable();
                Log.d(TAG, "Remove request " + (playable == null ? null : playable.getNodeId()) + " isWaiting:" + isWaiting);
                
                // Stops at the first match. Continuing the for-each after removing from the queue
                // would risk ConcurrentModificationException.
                break;
            }
        }
    }
}
