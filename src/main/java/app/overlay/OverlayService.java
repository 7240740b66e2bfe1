/*
 * Shows a launcher strip on a screen edge as a system overlay window, with one row per entry of
 * the current pattern's cursor. onCreate builds the strip only when HomeActivity.instance already
 * exists; otherwise, if rememberSetting is on, it starts HomeActivity with moveToBackFlag set.
 * OverlayView adds two windows: a 1px helper whose height shows full-screen state, and the strip
 * itself. EdgeTouchHandler expands the strip on touch-down, drawItems marks the row under the
 * finger, and release or a dwell launches that row before refreshLayout shrinks the strip again.
 * The static instance and serviceIntent are shared with other classes and are cleared in dismiss.
 */
package app.overlay;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

public class OverlayService extends Service {

	/**
	 * Set by startOverlay and cleared by dismiss; stopOverlay does nothing while it is null.
	 */
	static Intent serviceIntent;
	static final String stripPattern = "13221121";
	static OverlayService instance;
	OverlayView overlayView;

	public static void startOverlay(Context c) {
		serviceIntent = new Intent(c, OverlayService.class);
		c.startService(serviceIntent);
	}

	public static void stopOverlay(Context c) {
		if (serviceIntent != null)
			c.stopService(serviceIntent);
	}

	private void startActivityNewTask(Intent in) {
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);
	}

	@Override
	public void onCreate() {
		// startActivity returns before HomeActivity is created, so after the first branch the
		// instance check below is still false and overlayView stays null.
		Diagnostics.logDebug("SV.onCreate: m=" + HomeActivity.instance);
		super.onCreate();
		Diagnostics.context = this;
		instance = this;

		if (HomeActivity.instance == null && OverlayConfig.rememberSetting) {
			Diagnostics.logDebug("SV.OnCreate: new M");
			HomeActivity.moveToBackFlag = true;
			Intent in = new Intent(this, HomeActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
		}
		// Guards the OverlayView constructor, which reads HomeActivity.instance.patternView.
		if (HomeActivity.instance != null)
			overlayView = new OverlayView(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when onCreate ran without a HomeActivity instance.
		if (overlayView != null)
			overlayView.dismiss();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class ColorPanel {

		/**
		 * Starting at COLOR_COUNT makes isPreview false until an index below COLOR_COUNT is
		 * assigned.
		 */
		int colorIndex = OverlayConfig.COLOR_COUNT;
		int red, green, blue, alpha;
		int otherColor;
		private View view;
		private EditText editText;
		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Button i2 copies the hex text to the clipboard and i3 pastes the clipboard into
				// it.
				ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				switch (v.getId()) {
				case R.id.i2:
					cb.setText(editText.getText());

					break;
				case R.id.i3:

					 editText.setText(cb.getText());

					break;

				}
			}
		};

		public void hide() {
			if (view != null)
				view.setVisibility(View.GONE);
		}

		/**
		 * Maps progress 0..100 to a channel value 0..255 (50 gives 127) and packs the four
		 * channels as ARGB; for example alpha 255, blue 127 and the rest 0 show as "ff00007f".
		 */
		public void onColorChanged(SeekBar seekBar, int progress) {
			Diagnostics.logDebug("opc: ");
			switch (seekBar.getId()) {
			case R.id.r:
				red = progress * 255 / 100;
				break;
			case R.id.g:
				green = progress * 255 / 100;
				break;
			case R.id.b:
				blue = progress * 255 / 100;
				break;
			case R.id.o:
				alpha = progress * 255 / 100;
				break;
			}
			int argb = (alpha << 24) | (red << 16) | (green << 8) | blue;
			editText.setText(Integer.toHexString(argb));

			// The drawer's styles are reapplied only while the current URL is "o:colordrawer".
			if ("o:colordrawer".equals(HomeActivity.currentUrl))
				AppDrawerActivity.instance.applyStyles();

		}

		public boolean matches(OverlayConfig.ColorSlot c) {
			return colorIndex == OverlayConfig.slotIndex(c);
		}

		public boolean isPreview() {
			return colorIndex < OverlayConfig.COLOR_COUNT;
		}

	}

	class OverlayView extends View
	{
		private byte mode;
		static final int MODE_LIST=0,MODE_SKIN=1;
		private int selectedIndex;

		OverlayConfig settings;
		WindowManager mWindowManager;
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

		/**
		 * Replaced by the cursor row count in loadCursorCount.
		 */
		private int itemCount=11;
		ColorPanel colorPanel = new ColorPanel();
		EdgeTouchHandler touch = new EdgeTouchHandler();

		/**
		 * hidden dims the collapsed dots; fullScreen and colorOpen make refreshLayout shrink the
		 * window to 1px, and fullScreen also stops all drawing.
		 */
		protected boolean hidden, colorOpen, fullScreen;
		/**
		 * Set at the start of each expanded pass; the first row close enough to the finger clears
		 * it and takes the selection.
		 */
		private boolean pendingSelect;
		Cursor cursor;
		private View helperWnd;
		private Drawable icons[];

		public OverlayView(Context c) {
			super(c);

			Diagnostics.logDebug("VM:");
			settings=OverlayConfig.getInstance( c);
			Database db = Database.getInstance(c);
			cursor = db.getUserPatterns(HomeActivity.instance
					.patternView.pattern);

			loadCursorCount();
			addWindows(c);
			
		}

		/**
		 * The icon cache is rebuilt with every load, so icons fetched for an earlier cursor are
		 * discarded.
		 */
		private void loadCursorCount() {
			itemCount=cursor.getCount();
			icons=new Drawable[itemCount];
		}

		@Override
		protected void onDraw(Canvas c) {
			drawItems(c);
		}

		protected void drawItems(Canvas c) {
			if (fullScreen)
				return;
			int n = 5;
			// The window is full display width only after resizeWindow; curY == -1000 is
			// refreshLayout's marker for "no active touch".
			boolean expanded=layoutParams.width == OverlayConfig.displayMetrics.widthPixels;
			if (expanded) {
				n = itemCount+1;
				if (touch.curY == -1000)
					return;
			}
			if (settings.rightSide) {

			}
			if (expanded) {
				// Row pitch g is 2r with r = height/(n+3)/2; for height 1200 and 11 rows (n=12),
				// r=40, g=80 and the first centre is at cy=200.
				float r = (layoutParams.height / (n + 3)) / 2;
				float cx = expanded ? r : 0, g = r * 2;
				float cy = 2 * g + r;
				r *= expanded ? 0.85f : 1.5f;
				selectedIndex = -1;
				int w = layoutParams.width / 3;
				cursor.moveToFirst();
				pendingSelect = true;
				settings.paint.setTextSize(settings.maxSide / 40);
				settings.paint.setColor(0xffffffff);
				for (int i = 0; i < n - 1; i++) {

					// Icons load lazily, once per row: column 0, stripped of its prefix, names a
					// package; if stripping yields null, the blob in column 3 is decoded instead,
					// and a failed lookup falls back to a default icon.
					if (icons[i] == null){
						String pn = HomeActivity.stripAppPrefix(cursor.getString(0));
						if(pn!=null)
						try {

							icons[i] = HomeActivity.instance.packageManager.getApplicationIcon(pn);
						} catch (Throwable e) {
							
							icons[i] = Build.VERSION.SDK_INT > 21 ? OverlayService.this.getDrawable(R.drawable.ic_launcher)
									
									: HomeActivity.instance.packageManager
											.getDefaultActivityIcon();

						}else{
							byte[] bytes = cursor.getBlob(3);
							if (bytes != null) {
								icons[i] = new BitmapDrawable(getResources(),
										BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
							}
						}
					}
					
					
					settings.paintBack.setColor(OverlayConfig.colorAt(i));
					// d1 is the finger's distance from this row's centre in rows; d < 0.5 means
					// within about 0.7 of a row.
					float d1 = ((touch.curY - cy) / g);
					float d = d1 * d1;
					String s1 = cursor.getString(1);

					if (pendingSelect) {
						if (d < 0.5f) {
							pendingSelect = false;
							// The label is drawn only after the finger has moved and only when it
							// is more than a quarter column from the edge; it sits in the column
							// when the finger is beyond it, otherwise mid-window.
							if (touch.moved)
								if (settings.rightSide ? touch.curX < layoutParams.width - w / 4
										&& touch.curX > 0 :

										touch.curX > w/4 && touch.curX < layoutParams.width){
									c.drawText(
											s1,
											
											settings.rightSide ? (touch.curX > layoutParams.width - w ?
											layoutParams.width / 2: layoutParams.width - (w / 2)) :

													(touch.curX > w ? w / 2	: layoutParams.width / 2),
											touch.curY + settings.padding/6,
											settings.paint);
									selectedIndex = i;
								}
						}
					}

					// Horizontal offset: the column width w, shifted by 2cx depending on whether
					// the finger is inside the column, minus 36*d; with w=360, cx=40, finger
					// outside and d=4 this gives 296. Negative results clamp to 0.
					float f = w + ((settings.rightSide ? 
							touch.curX >= layoutParams.width - w
							: touch.curX <= w) ? -cx * 2
							: cx * 2) - 36 * d;// retract colors out of range
					f = f < 0 ? 0 : f;

					float r2 = r + f / 9;

					// In expanded mode d becomes a vertical shift that pushes rows away from the
					// finger; with n=12 and d1=1 it is (12-1.3)*3 ≈ 32px.
					if (expanded)
						d = (n - Math.abs(d1)*1.3f) * d1 * 3;
					CircleIcon.drawIcon(settings.rightSide ?
							layoutParams.width - cx - f :
								cx + f, cy - d, r2, c, CircleIcon.safeGlyphFor(cursor.getString(0), s1.charAt(0)), expanded,
							selectedIndex == i,icons[i]);

					
					cy += g;
					// The cursor advances with i; since n-1 equals itemCount, each row is visited
					// once.
					cursor.moveToNext();
				}
			} else {
				// Collapsed mode draws four half-visible dots centred on the window edge, faded to
				// alpha 0x85 while hidden.
				float r = (layoutParams.height / (n + 3)) / 2;
				float g = r * 2;
				float cy = 2 * g + r;
				r *= 1.5f;

				for (int i = 0; i < n - 1; i++) {

					settings.paintBack.setColor(OverlayConfig
							.colorAt(i));
					if (hidden)
						settings.paintBack.setAlpha(0x85);

					CircleIcon.drawIcon(settings.rightSide?layoutParams.width:0 , cy, r, c, ' ',

							expanded, selectedIndex == i,null);
					cy += g;
				}
			}
		}

		/**
		 * Translates back afterwards so the caller's canvas matrix is unchanged.
		 */
		public void drawAt(Canvas c, float tx, float ty) {
			c.translate(tx, ty);
			drawItems(c);
			c.translate(-tx, -ty);
		}

		@Override
		public boolean onTouchEvent(MotionEvent me) {
			// Errors are logged and true is still returned, so the view keeps receiving the rest
			// of the gesture.
			try {
				touch.dispatchTouch(me, this,false);
			} catch (Throwable e) {
				Diagnostics.err(e);
			}

			return true;
		}

		public boolean onTouchEvent1(MotionEvent event) {


			int action = event.getAction();
			switch (action) {


			}
			
			
			return false;
		}

		/**
		 * Collapses first, then either brings HomeActivity forward when a dwell has marked the
		 * same row, or hands that row's icon, title (column 1), URI (column 0) and id (column 2)
		 * to HomeActivity.openUri.
		 */
		private void launchSelected() {
			refreshLayout();
			if (selectedIndex >= 0) {
				cursor.moveToPosition(selectedIndex);
				String s1 = cursor.getString(0);
				long id=cursor.getLong(2);
				if (AppDrawerActivity.pendingPosition == selectedIndex) {

					if (AppDrawerActivity.instance != null)
						AppDrawerActivity.instance.finish();
					selectedIndex = -1;
					Intent in = new Intent(OverlayService.this, HomeActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					OverlayService.this.startActivity(in);
			
				} else {
					AppDrawerActivity.pendingPosition = -1;
					AppDrawerActivity.selectedIcon=icons[selectedIndex];
					Diagnostics.logDebug("SV.l: si="+selectedIndex+" ic="+AppDrawerActivity.selectedIcon);
					HomeActivity.instance.title = cursor.getString(1);
					HomeActivity.instance.openUri(s1,id,OverlayService.this);
				}
			}
		}

		/**
		 * Height is sizeDp*itemCount/4: if below sizeDp it is raised to size, and it is capped at
		 * 90% of screen height (1800 on a 2000px screen).
		 */
		private void resizeWindow() {
			layoutParams.width = OverlayConfig.displayMetrics.widthPixels;

			layoutParams.x = settings.rightSide?OverlayConfig.displayMetrics.widthPixels-settings.size:0;
			layoutParams.height = settings.sizeDp * itemCount / 4;
			
			int maxH = OverlayConfig.displayMetrics.heightPixels * 9 / 10;
			if (layoutParams.height < settings.sizeDp)
				layoutParams.height = settings.size;
			if (layoutParams.height > maxH) {
				layoutParams.height = maxH;
			}

			layoutParams.dimAmount = 0.5f;

			layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			applyLayout();
			invalidate();
		}

		/**
		 * Builds the collapsed strip: for sizeDp 520 and slideSpan 90, width is 20+10=30 and
		 * height 130+90=220. A slideSpan below -sizeDp/5+10 forces hidden and full screen.
		 */
		void refreshLayout() {
			int minSlide = -settings.sizeDp / 5;
			if (settings.slideSpan < minSlide + 10)
				hidden = fullScreen = true;
			postInvalidate();
			int pw = layoutParams.width;
			int px = layoutParams.x;

			// Mode 6, full screen, an open color panel or edit mode reduce the strip to 1px.
			layoutParams.width = (HomeActivity.instance.mode != 6 && !fullScreen &&
					!colorOpen && !HomeActivity.instance.editMode) ? settings.sizeDp/26+settings.slideSpan/9
					: 1;
			layoutParams.height = (settings.sizeDp >> 2) + settings.slideSpan;

			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// Cancels the expanded drawing until the next touch sets curY.
			touch.curY = -1000;

			layoutParams.x = settings.rightSide ?OverlayConfig
					.displayMetrics.widthPixels - layoutParams.width : 0;
			// A strip that would run past the bottom is moved up by its own height, and the new
			// slideY is stored in settings.
			int yl = layoutParams.height;
			if (settings.slideY + yl > OverlayConfig.displayMetrics.heightPixels)
				settings.slideY -= yl;

			layoutParams.y = (int) settings.slideY;
			// The window is re-added only when its width or x changed.
			if(pw!=layoutParams.width||px!=layoutParams.x){
				layoutParams.dimAmount=0f;
				recreateView();			
			}
		}

		void enterFullScreen() {

			fullScreen = true;
			refreshLayout();

		}

		void setColorOpen(boolean b) {
			colorOpen = b;
			refreshLayout();
		}

		private void applyLayout() {
			mWindowManager.updateViewLayout(this, layoutParams);
		}

		private void recreateView() {
			mWindowManager.removeViewImmediate(this);
			mWindowManager.addView(this, layoutParams);
		}

		/**
		 * Adds the helper window first, then the strip with the same params object retyped as an
		 * alert window.
		 */
		private void addWindows(Context c) {
			this.mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			layoutParams.x = 0;
			layoutParams.y = 0;
			// Orientation 'p' takes the display width, otherwise its height.
			layoutParams.width = settings.orientation == 'p' ? OverlayConfig.instance.displayMetrics.widthPixels
					: OverlayConfig.instance.displayMetrics.heightPixels;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.format = PixelFormat.TRANSLUCENT;

			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

			// 1px wide, full-height window whose height reveals whether the screen is in full-screen mode
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			layoutParams.width=1;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			helperWnd = new View(c);
			mWindowManager.addView(helperWnd, layoutParams);

			ViewTreeObserver vto = helperWnd.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					// Reset before each check so that leaving full screen restores the strip; a
					// helper at least as tall as the display means full screen.
					fullScreen = false;
					if (OverlayConfig.displayMetrics.heightPixels <= helperWnd
							.getHeight())
						enterFullScreen();
					else
						refreshLayout();
					postInvalidate();
				}
			});

			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			layoutParams.format = PixelFormat.RGBA_8888;
			layoutParams.x = 0;
			mWindowManager.addView(this, layoutParams);
			refreshLayout();

		}

		/**
		 * Converts 0..255 to a 0..100 progress (255 gives 100, 128 gives 50); the listener is
		 * attached first, but it ignores changes that are not from the user.
		 */
		private void initSeekBar(View view, int value, int id) {
			SeekBar sb = view.findViewById(id);

			sb.setOnSeekBarChangeListener(seekBarListener);
			sb.setProgress(value * 100 / 255);
		}

		private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser)
					colorPanel.onColorChanged(seekBar, progress);
			}
		};

		/**
		 * The panel consumes every touch, and Back hides it; returning false leaves the key event
		 * unconsumed.
		 */
		private void initOverlay(final View view) {
			Diagnostics.logDebug("SV.i:");
			view.setBackgroundColor(0x66000000);
			view.setVisibility(View.GONE);

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Diagnostics.logDebug("ontouch");
					return true;
				}
			});

			view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int kc, KeyEvent event) {
					Diagnostics.logDebug("kc=" + kc);
					switch (kc) {
					case KeyEvent.KEYCODE_BACK:
						view.setVisibility(View.GONE);
						break;

					}

					return false;
				}
			});

		}

		/**
		 * Attaches the copy/paste listener to the button.
		 */
		private Button findButton(View view, int id) {
			Button v = view.findViewById(id);
			v.setOnClickListener(colorPanel.clickListener);
			return v;
		}

		class EdgeTouchHandler extends TouchTracker {

			@Override
			public void onActionDown() {
				Diagnostics.logDebug("ad: y=" + touch.curY);
				super.onActionDown();
				// -2 means no row is marked by a dwell yet.
				AppDrawerActivity.pendingPosition = -2;
				// Message 3, the dwell check: TouchTracker cancels LONG_PRESS (0) once the finger
				// has moved past the threshold.
				handler.sendDelayed(3, 2000);
				resizeWindow();

			}

			@Override
			public void onActionUp() {
				super.onActionUp();
				handler.cancel(3);
				if (getWidth() != layoutParams.width) {
				}
				// With pendingPosition reset to -1, a release always takes the openUri branch of
				// launchSelected.
				AppDrawerActivity.pendingPosition = -1;
				if (selectedIndex >= 0)
					launchSelected();
				refreshLayout();
			}

			@Override
			void onMessage(Message msg) {
				switch (msg.what) {
				// Dwell check: the finger must stay within sizeDp/5 (100px for sizeDp 500) of the
				// one-third-width line, mirrored on the right side. A first dwell marks the row; a
				// second dwell on the same row launches it and stops rescheduling. Otherwise the
				// check repeats every 2.2s.
				case 3:
					int v = Math
							.abs(touch.curX
									- (settings.rightSide?
											layoutParams.width-layoutParams.width/3: layoutParams.width / 3));
					if (v < settings.sizeDp / 5) {
						if (AppDrawerActivity.pendingPosition == selectedIndex) {
							launchSelected();
							break;
						}
						AppDrawerActivity.pendingPosition = selectedIndex;
					} else {

						AppDrawerActivity.pendingPosition = -2;
					}
					handler.sendDelayed(3, 2200);
					break;


				// Message 1 toggles the soft keyboard.
				case 1:
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					break;
				
				}
			}

			@Override
			public void onPointerDown() {
				super.onPointerDown();
			}

			@Override
			public void onActionMove() {
				super.onActionMove();
				// Dragging within gap/2 of the opposite screen edge moves the strip to that side
				// and saves it; with width 1080 and gap 100 it moves right past 1030 and back left
				// below 50.
				float mRawX = event.getRawX();
				if (!settings.rightSide&&mRawX>OverlayConfig.displayMetrics.widthPixels-
						(settings.gap>>1)) {
					settings.rightSide = true;
					settings.saveAll();
					resizeWindow();postInvalidate();
					return;
					
				}
				else if(settings.rightSide&&mRawX<settings.gap>>1){
					settings.rightSide = false;
					settings.saveAll();
					resizeWindow();
					
				}				
				postInvalidate();

			}
		}

		/**
		 * Unhiding also leaves full-screen mode; the delayed invalidate redraws once the layout
		 * has settled.
		 */
		public void setHidden(boolean value) {
			hidden = value;
			if (!hidden)
				fullScreen = false;
			refreshLayout();
			
			postInvalidateDelayed(500);
		}

		public void hide() {
			setHidden(true);
		}

		/**
		 * Removes both windows and closes the cursor; clearing the statics resets the state used
		 * by startOverlay and stopOverlay.
		 */
		public void dismiss() {
			Diagnostics.logDebug("SV.od");
			mWindowManager.removeViewImmediate(helperWnd);
			mWindowManager.removeViewImmediate(this);
			cursor.close();
			OverlayService.instance = null;
			OverlayService.serviceIntent = null;
			

		}

		public void test() {
			int[] location = new int[2];
			getLocationOnScreen(location);
		}

		/**
		 * Closes the old cursor before querying again; loadCursorCount then empties the icon
		 * cache.
		 */
		public void reloadCursor() {
			Database db = Database.getInstance(getContext());
			cursor.close();
			cursor = db.getUserPatterns(HomeActivity.instance
					.patternView.pattern);
			loadCursorCount();
		}

		
	}
}
