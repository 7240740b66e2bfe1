/*
 * Runs the launcher's home screen: a WorkspaceLayout whose children, in adding order, are the
 * gradient, the pattern pad, the two clocks, the dock, this page's widgets, the wheel and, once
 * created, the edit panel, all sized by placeItems from OverlayConfig values. Touches on these
 * views pass through gestureTracker. In normal mode it turns a swipe, tap or long press into a
 * slot index and opens that slot's URL through openUri; in edit mode it selects and drags views
 * instead. openUri dispatches on the URL's prefix: lists are stored in cursor, title and
 * currentUrl before AppDrawerActivity starts, commands act in place, and everything else becomes
 * an intent. onCreate must build rootLayout before reading settings, add every item view before
 * restoreItems, and create widgetHost before showPage.
 */
package app.overlay;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.overlay.OverlayConfig.ColorSlot;

/**
 * The launcher's home screen: holds the state the other classes read (settings, database, the
 * list handed to AppDrawerActivity) and opens every entry's URL in openUri.
 */
public class HomeActivity extends Activity {

    /**
     * Set first in onCreate; static callers such as getWidgetPackage reach the database through
     * it.
     */
    static HomeActivity instance;
    static PackageManager packageManager;
    static Drawable defaultIcon;
    // URL of the list opened last; interned, since callers compare it with == to literals.
    static String currentUrl;
    /**
     * Consumed once: onCreate clears it and sends the task to the back.
     */
    static boolean moveToBackFlag;

    OverlayConfig settings;
    Database database;
    /**
     * title is the list heading passed to the drawer; category holds the text after "pat:" of the
     * last pattern list opened.
     */
    String title, category;
    /**
     * The list the drawer shows; openList replaces it on each call.
     */
    Cursor cursor;
    /**
     * Row id chosen by selectCursorItem before the pattern list is opened; rows without an id are
     * inserted first so this is positive.
     */
    long itemId;
    // 6 while the home is in front, 0 otherwise.
    int mode;
    boolean editMode, napMode;
    View selectedView;
    WorkspaceLayout rootLayout;
    TrajectoryView patternView;
    SettingsPanel layoutTool;
    /**
     * Filled by loadGrid as grid[y][x]; both sides are settings.count.
     */
    String[][] grid;
    /**
     * Zero-based page of widgets; the page commands never let it go below 0.
     */
    byte page;
    /**
     * Kept from the last openFolder; its query(filter) lists the same folder again with a filter.
     */
    MediaQuery mediaQuery;
    WidgetHost widgetHost;

    // Gestures of the home's views: in edit mode a touch selects and drags, otherwise the lift
    // runs the slot of the gesture (0 left, 1 up, 2 right, 3 down, 4 tap, 5 long press).
    TouchTracker gestureTracker = new TouchTracker() {
        @Override
        public void onActionDown() {
            super.onActionDown();
            // -1 means no swipe direction has been found yet for this touch.
            direction = -1;
            // Touches on the edit panel itself don't change the selection; layoutTool is never
            // null here because toggleEditMode creates it before edit mode can be on.
            if (editMode && view != layoutTool.v) {
                selectedView = view;
                // The argument is true when the touch is in the lower half, e.g. heightPixels 2000
                // and curY 1500 give true.
                layoutTool.layoutVertical(curY > OverlayConfig.displayMetrics.heightPixels / 2);
                layoutTool.configureFor(view);
                invalidateItems();
            }
        }

        @Override
        public void onActionMove() {
            super.onActionMove();
            if (editMode) {
                // Deltas since the previous move event; adding them on every move makes the item
                // follow the finger.
                int dx = curX - prevX, dy = curY - prevY;
                if (view instanceof ClockWidget) {
                    settings.cx += dx;
                    settings.cy += dy;
                } else if (view instanceof StripView) {
                    // The dock follows the finger only vertically.
                    settings.biY += dy;
                } else if (view instanceof WidgetHost.WidgetHostView) {
                    // parts holds strings, with left at index 1 and top at index 2, as placeItems
                    // reads them. Each move parses, adds and writes back, e.g. "120" with dx 15
                    // becomes "135".
                    String[] p = ((WidgetHost.WidgetHostView) view).parts;
                    p[1] = "" + (Integer.parseInt(p[1]) + dx);
                    p[2] = "" + (Integer.parseInt(p[2]) + dy);
                }
                // Reapplies layout params from the updated values so the view moves at once.
                placeItems();
            } else if (moved) {
                // Passes a tenth of settings.sizeDp to getDirection; the result is a gesture index
                // 0–3, or -1.
                direction = getDirection(settings.sizeDp / 10);
            }
        }

        @Override
        public void onActionUp() {
            super.onActionUp();
            if (editMode) {
                // A long press without moving, on a widget in edit mode, unbinds it from the host
                // and takes its view off the screen.
                if (view instanceof WidgetHost.WidgetHostView && !moved && isLongPress()) {
                    widgetHost.removeHostView(view);
                    rootLayout.removeView(view);
                }
            } else {
                // A swipe's direction wins; otherwise the gesture is 5 for a long press or 4 for a
                // tap. For example, a short touch without moving gives 4, the tap slot.
                int slot = slotOf(view, direction != -1 ? direction : isLongPress() ? 5 : 4);
                // The slot is -1 for views with no slots and for gestures marked -1, such as the
                // pad's first five, so nothing opens.
                if (slot >= 0 && settings.slotUrls[slot] != null)
                    openItem(settings.slotUrls[slot]);
            }
            direction = -1;
        }
    };

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            gestureTracker.onTouch(e, v);
            // Consuming every event lets the tracker see the whole down–move–up sequence.
            return true;
        }
    };

    // Shows the keyboard for the clock-format field while it has the focus.
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (hasFocus)
                imm.showSoftInput(v, 0);
            else
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, since the views and static helpers built below read it.
        instance = this;
        packageManager = getPackageManager();
        defaultIcon = packageManager.getDefaultActivityIcon();
        Diagnostics.context = this;
        database = Database.getInstance(this);
        // Before the settings: OverlayConfig.loadAll hands the saved items to rootLayout.restoreItems.
        rootLayout = new WorkspaceLayout(this);
        settings = OverlayConfig.getInstance(this);

        // Adding order is drawing order: the gradient at the bottom. Later calls rely on this
        // order: restoreItems matches saved entries by child position, and widgets are inserted
        // just before the wheel.
        rootLayout.addView(new GradientView());
        patternView = new TrajectoryView();
        rootLayout.addView(patternView);
        // Slot bytes follow slotOf's gesture order: left, up, right, down, tap, long press.
        rootLayout.addView(new ClockWidget(ColorSlot.CK, "HH:mm", false, new byte[]{OverlayConfig.CKSL1,
                OverlayConfig.CKSU1, OverlayConfig.CKSR1, OverlayConfig.CKSD1, OverlayConfig.CKT1, OverlayConfig.CKLP}));
        rootLayout.addView(new ClockWidget(ColorSlot.CR, "EEE, d MMM", true, new byte[]{OverlayConfig.CRSL1,
                OverlayConfig.CRSU1, OverlayConfig.CRSR1, OverlayConfig.CRSD1, OverlayConfig.CRT1, OverlayConfig.CRLP}));
        rootLayout.addView(new StripView());
        // Last, so that it sees first the touches at the right edge.
        rootLayout.addView(new SeekView());
        // Only after all item views are added, because saved entries are given to them in child
        // order; a null string keeps the defaults.
        rootLayout.restoreItems(settings.getString(OverlayConfig.GS, null));
        // Needs patternView, which loadGrid invalidates.
        loadGrid();
        // Must exist before showPage creates the saved widget views.
        widgetHost = new WidgetHost(this, 1);
        showPage();
        placeItems();
        setContentView(rootLayout);

        database.insertVoiceDefaults();
        database.insertSkipDefaults();
        OverlayService.startOverlay(this);
        // Set by code outside this class; used here once and then cleared.
        if (moveToBackFlag) {
            moveToBackFlag = false;
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Widget updates are received only between onStart and onStop.
        widgetHost.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        widgetHost.stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the overlay that the home is in front before it lays itself out again.
        mode = 6;
        refreshOverlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mode = 0;
        refreshOverlay();
        // Saves positions and items changed by dragging or editing whenever the home leaves the
        // screen.
        settings.saveAll();
    }

    private void refreshOverlay() {
        if (OverlayService.instance != null && OverlayService.instance.overlayView != null)
            OverlayService.instance.overlayView.refreshLayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Pressing home while already on the home runs the HK slot; arriving from another app does
        // not.
        super.onNewIntent(intent);
        // The system adds BROUGHT_TO_FRONT when the home was not in front already.
        if (intent.hasCategory(Intent.CATEGORY_HOME)
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0)
            runSlot(OverlayConfig.HK);
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first; only outside it does back run the BK slot.
        if (editMode)
            toggleEditMode();
        else
            runSlot(OverlayConfig.BK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are dropped and never reach widgetHost.
        if (data == null)
            return;
        // R.id.i1 is the request code of the bind request started in openUri, and R.id.i2 is the
        // one for widget configuration.
        if (requestCode == R.id.i2)
            widgetHost.handleConfigResult(resultCode == RESULT_OK, data);
        else if (requestCode == R.id.i1)
            widgetHost.handlePickResult(resultCode == RESULT_OK, data);
    }

    static boolean api(int l) {
        return Build.VERSION.SDK_INT >= l;
    }

    static void startMainActivity(Context c) {
        Intent in = new Intent(c, HomeActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(in);
    }

    static String stripAppPrefix(String url) {
        // Returns null for any other scheme; getCursorIcon relies on that to skip the package
        // lookup. For example, "app:com.x/com.x.Main" gives "com.x/com.x.Main".
        return url.startsWith("app:") ? url.substring(4) : null;
    }

    static String getWidgetPackage(View v) {
        // Widgets give their provider's package. Every other view is cast to ItemView and gives
        // the database name of its pattern.
        if (v instanceof WidgetHost.WidgetHostView)
            return ((WidgetHost.WidgetHostView) v).getAppWidgetInfo().provider.getPackageName();
        return instance.database.getPatternName(((ItemView) v).pattern);
    }

    static boolean isAudioFile(String url) {
        // Takes the text after the last dot, lowercased; a name without a dot uses the whole name.
        // For example, "Song.MP3" gives "mp3", whose type starts with "audio/".
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(url.substring(url.lastIndexOf('.') + 1).toLowerCase());
        return type != null && type.startsWith("audio/");
    }

    /**
     * Opens an entry; true when it can't be opened (unknown command, no activity, refused), and
     * the drawer then shows the row's edit dialog.
     */
    boolean openUri(String url, long id, Context c) {
        // Called with the row id before any dispatch, including id 0 from openItem.
        database.inc(id);
        try {
            if (url.startsWith("pat:")) {
                category = url.substring(4);
                return openList(url, database.getUserPatterns(category), database.getPatternName(category), 0, c);
            }
            // Must come before the general "o:" test below, which would otherwise take this URL.
            if (url.startsWith("o:search"))
                return openList(url, database.getAllApps(), title, R.string.srh, c);
            if (url.startsWith("file://")) {
                String path = url.substring(7);
                if (path.length() > 0 && !path.endsWith("/"))
                    return start(Diagnostics.fileIntent(url), c);
                return openFolder(url, path.length() == 0 ? Environment.getExternalStorageDirectory() : new File(path), false, c);
            }
            if (url.startsWith("wid:")) {
                // The id is bound directly when allowed. Otherwise the system bind screen is
                // shown, and its result comes back through onActivityResult with R.id.i1 to
                // handlePickResult.
                int wid = widgetHost.allocateAppWidgetId();
                ComponentName provider = ComponentName.unflattenFromString(url.substring(4));
                Intent data = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(wid, provider)) {
                    widgetHost.handlePickResult(true, data);
                } else {
                    data.setAction(AppWidgetManager.ACTION_APPWIDGET_BIND);
                    data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
                    startActivityForResult(data, R.id.i1);
                }
                return false;
            }
            if (url.startsWith("app:")) {
                String pkg = stripAppPrefix(url);
                // A '/' after the package means a flattened component, started explicitly. A bare
                // package uses its launch intent, and having none makes this return true.
                Intent in = pkg.indexOf('/') > 0
                        ? new Intent(Intent.ACTION_MAIN).setComponent(ComponentName.unflattenFromString(pkg))
                        : packageManager.getLaunchIntentForPackage(pkg);
                return in == null || start(in, c);
            }
            if (url.startsWith("o:"))
                return openCommand(url, c);
            // This string has no ':', so it has to be tested before the no-colon action case
            // below.
            if (url.startsWith("android.intent.category."))
                return start(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, url), c);
            if (url.startsWith("intent:"))
                return start(Intent.parseUri(url, Intent.URI_INTENT_SCHEME), c);
            // With no scheme at all, the whole string is used as an intent action, e.g.
            // "android.settings.WIFI_SETTINGS".
            if (url.indexOf(':') < 0)
                return start(new Intent(url), c);
            return start(Diagnostics.viewIntent(url), c);
        } catch (Throwable e) {
            Diagnostics.printThrowable(e);
            return true;
        }
    }

    private boolean openCommand(String url, Context c) {
        // Exact matches only; any unknown "o:" command falls through to true.
        switch (url) {
            case "o:apps":
            case "o:drawer":
            case "o:colordrawer":
                return openList(url, database.getAllApps(), title, 0, c);
            case "o:new":
                return openList(url, database.getNewestApps(), title, 0, c);
            case "o:frequency":
                return openList(url, database.getFrequentApps(), title, 0, c);
            case "o:patterns":
                return openList(url, database.getAllPatterns(), title, 0, c);
            case "o:tools":
                // Rows follow the drawer's column order: url, label, id, icon. Id -1 makes
                // selectCursorItem insert the row before it is used.
                return openList(url, database.toCursor(new Object[][]{
                        {"o:colordrawer", "Colours", -1L, null}, {"o:contextmenu", "Menu", -1L, null},
                        {"o:export", "Export settings", -1L, null}, {"o:import", "Import settings", -1L, null},
                        {"o:sleep", "Sleep", -1L, null}, {"o:daydream", "Screen saver", -1L, null},
                        {"o:bright+", "Brightness +", -1L, null}, {"o:bright-", "Brightness -", -1L, null},
                        {"o:vol+", "Volume +", -1L, null}, {"o:vol-", "Volume -", -1L, null},
                        {"o:page+", "Next page", -1L, null}, {"o:page-", "Previous page", -1L, null}}), title, 0, c);
            case "o:audio":
                return openFolder(url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), true, c);
            case "o:downloads":
                return openFolder(url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), false, c);
            case "o:layout":
            case "o:arrange":
                toggleEditMode();
                return false;
            case "o:contextmenu":
                AppDrawerActivity.showItemsDialog(c instanceof Activity ? c : this, null,
                        getResources().getStringArray(R.array.wm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int item) {
                                // Positions 0–4 must stay in the order of the entries in
                                // R.array.wm.
                                switch (item) {
                                    case 0:
                                        toggleEditMode();
                                        break;
                                    case 1:
                                        showAppPicker();
                                        break;
                                    case 2:
                                        openItem("o:colordrawer");
                                        break;
                                    case 3:
                                        start(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null), HomeActivity.this);
                                        break;
                                    case 4:
                                        openItem("o:settings");
                                        break;
                                }
                            }
                        });
                return false;
            case "o:settings":
                return start(new Intent(Settings.ACTION_SETTINGS), c);
            case "o:websearch":
                return start(new Intent(Intent.ACTION_WEB_SEARCH), c);
            case "o:voice":
                return start(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), c);
            case "o:about":
                try {
                    Diagnostics.msg(getString(R.string.abt, packageManager.getPackageInfo(getPackageName(), 0).versionName));
                } catch (PackageManager.NameNotFoundException e) {
                    return true;
                }
                return false;
            case "o:bright+":
            case "o:bright-":
                // 128 is used when the setting can't be read. Each step is 32, clamped to 0–255,
                // e.g. 240 + 32 = 272 is stored as 255.
                int b = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128)
                        + (url.endsWith("+") ? 32 : -32);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Math.max(0, Math.min(255, b)));
                return false;
            case "o:vol+":
            case "o:vol-":
                ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        url.endsWith("+") ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return false;
            case "o:page+":
            case "o:page-":
                // Saved before the page changes, so the widgets on screen are written under the
                // page being left; showPage then removes them.
                settings.saveAll();
                // There is no lower page than 0; "o:page-" on page 0 reloads page 0.
                page = (byte) Math.max(0, page + (url.endsWith("+") ? 1 : -1));
                showPage();
                placeItems();
                return false;
            case "o:daydream":
                return start(new Intent(Intent.ACTION_MAIN).setClassName("com.android.systemui", "com.android.systemui.Somnambulator"), c);
            case "o:sleep":
                lockScreen();
                return false;
            case "o:export":
                String text = OverlayConfig.exportSettings(this);
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(text);
                Diagnostics.msg(text);
                return false;
            case "o:import":
                CharSequence data = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getText();
                // An empty clipboard is passed as an empty string. Only the result "Saved" reloads
                // settings and redraws.
                String result = OverlayConfig.importSettings(this, data == null ? "" : data.toString());
                Diagnostics.msg(result);
                if (result.equals("Saved")) {
                    settings.loadAll();
                    invalidateItems();
                }
                return false;
        }
        return true;
    }

    private boolean openFolder(String url, File folder, boolean audioOnly, Context c) {
        mediaQuery = new MediaQuery(folder, audioOnly);
        // A null filter lists every entry of the folder.
        return openList(url, mediaQuery.query(null), title, 0, c);
    }

    private boolean openList(String url, Cursor list, String listTitle, int modeRes, Context c) {
        // Set together with cursor and title before the drawer starts, since the drawer reads them
        // from here. Extra "M" carries modeRes, which is 0 for plain browsing.
        currentUrl = url.intern();
        cursor = list;
        title = listTitle;
        return start(new Intent(c, AppDrawerActivity.class).putExtra("M", modeRes), c);
    }

    private boolean start(Intent in, Context c) {
        // Starting an activity from a context that isn't an activity, such as the overlay's
        // service, needs a new task.
        if (!(c instanceof Activity))
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(in);
        // Always false; failures reach callers only as exceptions, which openUri turns into true.
        return false;
    }

    boolean openItem(String url) {
        // Id 0 stands for opening without a database row.
        return openUri(url, 0, this);
    }

    private void runSlot(int slot) {
        if (settings.slotUrls[slot] != null)
            openItem(settings.slotUrls[slot]);
    }

    void selectFromDb(Context c, int modeRes) {
        openList("o:patterns", database.getAllPatterns(), title, modeRes, c);
    }

    void selectCursorItem(Cursor c, int pos, int modeRes) {
        c.moveToPosition(pos);
        // Column 2 is the id. Rows with none, such as tools or files, are added through upsertApp
        // with their columns 1 and 0 so they get a real id.
        itemId = c.getLong(2);
        if (itemId <= 0)
            itemId = database.upsertApp(0, c.getString(1), c.getString(0), null);
        selectFromDb(this, modeRes);
    }

    void showPoiSearch(Context c) {
        openList("o:search", database.getAllApps(), title, R.string.poi, c);
    }

    void showAppPicker() {
        openList("o:widgets", database.getWidgetCursor(this), getString(R.string.wgt), 0, this);
    }

    /**
     * grid[y][x] is the name of each two-digit pattern, in PathDrawable's encoding: cell x is
     * size minus the first digit, y is size minus the second.
     */
    void loadGrid() {
        // Each key's characters 4 and 5 are digits. For example, with n 3 and digits '2' and '1',
        // x is 1 and y is 2, so grid[2][1] gets the name. A digit 0 gives n and is skipped.
        int n = settings.count;
        grid = new String[n][n];
        Cursor c = database.getPatternCursor();
        while (c.moveToNext()) {
            String key = c.getString(1);
            int x = n - (key.charAt(4) - '0'), y = n - (key.charAt(5) - '0');
            if (x >= 0 && y >= 0 && x < n && y < n)
                grid[y][x] = c.getString(2);
        }
        // Closed here because only the names are kept.
        c.close();
        patternView.invalidate();
    }

    void refreshWidgets() {
        // Each item view reloads its list or format, then the overlay's list and the grid are
        // reloaded too.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View v = rootLayout.getChildAt(i);
            if (v instanceof ItemView)
                ((ItemView) v).relayout();
        }
        if (OverlayService.instance != null && OverlayService.instance.overlayView != null)
            OverlayService.instance.overlayView.reloadCursor();
        loadGrid();
    }

    /**
     * Querying and inserting run on a worker thread; views are refreshed back on the UI thread,
     * since they can only be touched there.
     */
    void loadAppsInBackground(final Context c) {
        new Thread() {
            @Override
            public void run() {
                PackageManager pm = c.getPackageManager();
                Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo ri : pm.queryIntentActivities(in, 0))
                    database.addApp(ri.loadLabel(pm).toString(), "app:" + ri.activityInfo.packageName, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshWidgets();
                    }
                });
            }
        }.start();
    }

    Drawable getCursorIcon(Cursor c, boolean useDefault) {
        // The application icon is tried first, using only the package before any '/'. Then comes
        // the icon blob in column 3, and last the default icon or null.
        String pkg = stripAppPrefix(c.getString(0));
        if (pkg != null) {
            try {
                return packageManager.getApplicationIcon(pkg.split("/")[0]);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        byte[] b = c.getBlob(3);
        if (b != null)
            return new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(b, 0, b.length));
        return useDefault ? defaultIcon : null;
    }

    char toCircledChar(String name) {
        char c = name.charAt(0);
        if (c >= 'A' && c <= 'Z')
            return (char) ('\u24b6' + c - 'A');
        if (c >= 'a' && c <= 'z')
            return (char) ('\u24d0' + c - 'a');
        return c;
    }

    /**
     * The slot of gesture g (0 left, 1 up, 2 right, 3 down, 4 tap, 5 long press) on view v, or -1;
     * the background and widgets share the BG slots.
     */
    static int slotOf(View v, int g) {
        byte[] slots = v instanceof ItemView ? ((ItemView) v).slots : new byte[]{OverlayConfig.BGSL1,
                OverlayConfig.BGSU1, OverlayConfig.BGSR1, OverlayConfig.BGSD1, OverlayConfig.BGT1, OverlayConfig.BGLP};
        // An ItemView built with null slots, such as the wheel or the gradient, has no gestures
        // and gives -1.
        return slots == null ? -1 : slots[g];
    }

    void editSlot(int gesture, View button) {
        // Applies to the view selected in edit mode.
        final int slot = slotOf(selectedView, gesture);
        if (slot < 0)
            return;
        final View view = View.inflate(this, R.layout.ed, null);
        AppDrawerActivity.setInputText(view, R.id.i1, ((Button) button).getText()).setEnabled(false);
        AppDrawerActivity.setInputText(view, R.id.i2, settings.slotUrls[slot]);
        AppDrawerActivity.showSimpleDialog(this, view, getString(R.string.ed), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Spaces are removed from the URL. The slot is passed as -slot - 1, e.g. slot 3 is
                // passed as -4.
                settings.saveSlotUrl(-slot - 1, AppDrawerActivity.getInputText(view, R.id.i2).replace(" ", ""));
            }
        });
    }

    void addWidget(HomeActivity home, int id) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
        WidgetHost.WidgetHostView v = (WidgetHost.WidgetHostView) widgetHost.createView(home, id, info);
        // The new widget starts centred at its minimum size. For example, a width of 1080 and
        // minWidth 400 put its left edge at 340.
        int w = info.minWidth, h = info.minHeight;
        v.setParts(id + OverlayConfig.D3 + (OverlayConfig.displayMetrics.widthPixels - w) / 2 + OverlayConfig.D3
                + (OverlayConfig.displayMetrics.heightPixels - h) / 2 + OverlayConfig.D3 + w + OverlayConfig.D3 + h);
        // Above the pad, clocks, dock and other widgets; below the wheel and the edit panel.
        rootLayout.addView(v, rootLayout.getChildCount() - (layoutTool == null ? 1 : 2));
        placeItems();
        // Opens edit mode and selects the widget so it can be placed at once.
        if (!editMode)
            toggleEditMode();
        selectedView = v;
        layoutTool.configureFor(v);
        invalidateItems();
    }

    void drawFocusFrame(Canvas canvas, int w, int h, boolean selected) {
        // Every item gets an outer dashed frame in edit mode; the selected one gets a second frame
        // inset by ringDiameter.
        ControlView.drawDashedRect(canvas, 0, 0, w, h);
        if (selected) {
            int m = settings.ringDiameter;
            ControlView.drawDashedRect(canvas, m, m, w - m, h - m);
        }
    }

    void lockScreen() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, DeviceAdminReceiver.class);
        // Locks only when this app's device admin is active; otherwise it asks the user to enable
        // it.
        if (dpm.isAdminActive(admin))
            dpm.lockNow();
        else
            startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
    }

    private void toggleEditMode() {
        editMode = !editMode;
        // Created once, the first time edit mode opens, and added last so it draws and takes
        // touches above the wheel.
        if (layoutTool == null) {
            layoutTool = new SettingsPanel(this);
            rootLayout.addView(layoutTool.v, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        layoutTool.v.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (editMode) {
            // Entering edit mode selects the background.
            selectedView = rootLayout;
            layoutTool.layoutVertical(true);
            layoutTool.configureFor(rootLayout);
        } else {
            selectedView = null;
            // Leaving edit mode saves what was moved or edited.
            settings.saveAll();
        }
        invalidateItems();
        refreshOverlay();
    }

    private void invalidateItems() {
        for (int i = 0; i < rootLayout.getChildCount(); i++)
            rootLayout.getChildAt(i).invalidate();
    }

    // Shows this page's widgets, saved by OverlayConfig.saveAll as joinParts() strings.
    private void showPage() {
        // Removes back to front so that removing a view doesn't shift the index of the ones still
        // to check.
        for (int i = rootLayout.getChildCount() - 1; i >= 0; i--)
            if (rootLayout.getChildAt(i) instanceof WidgetHost.WidgetHostView)
                rootLayout.removeViewAt(i);
        // Page 0's key has no page number; page 2's is WG1 + "2" + orientation, so each
        // orientation keeps its own widgets.
        String k = page == 0 ? OverlayConfig.WG1 + OverlayConfig.orientation
                : OverlayConfig.WG1 + page + OverlayConfig.orientation;
        String saved = settings.getString(k, "");
        if (saved.length() == 0)
            return;
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        for (String parts : saved.split(OverlayConfig.D1)) {
            // The first D3 field of each entry is the widget id; setParts takes the whole entry.
            int id = Integer.parseInt(parts.split(OverlayConfig.D3)[0]);
            WidgetHost.WidgetHostView v = (WidgetHost.WidgetHostView) widgetHost.createView(this, id, awm.getAppWidgetInfo(id));
            v.setParts(parts);
            rootLayout.addView(v, rootLayout.getChildCount() - (layoutTool == null ? 1 : 2));
        }
    }

    // Places the item views from OverlayConfig's fields and the widgets from their parts.
    private void placeItems() {
        OverlayConfig s = settings;
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View v = rootLayout.getChildAt(i);
            // A new full-screen params object each pass. Item views not matched below, the
            // gradient and the wheel, keep it.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (v instanceof TrajectoryView) {
                lp.width = lp.height = s.size;
                lp.leftMargin = (int) s.gridLeft;
                lp.topMargin = (int) s.gridTop;
            } else if (v instanceof ClockWidget) {
                // For example, textSize 120 and cy 600 put the time at top 480 with height 150,
                // and the date at top 630 with height 40.
                lp.height = s.textSize * 5 / 4;
                lp.topMargin = (int) s.cy - s.textSize;
                if (((ClockWidget) v).date) {
                    lp.height = s.textSize / 3;
                    lp.topMargin = (int) s.cy + s.textSize / 4;
                }
            } else if (v instanceof StripView) {
                lp.width = s.biW;
                lp.height = s.biH;
                lp.leftMargin = s.biX;
                lp.topMargin = s.biY;
            } else if (v instanceof WidgetHost.WidgetHostView) {
                String[] p = ((WidgetHost.WidgetHostView) v).parts;
                lp.leftMargin = Integer.parseInt(p[1]);
                lp.topMargin = Integer.parseInt(p[2]);
                lp.width = Integer.parseInt(p[3]);
                lp.height = Integer.parseInt(p[4]);
            } else if (!(v instanceof ItemView)) {
                // Views that aren't item views, such as the edit panel, keep the params they were
                // added with.
                continue;
            }
            v.setLayoutParams(lp);
        }
    }

    /**
     * The home's root: paints the MB colour behind its children and the rounded screen corners
     * over them; background gestures go to touchListener.
     */
    class WorkspaceLayout extends RelativeLayout {
        WorkspaceLayout(Context c) {
            super(c);
            setOnTouchListener(touchListener);
        }

        @Override
        protected void dispatchDraw(Canvas c) {
            // Order matters: the background colour first, then the children, then the corners on
            // top of them.
            c.drawColor(OverlayConfig.colorOf(ColorSlot.MB));
            super.dispatchDraw(c);
            settings.cornerMask.drawCorners(c);
        }

        // This page's widgets, each as its joinParts().
        String joinWidgets() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof WidgetHost.WidgetHostView) {
                    if (b.length() > 0)
                        b.append(OverlayConfig.D1);
                    // Entries are separated by D1, in child order.
                    b.append(((WidgetHost.WidgetHostView) getChildAt(i)).joinParts());
                }
            }
            return b.toString();
        }

        // The item views' lists and formats, a clock's preceded by its alignment.
        String joinItems() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof ItemView && ((ItemView) v).pattern != null) {
                    // Views with a null pattern, such as the gradient, are skipped, and
                    // restoreItems skips the same views so the positions line up.
                    if (b.length() > 0)
                        b.append(OverlayConfig.D1);
                    if (v instanceof ClockWidget)
                        b.append(((ClockWidget) v).textAlign);
                    b.append(((ItemView) v).pattern);
                }
            }
            return b.toString();
        }

        // Gives joinItems()'s string back to the item views, in the same order; null keeps the defaults.
        void restoreItems(String saved) {
            if (saved == null)
                return;
            String[] items = saved.split(OverlayConfig.D1);
            int n = 0;
            // Stops at whichever runs out first; item views left over keep their defaults.
            for (int i = 0; i < getChildCount() && n < items.length; i++) {
                View v = getChildAt(i);
                if (v instanceof ItemView && ((ItemView) v).pattern != null) {
                    String s = items[n++];
                    if (v instanceof ClockWidget) {
                        ((ClockWidget) v).textAlign = s.charAt(0);
                        s = s.substring(1);
                    }
                    ((ItemView) v).pattern = s;
                    ((ItemView) v).relayout();
                }
            }
        }
    }

    /**
     * A view of the home placed from OverlayConfig, drawn in colours[colorIndex]; pattern is
     * the key of its list (or a clock's format), slots its gestures' slots.
     */
    class ItemView extends View {
        int colorIndex;
        String pattern;
        byte[] slots;

        ItemView(ColorSlot slot, String pattern, byte[] slots) {
            super(HomeActivity.this);
            // Index into OverlayConfig.colors for this view's slot.
            colorIndex = OverlayConfig.slotIndex(slot);
            this.pattern = pattern;
            this.slots = slots;
        }

        /**
         * In the base class both just redraw; subclasses override relayout to reload their list or
         * format.
         */
        void refresh() {
            invalidate();
        }

        void relayout() {
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Every item view sends its touches to the shared gestureTracker, with itself as the
            // touched view.
            return touchListener.onTouch(this, e);
        }

        @Override
        protected void onDraw(Canvas c) {
            if (editMode)
                drawFocusFrame(c, getWidth(), getHeight(), this == selectedView);
        }
    }

    /**
     * The pattern pad: a drawn path opens "pat:" plus the path on the lift; in edit mode a tap
     * picks the colour index of the dot under the finger.
     */
    class TrajectoryView extends ItemView {
        PathDrawable path;
        int selectedIndex = -1;

        TrajectoryView() {
            super(ColorSlot.PU, OverlayService.stripPattern, new byte[]{-1, -1, -1, -1, -1, OverlayConfig.PWLP});
            path = new PathDrawable(HomeActivity.this, settings.count, this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The shared tracker must see the event first so that moved and isLongPress are
            // current below.
            super.onTouchEvent(e);
            int n = path.size, gap = settings.gap, x = (int) e.getX(), y = (int) e.getY();
            // Cells are clamped to the pad. For example, gap 100, n 3, x 250 and y 40 give cellX 2
            // and cellY 0.
            int cellX = Math.max(0, Math.min(n - 1, x / gap)), cellY = Math.max(0, Math.min(n - 1, y / gap));
            if (editMode) {
                if (e.getAction() == MotionEvent.ACTION_DOWN)
                    selectedIndex = (n - 1 - cellY) * n + (n - 1 - cellX);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                // A long press without a move runs PWLP instead.
                if (gestureTracker.moved || !gestureTracker.isLongPress())
                    openItem("pat:" + path.path);
                // Cleared on every lift, whether or not it opened anything.
                path.clearPath();
            } else {
                path.extendTo(cellX, cellY, x, y);
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawColor(OverlayConfig.colors[colorIndex]);
            // The path drawable is scaled to the whole view on every draw.
            path.setBounds(0, 0, getWidth(), getHeight());
            path.draw(c);
            super.onDraw(c);
        }
    }

    /**
     * Clock text at cx, cy (the date below it, smaller) in the format pattern, aligned by
     * textAlign ('l', 'c' or 'r').
     */
    class ClockWidget extends ItemView {
        char textAlign = 'c';
        final boolean date;
        SimpleDateFormat format;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ClockWidget(ColorSlot slot, String pattern, boolean date, byte[] slots) {
            super(slot, pattern, slots);
            this.date = date;
            initDateFormat();
        }

        // A bad pattern leaves no format, and the pattern is then shown as it is.
        void initDateFormat() {
            try {
                format = new SimpleDateFormat(pattern);
            } catch (IllegalArgumentException e) {
                format = null;
            }
        }

        @Override
        void relayout() {
            // Rebuilds the format after the pattern is replaced, e.g. by restoreItems.
            initDateFormat();
            super.relayout();
        }

        @Override
        protected void onDraw(Canvas c) {
            // The date uses a quarter of the time's size. The text's baseline is at y = size,
            // inside the height placeItems gives it.
            int size = date ? settings.textSize / 4 : settings.textSize;
            paint.setTextSize(size);
            paint.setColor(OverlayConfig.colors[colorIndex]);
            paint.setTypeface(settings.paint.getTypeface());
            paint.setTextAlign(textAlign == 'l' ? Paint.Align.LEFT : textAlign == 'r' ? Paint.Align.RIGHT : Paint.Align.CENTER);
            // x is settings.cx for both clocks; the alignment decides which side of cx the text
            // lies on.
            c.drawText(format != null ? format.format(new Date()) : pattern, settings.cx, size, paint);
            super.onDraw(c);
            // Redrawn at the next minute.
            postInvalidateDelayed(60000 - System.currentTimeMillis() % 60000);
        }
    }

    /**
     * The dock: the icons of its pattern's rows in a line; a tap opens the one under the finger.
     */
    class StripView extends ItemView {
        Cursor rows;
        Drawable[] icons;

        StripView() {
            super(ColorSlot.SD, "312111", new byte[]{OverlayConfig.BBSL1, OverlayConfig.BBSU1,
                    OverlayConfig.BBSR1, OverlayConfig.BBSD1, -1, OverlayConfig.BBLP});
            // Loads the rows for the default pattern before the first draw.
            relayout();
        }

        @Override
        void relayout() {
            // Closes the old cursor and clears the icon cache whenever the pattern's rows are
            // reloaded.
            if (rows != null)
                rows.close();
            rows = database.getUserPatterns(pattern);
            icons = new Drawable[rows.getCount()];
            super.relayout();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            super.onTouchEvent(e);
            // A tap picks the row by x. For example, width 1000, 4 rows and x 730 give row 2. With
            // no rows, moveToPosition fails and nothing opens.
            if (!editMode && e.getAction() == MotionEvent.ACTION_UP && !gestureTracker.moved
                    && !gestureTracker.isLongPress()
                    && rows.moveToPosition((int) (e.getX() * rows.getCount() / getWidth())))
                openUri(rows.getString(0), rows.getLong(2), HomeActivity.this);
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            int n = rows.getCount(), h = getHeight();
            c.drawColor(OverlayConfig.colors[colorIndex]);
            for (int i = 0; i < n && rows.moveToPosition(i); i++) {
                // Icons are evenly spaced, centred in equal cells, with radius 0.4 of the height;
                // icons are loaded once and then cached.
                float cx = (i + 0.5f) * getWidth() / n;
                if (icons[i] == null)
                    icons[i] = getCursorIcon(rows, false);
                settings.paintBack.setColor(OverlayConfig.colorAt(i));
                CircleIcon.drawIcon(cx, h / 2f, h * 0.4f, c,
                        CircleIcon.safeGlyphFor(rows.getString(0), toCircledChar(rows.getString(1))), true, false, icons[i]);
            }
            super.onDraw(c);
        }
    }

    /**
     * The wheel: takes the touches that start in a thin strip at the right edge; a drag shows
     * CursorWheel over its pattern's rows, the lift opens the selected one.
     */
    class SeekView extends ItemView {
        Cursor rows;
        CursorWheel wheel;
        final TouchTracker touch = new TouchTracker();

        SeekView() {
            super(ColorSlot.SK, "333231", null);
            // No slots, so the home's gestures never run a slot from the wheel.
            relayout();
        }

        @Override
        void relayout() {
            if (rows != null)
                rows.close();
            rows = database.getUserPatterns(pattern);
            wheel = new CursorWheel(touch, rows);
            super.relayout();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Touches that start left of the strip, of width three ring diameters, are refused so
            // the views beneath get them. For example, width 1080 and ringDiameter 40 give a strip
            // from x 960.
            if (e.getAction() == MotionEvent.ACTION_DOWN && e.getX() < getWidth() - settings.ringDiameter * 3)
                return false;
            if (editMode)
                return super.onTouchEvent(e);
            touch.dispatchTouch(e, this, false);
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // Opens the row the wheel selected, then clears the selection so the next lift
                // starts fresh.
                if (wheel.selected >= 0 && rows.moveToPosition(wheel.selected))
                    openUri(rows.getString(0), rows.getLong(2), HomeActivity.this);
                wheel.selected = -1;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            settings.paintBack.setColor(OverlayConfig.colors[colorIndex]);
            c.drawRect(getWidth() - settings.ringDiameter * 3, 0, getWidth(), getHeight(), settings.paintBack);
            // The strip is always drawn; the wheel only while a pointer is down and there are
            // rows.
            if (touch.pointerCount > 0 && rows.getCount() > 0)
                wheel.draw(c);
            super.onDraw(c);
        }
    }

    // The whole screen, behind the others: a gradient down to the GV colour; takes no touch.
    class GradientView extends ItemView {
        GradientView() {
            // No pattern and no slots, so joinItems skips it and it runs no gesture.
            super(ColorSlot.GV, null, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Refusing touches lets them reach the root, whose listener handles background
            // gestures.
            return false;
        }

        @Override
        protected void onDraw(Canvas c) {
            Paint p = new Paint();
            // From transparent at the top to the GV colour at the bottom; a new Paint and shader
            // are built on each draw.
            p.setShader(new LinearGradient(0, 0, 0, getHeight(), 0, OverlayConfig.colors[colorIndex], Shader.TileMode.CLAMP));
            c.drawPaint(p);
            super.onDraw(c);
        }
    }

    /**
     * The files and folders of one folder as drawer rows (Database.columnNames): "file://" plus
     * the path (and "/" for a folder), the name, 0 and no icon.
     */
    static class MediaQuery {
        final File folder;
        final boolean audioOnly;

        MediaQuery(File folder, boolean audioOnly) {
            this.folder = folder;
            this.audioOnly = audioOnly;
        }

        // The rows whose names contain filter, ignoring case; all of them when it is null.
        Cursor query(String filter) {
            MatrixCursor c = new MatrixCursor(Database.columnNames);
            File[] files = folder.listFiles();
            // A folder that can't be listed gives an empty cursor, not null.
            if (files == null)
                return c;
            // Sorted by path, which is the natural order of File.
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                if (filter != null && !name.toLowerCase().contains(filter.toLowerCase()))
                    continue;
                // Folders are kept even in audio-only mode so they can still be opened.
                if (audioOnly && !f.isDirectory() && !isAudioFile(name))
                    continue;
                // The trailing "/" on folders makes openUri open them as folders, while files go
                // to a file intent.
                c.addRow(new Object[]{"file://" + f.getPath() + (f.isDirectory() ? "/" : ""), name, 0L, null});
            }
            return c;
        }
    }
}
