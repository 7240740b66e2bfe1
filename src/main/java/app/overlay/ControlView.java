/*
 * Draws an on-screen editor for the dock layout and turns touches on it into changes to the shared
 * OverlayConfig. The layout is dashed rectangles for the text row and icon area, handle dots at
 * three corners, and a slider for the default font size. drawControls, computeHitTarget,
 * currentRegion and applyDrag each rebuild the same geometry from OverlayConfig, so a change to
 * one must be copied to all four. On touch down the view records which handle is under the finger
 * in hitTarget. Later single-finger moves drag that handle. A tap with no movement instead picks a
 * colour slot in SettingsPanel.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public class ControlView extends View {
    private static PathEffect dashEffect;
	HitTarget hitTarget;

	public ControlView(Context c) {
		super(c);
	}
	ControlTouch touchHandler = new ControlTouch();
	
	@Override
	protected void onDraw(Canvas c) {
		try {
			drawControls(c);
		} catch (Throwable t) { Diagnostics.err(t); }
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		try {
			touchHandler.onTouch(me, this);
		} catch (Throwable t) { Diagnostics.err(t); }
		return true;
	}

	protected void drawControls(Canvas c) {
		OverlayConfig s = OverlayConfig.instance;

		// textHeight:iconHeight
		int b = OverlayConfig.displayMetrics.heightPixels - s.statusBarHeight;
		// With example values heightPixels 1920, statusBarHeight 60, dockIconH 100, dockTextH 50,
		// dockLeft 0 and dockRight 1080, this gives b=1860, t=1560, t1=1510, m1=540 and m2=100.
		int t = b - s.dockIconH * 3;
		int r = s.dockRight;
		int l = s.dockLeft;
		int t1 = t - s.dockTextH;
		int m1 = (l+r)/2;
		int m2 = l + s.dockIconH;

		// The three rectangles overlap: the text row plus icons from m2, the whole icon area, and
		// the right half from m1.
		drawDashedRect(c, m2,t1, r,b);
		drawDashedRect(c, l,t, r,b);

		drawDashedRect(c, m1,t1, r,b);
		// The drawn dots have radius sizeDp/40, while computeHitTarget accepts touches within
		// sizeDp/10, so a handle is easier to grab than it looks.
		int ds = s.sizeDp / 40;
		// These circles use the colour that drawDashedRect left on paintBack, and they are filled
		// because drawDashedRect restores the FILL style.
		c.drawCircle(l, t, ds, s.paintBack);
		c.drawCircle(m2, t1, ds, s.paintBack);
		c.drawCircle(r, t1, ds, s.paintBack);
		// The slider track is inset by mg at both ends and sits sizeDp/10 above the text row.
		int mg = s.sizeDp / 20;
		int fl = m2 + mg;
		int fr = r - mg;
		int w = fr - fl;
		int fy = t1 - s.sizeDp / 10;
		c.drawLine(fl, fy, fr , fy ,s.paintBack);
		// defaultFontSize is read in thousandths of the track width, multiplied before dividing to
		// keep integer precision; for example 500 on a track with w=880 puts the knob at fl+440.
		c.drawCircle( s.defaultFontSize * w /1000 + fl, fy, ds, s.paintBack);
	}

	/**
	 * Changes the shared paintBack and, when done, resets only its path effect and style, so the
	 * colour and stroke width stay set for later draws; the dash effect is created once and
	 * reused.
	 */
	static void drawDashedRect(Canvas c, float l, float t, float r, float b) {
		if (dashEffect == null) {
			dashEffect = new DashPathEffect(new float [] {29,24}, 0);
		}
		OverlayConfig s = OverlayConfig.instance;
		s.paintBack.setColor(OverlayConfig.colorAt(0));
		float sw = s.sizeDp/100;
		// Keeps the dashed stroke at least 3 pixels wide on small sizeDp values.
		if (sw < 3) sw = 3;
		s.paintBack.setStrokeWidth(sw);
		s.paintBack.setPathEffect(dashEffect);
		s.paintBack.setStyle(Paint.Style.STROKE);
		c.drawRect(l, t, r, b, s.paintBack);
		s.paintBack.setPathEffect(null);
		s.paintBack.setStyle(Paint.Style.FILL);
	}

    /**
     * computeHitTarget maps the slider knob to DFS, the dot at (l,t) to IH, the dot at (m2,t1) to
     * TH, the dot at (r,t1) to IR, and anything else to BG.
     */
    public enum HitTarget {TH,IH,IR,DFS,BG};
	class ControlTouch extends TouchTracker {
        private OverlayConfig.ColorSlot currentRegion() {
            OverlayConfig s = OverlayConfig.instance;
            int b = OverlayConfig.displayMetrics.heightPixels - s.statusBarHeight;
            int t = b - s.dockIconH * 3;
            int r = s.dockRight;
            int l = s.dockLeft;
            int t1 = t - s.dockTextH;
            int m1 = (l+r)/2;
            int m2 = l + s.dockIconH;
            // Tests run in order and the first match wins; a touch outside every rectangle falls
            // back to MB.
            return isInRect(l, t1, m2, b) ? OverlayConfig.ColorSlot.GI:
                isInRect(m2, t1, m1, t) ? OverlayConfig.ColorSlot.TT:
                isInRect(m2, t, m1, b) ? OverlayConfig.ColorSlot.LT:
                isInRect(m1, t1, r, t) ? OverlayConfig.ColorSlot.TB:
                isInRect(m1, t, r, b) ? OverlayConfig.ColorSlot.LB:
                OverlayConfig.ColorSlot.MB;
        }
		@Override
		void onMessage(Message m) {
			switch (m.what) {
			case DelayedHandler.LONG_PRESS:
				break;
			}
		}

		@Override
		public void onActionMove() {
			Diagnostics.logDebug("M.am: d="+pointerCount);
			super.onActionMove();
			// Only a one-finger gesture that has already moved edits the layout; gestures with
			// more fingers are ignored.
			switch (pointerCount) {
			case 1:
				if (!moved) 
					break;
				applyDrag();
				break;
			}
		}
		@Override
		public void onActionDown() {
			super.onActionDown();
			// The handle is chosen at press time, so a drag keeps editing the same handle even
			// after the finger leaves its hit radius.
			if (!moved) {
				hitTarget = computeHitTarget();
				Diagnostics.logDebug("EL.ad: cr="+hitTarget);
			}
		}
       
        private HitTarget computeHitTarget() {
            Diagnostics.logDebug("EL.ht: ");
            OverlayConfig s = OverlayConfig.instance;
		// textHeight:iconHeight
		int b = OverlayConfig.displayMetrics.heightPixels - s.statusBarHeight;
		int t = b - s.dockIconH * 3;
		int r = s.dockRight;
		int l = s.dockLeft;
		int t1 = t - s.dockTextH;
		int m1 = (l+r)/2;
		int m2 = l + s.dockIconH;

		int ds = s.sizeDp / 10;
		{
            int mg = s.sizeDp / 20;
			int fl = m2 + mg;
			int fr = r - mg;
			int w = fr - fl;
			int fy = t1 - s.sizeDp / 10;
                // The knob is tested first, so where it overlaps a corner handle the font size
                // wins.
                return isNearDown(s.defaultFontSize * w /1000 + fl,fy, ds)? HitTarget.DFS: 
                    isNearDown(l,t, ds)? HitTarget.IH: 
                    isNearDown(m2,t1, ds)? HitTarget.TH:
                    isNearDown(r,t1, ds)? HitTarget.IR: HitTarget.BG;
        }
        }

		@Override
		public void onActionUp() {
			super.onActionUp();
			// A tap with no movement chooses the colour slot under the finger.
			if (!moved) {
				SettingsPanel.instance.setColorTarget(currentRegion());
			}
			handler.cancel(DelayedHandler.LONG_PRESS);
		}

		private void applyDrag() {
			OverlayConfig s = OverlayConfig.instance;
			// textHeight:iconHeight
			int b = OverlayConfig.displayMetrics.heightPixels - s.statusBarHeight;
			int t = b - s.dockIconH * 3;
			int r = s.dockRight;
			int l = s.dockLeft;
			int t1 = t - s.dockTextH;
			int m1 = (l+r)/2;
			int m2 = l + s.dockIconH;

			int ds = s.sizeDp / 40;
			int mg = s.sizeDp / 20;
			int fl = m2 + mg;
			int fr = r - mg;
			int w = fr - fl;
			int fy = t1 - s.sizeDp / 10;

			switch (hitTarget) {

			case DFS:
				{
					s.defaultFontSize = progressFor(fl, w);
				}
				break;
			case IR:
				{
					// A right edge dragged to within mg of the screen edge snaps to the full
					// screen width.
					curX  = curX + mg > OverlayConfig.displayMetrics.widthPixels ?
						OverlayConfig.displayMetrics.widthPixels: curX;
					s.dockRight = curX;
				} 
				break;

			case TH:
				{
					int  h = b - s.dockIconH * 3 ;
					// The text height is the distance from the finger up to the icon top, kept
					// between mg and three icon heights; with t=1560 and curY=1500 it becomes 60.
					s.dockTextH = h - curY;
					s.dockTextH = s.dockTextH > s.dockIconH*3 ? s.dockIconH*3: s.dockTextH;
					s.dockTextH = s.dockTextH < mg ? mg: s.dockTextH;
				}
				break;
			case IH:
				{
					// A left edge within mg of the screen edge snaps to 0.
					curX = curX < mg ? 0: curX;
					s.dockLeft = curX;

					// The finger sets the top of the icon area: with b=1860 and curY=1560 each of
					// the three icon rows becomes 100 high, and never less than mg.
					s.dockIconH = (b - curY )/3;

					s.dockIconH = s.dockIconH < mg ? mg: s.dockIconH;
				}
				break;
			case BG:
				break;
			}
			// Restyles the drawer if it is open, then redraws this view so the handles follow the
			// new values.
			if (AppDrawerActivity.instance != null)
				AppDrawerActivity.instance.applyStyles();
			postInvalidate();
		}
	}
}
