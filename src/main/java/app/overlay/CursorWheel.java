/*
 * Draws the rows of a Cursor as a vertical column of icons that follows an active touch, and
 * reports which row is under the finger through selected. Each row's x and y come from its
 * vertical distance to the finger mapped onto an arc around the screen centre, and icons shrink as
 * that distance grows. Icons are loaded once per row and cached. draw expects the TouchTracker's
 * down and current coordinates to be up to date.
 */
package app.overlay;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class CursorWheel {
	public int selected;
	Cursor cursor;

	private final TouchTracker touch;
	private char glyph[] = {'\uf197'};
	Drawable icons[];
	boolean dirty;
	
	public CursorWheel(TouchTracker t, Cursor cr) {
		touch = t;
		cursor = cr;
	}
    
	void draw(Canvas canvas) {
		OverlayConfig s = OverlayConfig.instance;
		final int count = cursor.getCount();
		final float size = s.sizeDp;

		// The row radius starts at sizeDp/9 and shrinks so all rows fit the usable height; with
		// h1=1860, 20 rows and size 900, 20*200 exceeds 1860, so r becomes 46.5.
		float r = size/9f, h1;
		h1 = OverlayConfig.displayMetrics.heightPixels -s.statusBarHeight ;
		if (count*r*2 > h1) 
			r = h1 /count/2;

		float d = r*2; // icon diameter
		float cx = OverlayConfig.displayMetrics.widthPixels/2;
		// Starts the list half its total height above the press point so that it is centred on it,
		// then keeps it between the status bar and the usable height.
		float cy = touch.downY - count* r;
		int h = OverlayConfig.displayMetrics.heightPixels/2;
		float top = s.statusBarHeight + d;
		cy = cy<top? top: cy;
		cy = count*d + cy - top>h1? h1-count*d+top: cy;

		selected = -1;
		cursor.moveToFirst();
		s.paint.setColor(0xFFFFFFFF);

		final int cr = OverlayConfig.colorOf( OverlayConfig.ColorSlot.GH);
		final int alpha = Color.alpha(cr);
		s.paint.setTextAlign(Paint.Align.CENTER);

		// Adding half a row rounds to the nearest row: with cy=100, d=50 and curY=170, (70+25)/50
		// truncates to 1. A finger just past the last row is clamped to it.
		int target = (int) ((touch.curY - cy + d/2)/d);
		if (target == count)
			target = count-1;

		float fontStep = r /2;

		s.paintText.setTextSize(r);
		s.paint.setTextSize(r - fontStep);
			
		for (int i=0; i<count; i++) {
			// cy moves down one row per pass, so each row's angle measures its own distance from
			// the finger.
			float angle = (touch.curY - cy)*30/size ;
			float angle2 = angle*angle;

			float x1 = (float) (cx - size/2 * Math.sin(angle/10));
			float y1 = (float) (h - size/2 * Math.cos(angle/10));

			String cname = cursor.getString(1);
				
			glyph[0] = ' ';
				
			// Size falls with the square of that distance but never goes below a tenth of a row.
			float size1 = 2*d/3 - angle *angle /10;
			size1 = size1 <d/10? d/10 : size1 ;
			float corner = size1 /3;
			if (glyph[0] == ' ') {
				Drawable icon = loadIcon(count, i, cursor);
				// A real icon is drawn tinted. The default icon is replaced by a glyph, tried from
				// CircleIcon only when the GH colour is nearly transparent, else from the row
				// name.
				if (icon != HomeActivity.defaultIcon ) {
					int x2 = (int) (x1-size1), y2 = (int) (y1-size1), 
							x3 = (int) (x1+size1), y3 = (int) (y1+size1);
					icon.setBounds(x2,y2,x3,y3);
					icon.setColorFilter(s.colorFilter);
					icon.draw(canvas);
					icon.setColorFilter(null);
				} else {
					if (alpha < 10)
						glyph[0] = CircleIcon.safeGlyphFor(cursor.getString(0), ' ');

					if (glyph[0] == ' ') {
						glyph[0] = HomeActivity.instance.toCircledChar(cname);
					}
					s.paintText.setColor(OverlayConfig.colorOf(OverlayConfig.ColorSlot.GI));
					canvas.drawText(glyph, 0, 1, x1, y1 + size1 / 2, s.paintText);
				}
			}

			// The row under the finger gets a marker, a larger rounded box from API 21, and its
			// name, and it becomes selected.
			if (target == i) {
				s.paintText.setColor(OverlayConfig.colorAt(i));
				canvas.drawText("▲", cx, h -fontStep/2-size1/2, s.paintText);
				size1 *= 1.5f;
				if (HomeActivity.api(21)) 
					canvas.drawRoundRect(cx-size1, h-fontStep -size1/2, 
							cx+size1, size1/2 + h, corner, corner, s.paintText);
				canvas.drawText(cname, cx, h+fontStep-size1/4, s.paint);
				selected = i;
			}

			// bullets
			canvas.drawCircle(touch.curX, cy , 5, s.paintBack);

			cursor.moveToNext();
			cy += d;
		}

	}//draw

	/**
	 * The cache array is sized from the row count on first use and kept across draws, so each
	 * row's icon is fetched only once.
	 */
	private Drawable loadIcon(int count, int index, Cursor rows) {
		if (icons == null) {
			icons = new Drawable[count];
		}
		if (icons[index] == null) {
			icons[index] = HomeActivity.instance.getCursorIcon(rows, true);
		}
		return icons[index];
	}

}
