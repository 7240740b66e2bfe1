/*
 * Tracks one touch gesture: down, previous and current points, whether it moved past a threshold,
 * and delayed messages. dispatchTouch stores the new point, then routes the action to overridable
 * callbacks that subclasses extend by calling super. DelayedHandler weakly holds the tracker and
 * forwards messages to onMessage, keeping at most one pending message per code.
 */
package app.overlay;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class TouchTracker {

	View view;
	MotionEvent event;
	byte pointerCount;
	int curY;
	int downY;
	int prevY;
	int curX;
	/**
	 * -1 marks "no down point"; reset and resetPoints restore it.
	 */
	int downX=-1;
	int prevX=-1;
	boolean longPress;
	static int tapTimeout = 400;
	static int repeatThreshold = 100;
	int tapCount;
	boolean moved;
	int timeoutAlt;

	DelayedHandler handler = new DelayedHandler(this);
     int direction = -1;
	public void reset() {
		downX = downY = -1;
		prevX = prevY = -1;
		pointerCount = 0;
		direction = -1;
	}

	public void resetPoints() {
		downX = downY = -1;
		prevX = prevY = -1;
	}
	

	/**
	 * The previous point shifts before the current one is overwritten; raw selects screen
	 * coordinates over view-local ones.
	 */
	void updatePoint(MotionEvent newEvent, boolean raw) {
		event = newEvent;
		prevX = curX;
		prevY = curY;
		if (raw) {
			curX = (int) event.getRawX();
			curY = (int) event.getRawY();

		} else {
			curX = (int) event.getX();
			curY = (int) event.getY();
		}

	}

	public void onActionDown() {
		moved=false;
		longPress=false;
		// Counts downs in a row; cleared once a move passes the threshold.
		tapCount++;
		pointerCount = 1;
		downX = curX;
		downY = curY;
		
		
	}
	
	public void onActionUp() {
		
		if(!moved){
			// A release without movement schedules MOVE_TIMEOUT after 300ms; the base onMessage
			// ignores it.
			handler.sendDelayed(DelayedHandler.MOVE_TIMEOUT, 300);
		 
		}	
		pointerCount--;
		
		
	}
	
	public void onPointerDown() {
		pointerCount++;
		curX = (int) event.getX(1);
		curY = (int) event.getY(1);
	}

	public void onPointerUp() {
		pointerCount--;
	}

	public void onActionMove() {
		// The squared threshold comes from sizeDp/20: sizeDp 400 gives 20, so 400 square pixels.
		// The distance is measured between the down point and the previous point, and moved stays
		// true for the rest of the gesture.
		int threshold=(OverlayConfig.instance.sizeDp/20);
		threshold*=threshold;
		moved |= (distanceSqTo(downX, downY)>threshold);
		if(moved){
			handler.cancel(DelayedHandler.MOVE_TIMEOUT);
			handler.cancel(DelayedHandler.LONG_PRESS);
			
			tapCount=0;	
		}
	}
	public void onTouch(MotionEvent ev, View view){
		
		dispatchTouch(ev,view,true);
	}
	public void dispatchTouch(MotionEvent ev, View view,boolean raw) {
	    updatePoint(ev,raw);
		this.view = view;
		// Masking removes the pointer index bits from the action.
		int action=ev.getAction()&MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			onActionMove();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			Diagnostics
					.msg("Multitouch/ pinching resize isn't supported yet.");
			break;
		case MotionEvent.ACTION_UP:
			onActionUp();

			break;
		case MotionEvent.ACTION_DOWN:

			onActionDown();
		
           break;
		}

	}
	boolean isLongPress(){
		return event.getEventTime()-event.getDownTime()>400;
	}
	protected int distanceSq;
	/**
	 * Direction from the down point to the previous point: 0 left, 1 up, 2 right, 3 down, -1
	 * within th. For dx=-30, dy=10 and th=20, 1000 > 400 and the horizontal part dominates, giving
	 * 0.
	 */
	public int getDirection(int th){
		int dx=prevX-downX;
		int dy=prevY-downY;
		int dx2=dx*dx;
		int dy2=dy*dy;
		distanceSq=dx2+dy2;
		return directionOf(th, dx, dy, dx2, dy2, distanceSq);
	}
	
	
	private static  int directionOf(int th,int dx,int dy,int dx2,int dy2,int distanceSq){
		return distanceSq>(th*th)?dx2>dy2?(dx<0?0:2):
				dy<0?1:3:-1;
	}
	
	
	int distanceSqTo(int x, int y){
		int dx=x-prevX;
		int dy=y-prevY;
		return (dx*dx)+(dy*dy);
	}
	boolean isFarFrom(int v){
		return distanceSqTo(curX,curY)>v;
		
	}

	/**
	 * Circular test here; isNear below tests a square of the same radius.
	 */
	boolean isNearDown(float xx, float yy, int radius) {
		float dx = downX - xx, dy = downY - yy;
		dx *= dx;
		dy *= dy;
		return (dx + dy) < radius * radius;
	}

	boolean isNear(float xx, float yy, int radius) {
		float dx = Math.abs(downX - xx), dy = Math.abs(downY - yy);
		return (dx < radius && dy < radius);
	}

	boolean isWithin(float xx, float yy, int w, int h) {
		float dx = Math.abs(downX - xx), dy = Math.abs(downY - yy);
		return (dx < w && dy < h);
	}

	boolean isInRect(int l, int top, int r, int bottom) {
		return (downX < r && downY < bottom && downX > l && downY > top);
	}

	/**
	 * Per-mille of w clamped to 10..1000; for ox=0, w=500 and curX=250 it is 500.
	 */
	int progressFor(float ox,int w){
		int progress = (int) ((curX - ox) * 1000 / w);
		if (progress > 1000)
			progress = 1000;
		else if (progress < 10)
			progress = 10;
		return progress;
	}
	void onMessage(Message msg) {
	}
	static class DelayedHandler extends Handler {
		final static byte LONG_PRESS = 0;
		final static byte PENDING_RESET = 1;
		final static byte MOVE_TIMEOUT = 2;
		/**
		 * Weak, so pending messages do not keep the tracker reachable; once it is collected, they
		 * are dropped.
		 */
		private final WeakReference<TouchTracker> owner;

		@Override
		public void handleMessage(Message msg) {

			try {
				TouchTracker t = owner.get();
				if (t != null) {
					t.onMessage(msg);
				}
			} catch (Throwable e) {
				Diagnostics.err(e);
			}
		}

		DelayedHandler(TouchTracker tracker) {
			owner = new WeakReference<TouchTracker>(tracker);
		}
		

		public void sendDelayed(int what, long delayMillis) {
			// Cancelling first keeps at most one pending message per code.
			cancel(what);
			sendMessageDelayed(obtainMessage(what), delayMillis);
		}

		public void cancel(int what) {
			removeMessages(what);

		}

	}
	

}
