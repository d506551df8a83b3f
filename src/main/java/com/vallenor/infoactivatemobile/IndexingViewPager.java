package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

// we need to modify the viewpager movement logic so that vertical motion goes to the cell, but horizontal motion goes to the pager
public class IndexingViewPager extends ViewPager {
	private static final String TAG = "IndexingViewPager";

    long eventStartTime = 0;
    float eventStartX = 0;
    float eventStartY = 0;
    
    boolean heldLong = false;
    boolean twoFinger = false;
	boolean movedHolding = false;
    boolean movedVertical = false;
	
	/**
	 * Element 1 receives the cell events, so a non-null array needs at least two elements; only
	 * ACTION_DOWN checks the array itself for null.
	 */
	private View[] views = null;
	
	private Point screenSize = new Point();

	public IndexingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
        screenSize.x = context.getResources().getDisplayMetrics().widthPixels;
        screenSize.y = context.getResources().getDisplayMetrics().heightPixels;
	}

	public void setViews(View[] v)
	{
		views = v;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// need to pass event to the cell on vertical scroll, but handle as normal on horizontal
		return handleMotionEvent(ev); 
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// need to pass event to the cell on vertical scroll, but handle as normal on horizontal
		return handleMotionEvent(ev);
	}
	
	private boolean handleMotionEvent(MotionEvent ev)
	{
		boolean handled = false;
		
		// Page 0 goes straight to the pager and always reports the event as not handled.
		if (getCurrentItem() == 0) {
			// this isn't listview related, don't mess with it
			super.onTouchEvent(ev);
		}
		else {
			switch (ev.getAction()&MotionEvent.ACTION_MASK)
	        {
	            case MotionEvent.ACTION_DOWN :
	            {
	            	heldLong = false;
	            	twoFinger = false;
	            	movedHolding = false;
	            	movedVertical = false;
	            	eventStartTime = System.nanoTime();
	            	eventStartX = ev.getX();
	            	eventStartY = ev.getY();
	           		// intercept viewpager, but make sure if there are double finger events that they don't get missed
	           		super.onTouchEvent(ev);
	        		// pass the motion event to the top view (the indexing view) so it doesn't miss it
	           		if (views!= null && views[1] != null) {
			        	handled = views[1].onTouchEvent(ev);
	           		}
	            	break;
	            }
	            case MotionEvent.ACTION_POINTER_DOWN: {
	            	
	            	twoFinger = true;
	            	heldLong = false;
                	movedHolding = false;
                	movedVertical = false;
	            	// fall thru to ACTION_UP

	            }
	            // A second finger falls through here, ending the gesture for both pager and cell.
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL : {
		       		// intercept viewpager, to allow it to remove memory of the motion event
		       		// pass the motion event to the top view (the indexing view) so it doesn't miss it
		       		try {
		       			super.onTouchEvent(ev);
		           		if (views[1] != null) {
		           				handled = views[1].onTouchEvent(ev);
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
	            	if (!movedVertical && !twoFinger && !heldLong) {
	            		// 500,000,000 ns is half a second; direction is only decided inside this
	            		// window.
	            		if (p - eventStartTime < 500000000) {
	            			// ignore finger slop, then decide if the move is mostly vertical
	            			if (Math.abs(eventStartX - ev.getX())>10 || Math.abs(eventStartY - ev.getY())>10) {
	              				// The ratio is |dy| / |dx|: dx 20, dy 19 gives 0.95, vertical and
	              				// left to the cell; dy 17 gives 0.85, passed to the pager.
	              				if ((Math.abs(eventStartY - ev.getY())/Math.abs(eventStartX - ev.getX())) > .9f) {
		              				movedVertical = true; // only be this way
	              				}
	              				else {
	              					handled = super.onTouchEvent(ev);
	              				}
	            				movedHolding = true;
	            			}
	            		}
	        			else {
	                		// After the half second, a drag that already started keeps feeding the
	                		// pager; one that never moved is a long hold for the cell.
	                		if (movedHolding) {
	                			// a horizontal move was already started; keep passing it to the pager
	                			handled = super.onTouchEvent(ev);
	                		}
	                		else {
	                			// we held, and didn't move-- intercept, but handled only if not handled in general
	                			heldLong = true;
	                		}
	        			}
	            	}
	            	// fall thru to ACTION_SCROLL

	            }
	            // Unlike the list view, every move falls through, so the cell gets any move the
	            // pager did not handle.
	            case MotionEvent.ACTION_SCROLL: {
	            			                		
	            	// more work with user original selection, once, regardless
	            	if (!handled) {
	            		if (views[1] != null) {
	            			handled = views[1].onTouchEvent(ev);
	       		   		}
	            	}
	            	
	            	break;
	            }

	            default:
	            {
	            	if (views[1] != null) {
			        	handled = views[1].onTouchEvent(ev);
	           		}
		       		break;
	            }
	        }			
		}
		return handled;
	}
}
