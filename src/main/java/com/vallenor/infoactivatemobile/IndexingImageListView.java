package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

// we need to modify the listview movement logic so that vertical motion goes to the listview, but horizontal motion goes to the indexing view
public class IndexingImageListView extends ListView {
	private static final String TAG = "IndexingImageListView";

    long eventStartTime = 0;
    float eventStartX = 0;
    float eventStartY = 0;
    
    boolean heldLong = false;
    boolean twoFinger = false;
	boolean movedHolding = false;
    boolean movedHorizontal = false;
	
	public IndexingImageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleMotionEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleMotionEvent(ev);
	}

	/**
	 * Vertical drags within the first half second scroll the list; other gestures go to the top
	 * visible child, the indexing view.
	 */
	private boolean handleMotionEvent(MotionEvent ev)
	{
		boolean handled = false;
		View topDisplayedView = getChildAt(0);
		
		// Masking drops the pointer index, so a second finger arrives as ACTION_POINTER_DOWN.
		switch (ev.getAction()&MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN :
            {
            	heldLong = false;
            	twoFinger = false;
            	movedHolding = false;
            	movedHorizontal = false;
            	eventStartTime = System.nanoTime();
            	eventStartX = ev.getX();
            	eventStartY = ev.getY();
           		// intercept listview, but make sure if there are double finger events that they don't get missed
           		super.onTouchEvent(ev);
        		// pass the motion event to the top view (the indexing view) so it doesn't miss it
           		if (topDisplayedView != null) {
		        	handled = topDisplayedView.onTouchEvent(ev);
           		}
            	break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {

            	twoFinger = true;
            	heldLong = false;
               	movedHolding = false;
               	movedHorizontal = false;
            	// fall thru to ACTION_UP

            }
            // A second finger falls through here, so list and top view both end the gesture as if
            // lifted.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL : {
	       		// intercept listview, to allow it to remove memory of the motion event
	       		// pass the motion event to the top view (the indexing view) so it doesn't miss it
	       		try {
	       			super.onTouchEvent(ev);
	           		if (topDisplayedView != null) {
	           				handled = topDisplayedView.onTouchEvent(ev);
	           		}
	       		} catch (Throwable t) {
		    		String message = t.getMessage();
		    		Log.e(TAG, "Motion error:" + message);
		    	}
           		break;
            }
            
            case MotionEvent.ACTION_MOVE: 
            {
            	long p = System.nanoTime();
        		// don't check against the eventstart location if this is from a multitouch
            	if (!movedHorizontal && !twoFinger && !heldLong) {
            		// 500,000,000 ns is half a second; direction is only decided inside this
            		// window.
            		if (p - eventStartTime < 500000000) {
            			// make sure a direction delta is greater than 10, so finger slop is taken into account
            			if (Math.abs(eventStartX - ev.getX())>10 || Math.abs(eventStartY - ev.getY())>10) {
          					// The ratio is |dy| / |dx|: dx 20, dy 12 gives 0.6, horizontal; with
          					// dx 0 the ratio is infinite, so the move counts as vertical.
          					if ((Math.abs(eventStartY - ev.getY())/Math.abs(eventStartX - ev.getX())) < 1) {
            					// this is an almost-horizontal
            					movedHorizontal = true;
          					}	
            				movedHolding = true;
            			}
            		}
        			else {
                		if (!movedHolding) {
                			// we held, and didn't move-- this requires long touch interception
            				heldLong = true;
                		}
        			}
            		// Only moves already judged vertical reach the list's scrolling.
            		if (movedHolding && !movedHorizontal && !heldLong) {
               			handled = super.onTouchEvent(ev);
              		}
            	}
            	// fall thru to ACTION_SCROLL
            	if (!twoFinger && !heldLong) {
            		break;
            	}
            }
            case MotionEvent.ACTION_SCROLL: {

        		// work with user original selection, once, regardless

            	if (!handled && topDisplayedView != null) {
    	        	// Skipped when the list already consumed the move, so the event is not handled
    	        	// twice.
    	        	handled = topDisplayedView.onTouchEvent(ev);
               	}

            	break;
            }

            default:
            {
            	if (topDisplayedView != null) {
		        	handled = topDisplayedView.onTouchEvent(ev);
           		}
	       		break;
            }
        }
		return handled;
	}
}
