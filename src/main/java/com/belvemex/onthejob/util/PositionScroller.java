package com.belvemex.onthejob.util;

import android.os.Handler;
import android.util.Log;
import android.widget.AbsListView;

import java.lang.reflect.Field;

/**
 * This class reads AbsListView's private fields by reflection and re-posts itself until the target
 * row is visible.
 */
public class PositionScroller implements Runnable {

	    private AbsListView listView;
	    private int targetPosition;
		private int targetOffset;
	    private Runnable finishedCallback;
	    private int scrollDuration; /* in ms */

	    /**
	     * 0 is SCROLL_STATE_IDLE, and it is also used when the field can't be read.
	     */
	    private static int idleScrollState = 0;
	    private static int defaultScrollState = idleScrollState;

	    /**
	     * These are looked up by name and may be null on platform versions without the field, so
	     * the getters would throw.
	     */
	    Field scrollStateField = findField(AbsListView.class, "mLastScrollState");

	    private static int defaultFirstPosition = -1;
	    private int cachedFirstPosition = defaultFirstPosition;
	    Field firstPositionField = findField(AbsListView.class, "mFirstPosition");

	    Field onScrollListenerField = findField(AbsListView.class, "mOnScrollListener");

	    public PositionScroller(AbsListView listView, int targetPosition, int targetOffset,
	    		int scrollDuration, Runnable finishedCallback) {
	        this.listView = listView;
	        this.targetPosition = targetPosition;
	        this.targetOffset = targetOffset;
	        this.scrollDuration = scrollDuration;
	        this.finishedCallback = finishedCallback;
	    }

	    public static Field findField(Class clazz, String name) {
	        // Walks up the superclasses until the field is found; at the top of the chain it
	        // returns null.
	        for (;;) {
	            try {
	                Field field = clazz != null ? clazz.getDeclaredField(name) : null;
	                if (field != null) {
	                    field.setAccessible(true);
	                }
	                return field;
	            } catch (NoSuchFieldException e) {
	                // Ignore, and keep looking.
	                clazz = clazz.getSuperclass();
	            }
	        }
	    }

	    @Override
		public void run() {
	    	// When the list is busy after the first pass, the scroll is abandoned. Listeners are
	    	// still told it is idle and the callback still runs.
	    	if (getScrollState()!=idleScrollState && cachedFirstPosition != defaultFirstPosition) {
	    		// some other always busy process will not allow fine scrolling... Likely it is
	    		// already too late; just quit
	            AbsListView.OnScrollListener listener = getOnScrollListener();
	    		if (listener != null) {
	        		listener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	    		}
	            if (finishedCallback!=null) {
	            	finishedCallback.run();
	            }
	    		return;
	    	}

	        int firstPos = getFirstPosition();

	        // An unchanged first position means the last scroll hasn't moved yet, so it waits one
	        // more frame.
	        if(cachedFirstPosition == firstPos) {
	            listView.post(this);
	            return;
	        } else {
	            cachedFirstPosition = firstPos;
	        }

	        int itemCount = listView.getChildCount();

	        int lastPos = firstPos + itemCount - 1;
	    	int distance = 0;
	        if(targetPosition < firstPos) {
	        	// Example: with firstPos 10 and target 4, the distance is 7.
	        	distance = firstPos - targetPosition + 1; // to scroll up, the target item's bottom is on top of the screen
	        } else if (targetPosition > lastPos) {
	        	distance = targetPosition - lastPos; // to scroll down, the target item's top is at the bottom of the screen
	        }
	        
	        // estimate scroll distance factor, [ 0 for 0-place and 1 for 1-height]
	        float distanceFactor = Math.min(Math.abs((float)distance/itemCount), 1);
	        if(targetPosition < firstPos) {
	        	// scroll up by a part of the list height proportional to the distance,
	        	// but at least by the visible height of the last item
	        	int toScrollUp = (int) (-this.listView.getHeight() * distanceFactor);
	        	// Scrolls up by at least the visible height of the last child, plus 1.
	        	int toScrollUpBound = Math.min(this.listView.getHeight(),
	        			this.listView.getChildAt(itemCount-1).getBottom())
	        			- this.listView.getChildAt(itemCount-1).getTop() + 1;
	        	toScrollUp = Math.min(-toScrollUpBound, toScrollUp);
	        	int duration = (int) (scrollDuration*distanceFactor);
	            this.listView.smoothScrollBy(toScrollUp, duration);
	            // ListView is not smooth enough, so keep scrolling in steps until the target is visible
	            this.listView.post(this);
	        } else if (targetPosition > lastPos) {
	        	// max because in PlaySession list, top of the item may be positive
	        	int toScroll = Math.max(
	        			this.listView.getChildAt(0).getBottom() - Math.max(0, this.listView.getChildAt(0).getTop()) + 1,
	        			(int) (this.listView.getHeight() * distanceFactor));
	        	int duration = (int) (scrollDuration*distanceFactor);
	            this.listView.smoothScrollBy(toScroll, duration);
	            // ListView is not smooth enough, so keep scrolling in steps until the target is visible
	            this.listView.post(this);
	        } else {
	            // The target is on screen, so its top is brought to targetOffset and the scroll
	            // ends.
	            int targetIdx = targetPosition - firstPos;
				int toScroll = this.listView.getChildAt(targetIdx).getTop() - targetOffset;
	        	// The duration scales with the distance: half the height takes half of
	        	// scrollDuration.
	        	int duration = (int) (scrollDuration*((float)Math.abs(toScroll)/this.listView.getHeight()));
	            this.listView.smoothScrollBy(toScroll, duration);
	            // some scrolling animation doesn't finish... Ignore it and set onScrollListener to idle
	            // state implicitly with some small delay
	        	Handler h = new Handler();
	        	// The idle state and the callback are sent 50 ms after the scroll should end,
	        	// because the animation may not report finishing.
	        	h.postDelayed(new Runnable() {
	    				@Override
	    				public void run() {
	    		            AbsListView.OnScrollListener listener = getOnScrollListener();
	    					if (listener != null) {
	    	            		listener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	    					}
	    					if (finishedCallback != null) {
	    		            	finishedCallback.run();
	    					}
	    				}	        		
	        	}, 50 + duration);
	        }
	    }

	    int getScrollState() {
	        int result = defaultScrollState;
	        try {
	            result = (Integer) scrollStateField.get(listView);
	        } catch (IllegalArgumentException e) {
	            Log.w("PositionScroller", "IllegalArgumentException while getting value for " + scrollStateField);
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            Log.w("PositionScroller", "IllegalAccessException while getting value for " + scrollStateField);
	            e.printStackTrace();
	        }

	        return result;
	    }

	    int getFirstPosition() {
	        int result = defaultFirstPosition;
	        try {
	            result = (Integer) firstPositionField.get(listView);
	        } catch (IllegalArgumentException e) {
	            Log.w("PositionScroller", "IllegalArgumentException while getting value for " + firstPositionField);
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            Log.w("PositionScroller", "IllegalAccessException while getting value for " + firstPositionField);
	            e.printStackTrace();
	        }

	        return result;
	    }

	    AbsListView.OnScrollListener getOnScrollListener() {
	        AbsListView.OnScrollListener result = null;
	        try {
	            result = (AbsListView.OnScrollListener) onScrollListenerField.get(listView);
	        } catch (IllegalArgumentException e) {
	            Log.w("OnScrollListener", "IllegalArgumentException while getting value for " + onScrollListenerField);
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            Log.w("OnScrollListener", "IllegalAccessException while getting value for " + onScrollListenerField);
	            e.printStackTrace();
	        }

	        return result;
	    }
	}
