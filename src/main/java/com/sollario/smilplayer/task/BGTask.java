package com.sollario.smilplayer.task;

import com.sollario.smilplayer.playable.SmilPlayable;

import java.util.Comparator;

/**
 * A queued unit of background work: a request plus its phase. Ordering is by phase first, then by
 * request priority.
 */
public class BGTask {
    public enum PHASE {
        WAITING(0),
        RUNNING(1),
        FINISHED(2),
        ;
        public final int mValue;
        
        public static final PHASE[] ALL = values();
        public static final int LENGTH = ALL.length;
        private static Comparator<PHASE> sComparator;
        static {
            sComparator = new Comparator<PHASE>() {
                @Override
                public int compare(PHASE lhs, PHASE rhs) {
                    // Ascending by value, so WAITING tasks sort ahead of RUNNING and FINISHED ones
                    // at the queue head.
                    return lhs.mValue - rhs.mValue;
                }
            };
        }
        
        private PHASE(int aValue) {
            mValue = aValue;
        }
        
        public static PHASE from(int aValue) {
            for (PHASE item : ALL) {
                if (aValue == item.mValue) {
                    return item;
                }
            }
            // Unknown values map to FINISHED.
            return FINISHED;
        }
    }
    
    public enum PRIORITY {
        // Higher value is more urgent and sorts first in the queue.
        TRIVIAL(0),
        LOW(1),
        MED(2),
        HIGH(3),
        CRITICAL(4),
        ;
        public final int mValue;
        
        public static final PRIORITY[] ALL = values();
        public static final int LENGTH = ALL.length;
        private static Comparator<PRIORITY> sComparator;
        static {
            sComparator = new Comparator<PRIORITY>() {
                @Override
                public int compare(PRIORITY lhs, PRIORITY rhs) {
                    // Operands are reversed: CRITICAL (4) against LOW (1) gives 1 - 4 = -3, so
                    // CRITICAL sorts first.
                    return rhs.mValue - lhs.mValue;
                }
            };
        }
        
        private PRIORITY(int aValue) {
            mValue = aValue;
        }
        
        public static PRIORITY from(int aValue) {
            for (PRIORITY item : ALL) {
                if (aValue == item.mValue) {
                    return item;
                }
            }
            
            // Unknown values map to MED.
            return MED;
        }
    }
    
    public static class Request {
        private static Comparator<Request> sComparator;
        static {
            sComparator = new Comparator<Request>() {
                @Override
                public int compare(Request lhs, Request rhs) {
                    return PRIORITY.sComparator.compare(lhs.mPriority, rhs.mPriority);
                }
            };
        }
        
        private final Runnable mRunnable;
        private volatile PRIORITY mPriority = PRIORITY.MED;
        private final SmilPlayable mPlayable;
        
        public Request(SmilPlayable aPlayable, Runnable aRunnable) {
            mPlayable = aPlayable;
            mRunnable = aRunnable;
        }
        
        public Request(SmilPlayable aPlayable, Runnable aRunnable, PRIORITY aPriority) {
            mPlayable = aPlayable;
            mRunnable = aRunnable;
            mPriority = aPriority;
        }
        
        /**
         * The handler queues a copy made here. Later priority changes on the caller's object reach
         * the queued task only through update.
         */
        public Request(Request aRequest) {
            mPlayable = aRequest.mPlayable;
            mRunnable = aRequest.mRunnable;
            mPriority = aRequest.mPriority;
        }

        public SmilPlayable getPlayable() {
            return mPlayable;
        }

        private boolean sameItem(Request aRequest) {
            // A null playable never matches. Requests without one are never deduplicated and
            // cannot be found by update, wait or remove.
            return mPlayable == null ? false : mPlayable.equals(aRequest.mPlayable);
        }
        
        protected void run() {
            mRunnable.run();
        }
        
        private void updatePriority(Request aRequest) {
            mPriority = aRequest.mPriority;
        }
        
        public PRIORITY getPriority() {
            return mPriority;
        }
    }
    
    private final Request mRequest;
    private PHASE mPhase = PHASE.WAITING;
    private static Comparator<BGTask> sComparator;

    static {
        sComparator = new Comparator<BGTask>() {
            @Override
            public int compare(BGTask lhs, BGTask rhs) {
                // Phase decides first. Priority only breaks ties between tasks in the same phase.
                int retPhase = PHASE.sComparator.compare(lhs.mPhase, rhs.mPhase);
                if (retPhase != 0) {
                    return retPhase;
                }
                
                return Request.sComparator.compare(lhs.mRequest, rhs.mRequest);
            }
        };
    }
    
    public BGTask(Request aRequest) {
        mRequest = aRequest;
    }
    
    public void updateStatus(PHASE aStatus) {
        mPhase = aStatus;
    }
    
    protected boolean sameItem(Request aRequest) {
        return mRequest.sameItem(aRequest);
    }
    
    protected void updateRequest(Request aRequest) {
        mRequest.updatePriority(aRequest);
    }
    
    protected void setPhase(PHASE aPhase) {
        mPhase = aPhase;
    }
    
    protected PHASE getPhase() {
        return mPhase;
    }

    public static Comparator<BGTask> getComparator() {
        return sComparator;
    }

    protected Request getRequest() {
        return mRequest;
    }

    protected void run() {
        mRequest.run();
    }
}
