/*
 * Shows a scrollable list of entries taken from a cursor that HomeActivity has already prepared,
 * and lets the user open, edit, link, move, delete and search them. onCreate copies the category,
 * database, query type, URL, cursor and title from HomeActivity.instance, so HomeActivity must set
 * these before this activity starts. The first onResume builds the adapter and buttons; later
 * resumes only requery the cursor. Row taps act according to the mode from the intent's "M" extra,
 * and long presses open an item menu whose choices run through onItemAction. Typing in the search
 * field swaps the cursor and rebuilds the adapter, and onPause can store a typed name as a pattern
 * record.
 */
package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class AppDrawerActivity extends Activity {
    /**
     * Category key passed to the database when linking, unlinking and listing entries; saveName
     * also reloads HomeActivity's grid when it is two characters long.
     */
    public String category;
    /**
     * Drawable of the row tapped last in default mode; applyStyles shows it as the title-bar icon,
     * and it is static so the next instance can still use it.
     */
    static Drawable selectedIcon;
    AppWidgetHost appWidgetHost;
    /**
     * Query type captured at creation; search writes it back into the shared database object
     * before each query.
     */
    Database.QueryType queryType;
    /**
     * Current search text; onPause clears it, and so does opening the editor for a title.
     */
    String path, filter;
    /**
     * String resource id read from the intent's "M" extra on every resume; 0 means plain browsing,
     * and any other value picks both the title and what a row tap does.
     */
    private int mode;
    /**
     * dead is set when onCreate hands control back to the main activity, so that onResume finishes
     * at once; pendingSave is set by the rename choice of the main menu, so that onPause stores
     * the typed text.
     */
    private boolean  dead, pendingSave;
    // Position whose item menu opens once the list is set up; negative for none.
    static int pendingPosition=-3;
    /**
     * Editor that setEditorVisible showed most recently; it stays null until then, which is why
     * hideKeyboard checks it.
     */
    private EditText searchField;
    private RelativeLayout root;
    private ListView list;
    private String title;
    private String url;
    static AppDrawerActivity instance;
    /**
     * Rows are read by column index: 0 is the URL, 1 the name, 2 the id, and 3 either an icon blob
     * or, for widget rows, an index into the database's widget infos.
     */
    private Cursor cursor;
    private Database database;
    /**
     * Stays null until the first onResume; onResume treats null as the sign that the views still
     * need to be built.
     */
    ListAdapter adapter;

    @Override protected void onCreate(Bundle save) {
        try {
            Diagnostics.logVerbose("A.OnCreate: save="+save);
            super.onCreate(save);
            instance = this;

            // A non-null saved state means the system recreated the activity, so the main activity
            // is started instead and dead makes onResume finish this one.
            if (save != null) {
                HomeActivity.startMainActivity(instance);
                dead=true;
                finishActivity();
                return;
            }

            if (HomeActivity.api(22)) {
                setTheme(android.R.style.Theme_DeviceDefault_Wallpaper_NoTitleBar);
            }

            // Fades this activity in and plays the slide-down animation for the one leaving;
            // onBackPressed uses the same pair.
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_down);

            // Intent data, when present, is an image to set as the wallpaper; the activity does
            // that and returns to the main activity without showing a list.
            Uri imageToUse = getIntent().getData();

            if(imageToUse != null)
            {
                setWallpaper(imageToUse);
                finishActivity();
                dead=true;
                HomeActivity.startMainActivity(instance);
                finishActivity();
                return;
            }

            // Without HomeActivity or its cursor there is nothing to list; this path does not
            // finish here, and onResume finishes because dead is set.
            if (HomeActivity.instance == null||HomeActivity.instance.cursor==null) {
                dead=true;
                HomeActivity.startMainActivity(instance);
                return;
            }
            // These fields are references to HomeActivity's own objects; search and the edit
            // dialogs change the database through them.
            category = HomeActivity.instance.category;
            database = HomeActivity.instance.database;
            queryType = database.queryType;
            url=path= HomeActivity.instance.currentUrl;
            cursor= HomeActivity.instance.cursor;
            title= HomeActivity.instance.title;
            // Saturation 0 turns colorMatrix into a grayscale matrix.
            colorMatrix.setSaturation(0);

            root = (RelativeLayout)getLayoutInflater().inflate(R.layout.a,null);
            setContentView(root);
            list=findViewById(R.id.apps_list);
            Diagnostics.setStatus("A.onCreate c="+(cursor!=null)+" db="+(database!=null)+" list="+(list!=null));
            // The color-drawer URL shows the control view and settings panel instead of wiring the
            // list; every other URL gets row click handlers, a spacer footer and the swipe
            // listener.
            if (url=="o:colordrawer") {
                ControlView controlView = new ControlView(this);
                root.addView(controlView);
                SettingsPanel p=new SettingsPanel(HomeActivity.instance);
                root.addView(p.v);
                p.layoutVertical( true);
                p.configureFor(null);
            } else {
                addClickListener();
                View emptyFooter = new View(this);
                // A footer half a dock icon tall lets the last row scroll clear of the bottom
                // edge.
                emptyFooter.setMinimumHeight(OverlayConfig.instance.dockIconH/2);
                list.addFooterView(emptyFooter);
                list.setOnTouchListener(topTouchListener);
                list.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }
                    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }


            root.setOnTouchListener(topTouchListener);
            // A long press on the background reopens the drawer in color-drawer mode through
            // HomeActivity.openUri.
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    HomeActivity.instance.openUri("o:colordrawer",0,AppDrawerActivity.this);
                    return true;
                }
            });
        }
        catch(Throwable e) {
            // Setup failures are only printed; the activity stays open in whatever state it
            // reached.
            e.printStackTrace();
        }
    }
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu holds a single remove entry whose item id and title are the same string
        // resource.
        menu.add(0, R.string.rm, 0, R.string.rm);
    }

    /**
     * Scales the image so its longer side equals maxSide while keeping the aspect ratio, then sets
     * it as the wallpaper. Example: 4000x3000 with maxSide 2000 gives width 2000 and height
     * 2000*3000/4000 = 1500. A square image takes the else branch, so its height becomes maxSide.
     * Integer division truncates the shorter side.
     */
    private void setWallpaper(Uri imageToUse) {
        try {
            Bitmap bm = MediaStore.Images.Media.getBitmap (getContentResolver(),imageToUse );
            int height=bm.getHeight();
            int width=bm.getWidth();
            if(width>height) {
                width=OverlayConfig.instance.maxSide;
                height=width*bm.getHeight()/bm.getWidth();
            }
            else
            {
                height=OverlayConfig.instance.maxSide;
                width=height*bm.getWidth()/bm.getHeight();
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, width, height,true );
            WallpaperManager wpm= WallpaperManager.getInstance(this);
            wpm.setBitmap(scaledBitmap);
            // Both bitmaps are recycled once the wallpaper manager has been given the scaled one.
            bm.recycle();
            scaledBitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override protected void onResume() {
        try {
            super.onResume();
            Diagnostics.logVerbose("A.onResume: m=" + HomeActivity.instance);
            if (dead) {
                finishActivity();
                return;
            }
            instance = this;
            // Read again on each resume, so a new intent delivered through setIntent would change
            // the mode.
            mode = getIntent().getIntExtra("M", 0);
            pendingSave = false;
            // The views are built once; later resumes only requery so the rows reflect changes
            // made elsewhere.
            if (adapter == null) {
                setupViews();
                if (mode == R.string.srh) {
                    showSearch();
                } else  if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    long id=cursor.getLong(2);
                    HomeActivity.instance.title=cursor.getString(1);
                    String url=cursor.getString(0);
                    HomeActivity.instance.openUri(url,id,this);
                }
            } else {
                requeryCursor();
            }
            // HomeActivity's mode is reset once this activity has taken its own mode from the
            // intent.
            HomeActivity.instance.mode = 0;
            applyStyles();
        } catch(Throwable e) {
            // Any failure during resume is logged and the main activity is brought back.
            Diagnostics.err(e);
            HomeActivity.startMainActivity(this);
        }
    }

    void requeryCursor() {
        cursor.requery();
    }

    @Override public void onTrimMemory(int level) {
        Diagnostics.logDebug("A.onTrimMemory;"+level);
        // The listed trim levels all break without action, so trimming only logs the level.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_UI_HIDDEN:
                break;
        }
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void onPause() {
        try {
            super.onPause();
            hideKeyboard();
            // Only set after the rename editor was opened from the main menu; blank text saves
            // nothing.
            if (pendingSave) {
                String name = searchField.getText().toString().trim();
                int len = name.length();
                if (len > 0) {
                    saveName(name);
                    // An empty result list with a one-character name also adds the entries that
                    // match that name to the category.
                    if(cursor.getCount()==0&&len==1) {
                        HomeActivity.instance.database.insertMatchingByName(category,name);
                    }
                }
            }
            filter = null;
            // Leaving the color-drawer view persists every setting changed on its panel.
            if (url == "o:colordrawer") {
                OverlayConfig.instance.saveAll();
            }
        } catch(Throwable e) {
            Diagnostics.err(e);
        }
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        try {
            // The reference is cleared after closing so later code can test it for null.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (Throwable e) {
            Diagnostics.err(e);
        }
    }

    /**
     * Builds a cancellable list dialog in the light theme with an optional title, and shows it
     * centered rather than aside.
     */
    static void showItemsDialog(Context context, CharSequence titleText, CharSequence[] items, DialogInterface.OnClickListener  c) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setItems(items, c);
        if (titleText != null) dlgBuilder.setTitle(titleText);
        AlertDialog dialog = dlgBuilder.create();
        showDialog(dialog, false);
    }

    /**
     * Dialog failures are logged and never thrown to the caller; canceling on an outside touch
     * applies to every dialog shown through here.
     */
    private static void showDialog(AlertDialog dialog, boolean aside) {
        try {
            Window w = dialog.getWindow();
            if (aside) {
                // Side dialogs go to the left in landscape and to the top in portrait.
                w.setGravity(OverlayConfig.orientation == 'l' ? Gravity.LEFT : Gravity.TOP);
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable e) {
            Diagnostics.err(e);
        }
    }

    public void editShortcut(int slot) {
        // Slots map to negative ids, slot 0 to -1 and slot 2 to -3, so showEditDialog can tell a
        // shortcut slot from a database entry by the sign.
        long id = -slot - 1;
        showEditDialog(id,OverlayConfig.instance.slotUrls[slot],title);
    }

    public void editAt(int position) {
        // Reads the row at position for its id, URL and name before handing them to the dialog.
        cursor.moveToPosition(position);
        long id = cursor.getLong(2);
        showEditDialog(id, cursor.getString(0), cursor.getString(1));
    }

    /**
     * Edits either a shortcut slot (negative id, name locked and URL focused), a new entry (id 0)
     * or an existing entry (positive id). For an existing entry whose URL starts with one of the
     * special prefixes only the name can change.
     */
    public void showEditDialog(final long id,String url,String title) {
        final View view = View.inflate(this, R.layout.ed, null);
        EditText inputName=setInputText(view, R.id.i1, title);
        EditText inputUrl=setInputText(view, R.id.i2, url);
        if(id<0) {
            inputName.setEnabled(false);
            inputUrl.requestFocus();
        } else {
            if(isSpecialUrl(url)) {
                inputUrl.setEnabled(false);
            }
        }
        showSimpleDialog(this, view, HomeActivity.instance.getString(R.string.ed), android.R.string.copy, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface di, int which) {
                // Spaces are removed from the URL, and the same listener receives both the copy
                // button and the OK button.
                String newUrl = getInputText(view, R.id.i2).replace(" ", "");
                // The neutral copy button puts the cleaned URL on the clipboard and saves nothing.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cb.setText(newUrl);
                } else {
                    di.dismiss();
                    if (id < 0) {
                        // The negative id itself is passed on as the slot argument.
                        OverlayConfig.instance.saveSlotUrl((int) id, newUrl);
                    } else {
                        String newName = getInputText(view, R.id.i1);
                        // An empty name is stored as "--".
                        if (newName.length() == 0) newName = "--";
                        // Id 0 adds an entry to the current category, or finds an existing one; a
                        // positive id updates that entry in place.
                        if (id == 0) {
                            HomeActivity.instance.database.addOrFindApp(newName, newUrl, category);

                        } else {
                            HomeActivity.instance.database.upsertApp(id, newName, newUrl, null);
                        }
                        // The requery shows the change in the list, and refreshWidgets updates the
                        // home screen.
                        cursor.requery();
                        HomeActivity.instance.refreshWidgets();
                    }
                }
            }
        });
    }

    /**
     * True when the URL starts with "o:", "app:" or "pat:"; a URL such as "apple" does not match
     * because the colon is required.
     */
    private boolean isSpecialUrl(String url) {
        String[] prefixes=new String[]{"o:","app:","pat:"};
        for(String p:prefixes) {
            if(url.startsWith(p)) return true;
        }
        return false;
    }

    static String getInputText(View view, int id) {
        EditText field=view.findViewById(id);
        return field.getText().toString();
    }

    static EditText setInputText(View view, int id, CharSequence title) {
        EditText field=view.findViewById(id);
        field.setText(title);
        return field;
    }

    /**
     * Fixed OK and Cancel buttons; pass -1 as neutralId for a dialog without a neutral button.
     */
    static void showSimpleDialog(Context context, View view, String title, int neutralId, DialogInterface.OnClickListener onClick) {
        showCustomDialog(context, view, title, neutralId,android.R.string.ok,android.R.string.cancel, onClick);
    }

    /**
     * Cancel only dismisses, while OK and the optional neutral button share onClick, which tells
     * them apart by its which argument. The dialog is shown aside.
     */
    static void showCustomDialog(Context context, View view,
                                         String title, int neutralId, int okId, int cancelId, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setNegativeButton(cancelId, null);
        dlgBuilder.setPositiveButton(okId, onClick);
        if (neutralId != -1) {
            dlgBuilder.setNeutralButton(neutralId, onClick);
        }
        dlgBuilder.setTitle(title);
        dlgBuilder.setView(view);
        AlertDialog dialog = dlgBuilder.create();
        showDialog(dialog, true);
    }

    /**
     * Chooses the item menu from the activity's own URL and the row's shown URL. An activity URL
     * starting with 'o' picks am3, or am4 when the cursor is the database's matrix cursor, and any
     * other URL picks am2. A row whose shown URL looks like "app:" then overrides that choice with
     * am1 or am. Example: activity URL "o:x" and row "app:com.foo" give am1.
     */
    void showItemMenu(CharSequence title, final CharSequence shownUrl, final int position) {
        try {
            boolean o = false;
            // An empty activity URL throws on charAt, and the outer catch then shows no menu.
            if (url != null && url.charAt(0) == 'o') {
                o = true;
            }

            int menuRes = o ? R.array.am3 : R.array.am2;
            if (o && cursor == database.matrixCursor) {
                menuRes = R.array.am4;
            }
            // The shown URL picks the menu. One whose first character is 'a' and whose fourth is
            // ':', as in "app:", gets one of the app menus. One that starts with 'a' but is
            // shorter than four characters throws, and the outer catch then shows no menu.
            if (shownUrl.length() > 0) switch (shownUrl.charAt(0)) {
                case 'a':
                    if (shownUrl.charAt(3) == ':') {
                        if (o) menuRes = R.array.am1;
                        else menuRes = R.array.am;
                    }
                    break;
            }

            // Final copy so the dialog listener sees the menu that was chosen.
            final int menuResFinal=menuRes;

            String[] items=getResources().getStringArray(menuRes);
            showItemsDialog(AppDrawerActivity.this,title,items, new DialogInterface.OnClickListener() {
                 @Override public void onClick(DialogInterface d, int item) {
                     try {
                         onItemAction(item, shownUrl, position, menuResFinal);
                    } catch (Throwable e) {
                        Diagnostics.err(e);
                    }
                }
            });
        } catch (Throwable e) {
            Diagnostics.printThrowable(e);
        }
    }

    /**
     * item is the index of the tapped entry in the chosen array, so the same index does different
     * things in different menus. In am4, index 0 acts like index 1 (link to another category);
     * elsewhere it edits the row. Cases 6 and 7 are reached from the am1 branches of cases 4 and
     * 5, and also directly from any array that has that many entries.
     */
    private void onItemAction(int item, CharSequence shownUrl, int position, int menuRes) {
        switch (item) {
            case 0:
                if (menuRes==R.array.am4) {
                    onItemAction(1,shownUrl,position,menuRes);
                }  else editAt(position);
                break;
            case 1:
                 HomeActivity.instance.selectCursorItem(cursor,position,R.string.at);
                break;
            case 2:
                switch (menuRes) {
                    case R.array.am1:
                        // Opens the store details page for the row's package through a view
                        // intent.
                        String uri = "https://play.google.com/store/apps/details?id=" + packageName(shownUrl);
                        startActivity(Diagnostics.viewIntent(uri));
                        break;
                    case R.array.am3:
                        confirmDelete(position);
                        break;
                    default:
                        // Starts category selection in move mode, so the tapped category later
                        // receives the row through moveToCategory.
                        HomeActivity.instance.selectCursorItem(cursor,position,R.string.mt);
                        break;
                }
                break;
            case 3:
                switch (menuRes) {
                    case R.array.am1:
                        openAppSettings(packageName(shownUrl));
                        break;
                    default:
                        removeItem(position);
                        break;
                }
                break;
            case 4:
                switch (menuRes) {
                    case R.array.am1: //uninstall
                        onItemAction(6,shownUrl,position,menuRes);
                        break;
                    default:
                        String uri = "https://play.google.com/store/apps/details?id=" + packageName(shownUrl);
                        startActivity(Diagnostics.viewIntent(uri));
                        break;
                }
                break;
            case 5:
                switch (menuRes) {
                    case R.array.am1: //share apk
                        onItemAction(7,shownUrl,position,menuRes);
                        break;
                    default:
                        openAppSettings(packageName(shownUrl));
                        break;
                }
                break;
            case 6: //uninstall
                // ACTION_DELETE on a package: URI asks the system to uninstall that package.
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + packageName(shownUrl)));
                startActivity(intent);
                break;
            case 7:
                shareApk(packageName(shownUrl));
                break;
        }
    }

    private CharSequence packageName(CharSequence shownUrl) {
        // The first four characters of the shown URL are the prefix.
        // "app:com.foo/.Main" becomes "com.foo/.Main" and then "com.foo". A URL shorter than four
        // characters throws here.
        CharSequence pkg = shownUrl.subSequence(4, shownUrl.length());
        // Keeps the text before the first slash, so a URL without a slash yields everything after
        // the prefix.
        return pkg.toString().split("/")[0];
    }

    /**
     * Opens the system details screen for the package in a new task.
     */
    private void openAppSettings(CharSequence pkg) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Deletes the entries directly inside the cache directory; File.delete does not remove a
     * directory that still has contents.
     */
    private void clearCache() {
        File cacheDir=getCacheDir();
        for (File f:cacheDir.listFiles()) {
            f.delete();
        }
    }

    /**
     * Finds the APK path by resolving the package's launcher activity, then sends a content URI
     * built from that path and the file name with read permission granted, through a chooser. Apps
     * under app-private get a message instead of a share. A package with no launcher activity
     * fails on resolveInfo and is logged.
     */
    private void shareApk(CharSequence pkg) {
        try {
            String fileName = pkg + ".apk";
            Intent shareIntent = new Intent();
            shareIntent.setPackage(pkg.toString());
            shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager packageManager = getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(shareIntent, 0);
            String sourceDir = resolveInfo.activityInfo.applicationInfo.sourceDir;
            if (sourceDir.startsWith("/data/app-private/")) {
                Diagnostics.msg(getString(R.string.apk_));
                return;
            }
            Uri uri = Uri.parse("content://kl.l.p/" + sourceDir + "//" + fileName);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.bk)));
        } catch (Throwable e) {
            Diagnostics.err(e);
        }
    }
    /**
     * Removes only the link between the row's entry and the current category; the entry itself
     * stays in the database.
     */
    public void removeItem(int position) {
        cursor.moveToPosition(position);
        long id = cursor.getLong(2);
        HomeActivity.instance.database.removePatternLink(id, category);
        cursor.requery();
        HomeActivity.instance.refreshWidgets();
    }

    private void confirmRemove(int position) {
        View view = View.inflate(this, R.layout.rus, null);
        showSimpleDialog(this, view, getString(R.string.rm), -1, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        confirmRemove(position);
                        break;
                }
            }
        });
    }

    /**
     * Removes the entry itself by its URL and id, not just its link to this category.
     */
    public void deleteEntry(int position) {
        cursor.moveToPosition(position);
        long id = cursor.getLong(2);
        HomeActivity.instance.database.removeApp(cursor.getString(0), id);
        cursor.requery();
    }

    /**
     * Only the positive button deletes; the widgets are refreshed after the row is gone.
     */
    private void confirmDelete(int position) {
        View view = View.inflate(this, R.layout.rus, null);
        showSimpleDialog(this, view, getString(R.string.rai), -1, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteEntry(position);
                        HomeActivity.instance.refreshWidgets();
                        break;
                }
            }
        });
    }
    private void reserved(int position) {
        
    }
    /**
     * Shared by the root, the list, the title bar and both buttons. It returns false so normal
     * clicks and scrolling still run. On down it records the start point and whether the list
     * shows its first row. On up, a swipe upward longer than one dock icon while the last row is
     * visible adds a footer three icons tall; with the footer from onCreate the two-footer limit
     * allows one such addition. A swipe downward that long from the top finishes the activity.
     * Example: dockIconH 120, y1 800, y2 600 counts as an upward swipe because 800 > 720.
     */
    private View.OnTouchListener topTouchListener=new View.OnTouchListener() {
        public float x1;
        public float y1;
        public boolean top;

        @Override public boolean onTouch(View view, MotionEvent e) {
            switch(e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    top = list.getFirstVisiblePosition() == 0;
                    x1=e.getX();
                    y1=e.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float x2 = e.getX();
                    float y2 = e.getY();
                    if(y1>y2+OverlayConfig.instance.dockIconH) {
                        if(list.getFooterViewsCount()<2) {
                            if(list.getCount()==list.getLastVisiblePosition()+1) {
                                View emptyFooter = new View(AppDrawerActivity.this);
                                emptyFooter.setMinimumHeight(OverlayConfig.instance.dockIconH*3);
                                list.addFooterView(emptyFooter);
                            }
                        }
                    }
                    else if(y2>y1+OverlayConfig.instance.dockIconH) {
                        if(top) finishActivity();
                    }
                    // With the matrix cursor the button actions are skipped, so these views only
                    // handle swipes.
                    if(cursor!=database.matrixCursor) switch (view.getId()) {
                        case R.id.b2:
                            // A visible search field sends its trimmed text, URL-encoded as UTF-8,
                            // to a web search page; otherwise the first press only opens the
                            // field.
                            EditText searchView=findViewById(R.id.i2);
                            if(searchView.getVisibility()==View.VISIBLE) {
                                try {
                                    startActivity(Diagnostics.viewIntent("http://search.example/t/2.html?" + URLEncoder.encode(searchView.getText().toString().trim(), "UTF-8")));
                                } catch (Throwable e1) {
                                    Diagnostics.err(e1);
                                }
                            }  else {
                                showSearch();
                            }
                            break;
                        case R.id.b1:
                        case R.id.tt:
                            showMainMenu(currentTitle());
                            break;
                        // Views without an id, such as the root, finish the activity on any touch
                        // release, whether or not it was a swipe.
                        case View.NO_ID:
                            finishActivity();
                            break;
                    }
                    break;
            }
            return false;
        }
    };
    /**
     * Consumes every event it sees. On release, b1 and the title open the main menu only for
     * user-pattern queries, and otherwise fall through to the same search handling as b2; any
     * other id does nothing.
     */
    private View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent e) {
            if(cursor!=database.matrixCursor&&e.getAction()==MotionEvent.ACTION_UP) {
                switch (view.getId()) {
                    case R.id.b1:
                    case R.id.tt:
                        if(HomeActivity.instance.database.queryType==Database.QueryType.USER_PATTERNS) {
                            showMainMenu(currentTitle());
                            return true;
                        }
                        break;
                    case R.id.b2:
                        break;
                    default:
                        return true;
                }
                EditText searchView=findViewById(R.id.i2);
                if(searchView.getVisibility()==View.VISIBLE) {
                    try {
                        startActivity(Diagnostics.viewIntent("http://search.example/t/2.html?" + URLEncoder.encode(searchView.getText().toString().trim(), "UTF-8")));
                    } catch (Throwable e1) {
                        Diagnostics.err(e1);
                    }
                }  else {
                    showSearch();
                }
            }
            return true;
        }
    };

    /**
     * Each text change reruns search with the whole field text; failures are logged and the typed
     * text stays.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            try {
                search(s.toString());
            } catch (Throwable e) {
                Diagnostics.err(e);
            }
        }
    };

    /**
     * Closes the current cursor before replacing it. Database lists restore this activity's query
     * type and category on the shared database object first, because other screens may have
     * changed them. Folder lists (matrix rows) are filtered by HomeActivity's mediaQuery when it
     * exists. The adapter is rebuilt either way.
     */
    private void search(String s) {

        if (cursor != null) cursor.close();
        filter = s;
        // Database lists query the database using this activity's query type and category. Folder
        // lists (matrix rows) go to mediaQuery.
        if (!(cursor instanceof MatrixCursor)) {
            database.filter = filter;
            database.queryType = queryType;
            database.pattern = category;
            cursor = HomeActivity.instance.database.queryApps();
        } else {
            if (HomeActivity.instance.mediaQuery != null)
                cursor = HomeActivity.instance.mediaQuery.query(filter);
        }
        createAdapter();
    }

    public void hideKeyboard() {
        if(searchField!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    /**
     * Posted 200 ms after setEditorVisible shows the field, then focuses the field and forces the
     * soft keyboard up.
     */
    private Runnable showKeyboard=new Runnable() {
        @Override public void run() {
            searchField.requestFocus();
            InputMethodManager imm = (InputMethodManager) AppDrawerActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
        }
    };

    /**
     * Shows or hides one editor; a shown editor becomes searchField. With the search hint it
     * attaches the watcher and, when the current URL starts with "o:search:", prefills and runs
     * the rest: "o:search:maps" gives "maps". A non-search current URL clears the text, and a null
     * one leaves it as it was. Any other hint turns the editor into a rename field holding the
     * selected title, with the watcher removed so typing does not filter.
     */
    private void setEditorVisible(int id, boolean visible, int hint) {
        View v =  findViewById(id);
        v.setVisibility(visible?View.VISIBLE:View.GONE);

        if (visible) {
            searchField=(EditText)v;
            v.postDelayed(showKeyboard,200);

            if (hint == R.string.srh) {
                String s= HomeActivity.currentUrl;
                searchField.setHint(hint);
                searchField.addTextChangedListener(searchWatcher);
                if(s!=null) {
                    if(s.startsWith("o:search:")) s=s.substring(9);
                    else s="";
                    searchField.setText(s);
                    int len = s.length();
                    searchField.setSelection(len);
                    if(len>0) search(s);
                }
            } else {
                filter = null;
                searchField.setHint(title);
                searchField.setText(title);
                searchField.selectAll();
                searchField.removeTextChangedListener(searchWatcher);
            }
        }
    }

    private void showSearch() {
        // Hides the title text and shows the search editor in its place.
        setEditorVisible(R.id.i1, false, 0);
        setEditorVisible(R.id.i2, true, R.string.srh);
    }

    /**
     * Binds each cursor row to a row layout, choosing the icon according to the URL type.
     */
    class AppAdapter extends CursorAdapter {
        public AppAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        /**
         * Pattern URLs draw a path icon sized by patternLevel. App URLs take the package's icon.
         * Other rows use the column 3 blob (read only above API 22), then a letter-circle icon,
         * then the default activity icon. Widget rows in the matrix cursor make column 3
         * unreadable as a blob and are handled by the ClassCastException branch.
         */
        @Override public void bindView(View v, Context context, Cursor cursor) {
            try {
                TextView nameText = v.findViewById(R.id.i1);
                String name = cursor.getString(1);
                nameText.setText(name);
                ImageView iconView = v.findViewById(R.id.ic);
                TextView urlText = v.findViewById(R.id.i2);
                String itemUrl = cursor.getString(0);
                String shownUrl = itemUrl;
                if (itemUrl.startsWith("pat:")) {
                    itemUrl = itemUrl.substring(4);
                    int level = patternLevel(itemUrl);
                    iconView.setImageDrawable(new PathDrawable(itemUrl, level));
                } else {
                    String pkg = HomeActivity.stripAppPrefix(itemUrl);
                    // "com.foo/.Main" becomes "com.foo" for the package manager lookup.
                    if (pkg != null) pkg = pkg.split("/")[0];
                    try {
                        Drawable icon = null;
                        byte[] b = null;
                        if (Build.VERSION.SDK_INT > 22) b = cursor.getBlob(3);
                        if (pkg != null) icon = HomeActivity.instance.packageManager.getApplicationIcon(pkg);
                        else {
                            if (b != null) icon = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(b, 0, b.length));
                            else {
                                // An empty name throws here, and the catch-all below only prints
                                // it, leaving the icon unset.
                                char c = CircleIcon.safeGlyphFor(itemUrl, name.charAt(0));
                                if (c > 0) icon = new CircleIcon(c, cursor.getPosition());
                                else icon = HomeActivity.instance.packageManager.getDefaultActivityIcon();
                            }
                        }

                        iconView.setImageDrawable(icon);
                    } catch(ClassCastException e) {
                        // Matrix cursor rows hold a widget index in column 3
                        if(HomeActivity.api(21)) {
                            int pi=cursor.getInt(3);
                            AppWidgetProviderInfo wpi=database.widgetInfos.get(pi);
                            iconView.setImageDrawable(wpi.loadPreviewImage(AppDrawerActivity.this,DisplayMetrics.DENSITY_DEFAULT));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // An uninstalled package falls back to HomeActivity's default icon.
                        iconView.setImageDrawable(HomeActivity.defaultIcon);
                    } catch (Throwable t) {
                        Diagnostics.printThrowable(t);
                    }

                }

                // The full URL, prefix included, is the text the long-click handler later passes
                // to showItemMenu as shownUrl.
                urlText.setText(shownUrl);
                applyRowStyle(iconView, null, nameText,
                        OverlayConfig.instance.dockIconH,
                        OverlayConfig.colorOf(OverlayConfig.ColorSlot.LT));
            }
            catch(Throwable e) {
                // A failure while binding any row finishes the whole activity.
                finishActivity();
            }
        }

        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row inflates a fresh layout with no parent; the adapter recycles rows through
            // bindView.
            return getLayoutInflater().inflate(R.layout.ai, null);
        }
    }

    private void finishActivity() {
        // Logs before every finish started by this class.
        Diagnostics.logTrace("finish:");
        finish();
    }

    /**
     * Colors the panels from OverlayConfig's color slots, sets the title and styles the title row
     * with the dock text height. It then restyles the list rows currently shown, since getChildAt
     * returns null past them and the loop stops. The left and right padding come from the dock
     * bounds. The top padding is a twelfth of the screen width, doubled in portrait: width 1080
     * gives 90, or 180 in portrait.
     */
    void applyStyles() {
        View main = findViewById(R.id.a);
        main.setBackgroundColor(OverlayConfig.colorOf(OverlayConfig.ColorSlot.MB));
        View titleBar = findViewById(R.id.tt);
        titleBar.setBackgroundColor(OverlayConfig.colorOf(OverlayConfig.ColorSlot.TB));
        titleBar.setOnTouchListener(topTouchListener);
        TextView text1 = findViewById(R.id.i1);
        ImageView iconView = findViewById(R.id.ic);
        EditText text2 = findViewById(R.id.i2);
        text1.setText(currentTitle());
        int c = OverlayConfig.colorOf(OverlayConfig.ColorSlot.TT);
        int f = OverlayConfig.instance.dockTextH;
        if(selectedIcon!=null) iconView.setImageDrawable(selectedIcon);
        applyRowStyle(iconView, text2, text1,f,c);
        list.setBackgroundColor(OverlayConfig.colorOf(OverlayConfig.ColorSlot.LB));
        // list.getCount includes header and footer rows, so the null check stops the loop.
        int count = list.getCount();

        for (int i = 0; i < count; i++) {
            View v = list.getChildAt(i);
            if(v==null) break;
            TextView rowText = v.findViewById(R.id.i1);
            ImageView icon = v.findViewById(R.id.ic);
            applyRowStyle(icon, null, rowText, OverlayConfig.instance.dockIconH, OverlayConfig.colorOf(OverlayConfig.ColorSlot.LT));
        }
        list.invalidateViews();

        View emptyFooter = findViewById(R.id.empty);
        emptyFooter.setBackgroundColor(OverlayConfig.colorOf(OverlayConfig.ColorSlot.LB));
        // The empty-state footer is sized to half a dock icon, like the list footer.
        emptyFooter.getLayoutParams().height = OverlayConfig.instance.dockIconH/2;
        LinearLayout l=(LinearLayout)main;
        OverlayConfig s = HomeActivity.instance.settings;
        int gridH = s.displayMetrics.widthPixels / 12;
        int gridV = gridH;
        boolean wide = s.displayMetrics.widthPixels > s.displayMetrics.heightPixels;
        if (!wide) gridV *= 2;
        int totalWidth = s.orientation == 'l' ? 900:500;
        totalWidth = totalWidth * s.displayMetrics.densityDpi / 240;
        if (totalWidth > s.displayMetrics.widthPixels - gridH-gridH) {
            if ((s.displayMetrics.widthPixels - totalWidth)/2<0) {
            }
        }
        l.setPadding(OverlayConfig.instance.dockLeft,gridV,OverlayConfig.instance.displayMetrics.widthPixels-OverlayConfig.instance.dockRight,0);
        main.postInvalidate();
    }
    /**
     * Squares the icon to h with padding h/6, and sizes the text in pixels as h/4 scaled by
     * defaultFontSize/500. Example: h 120 and defaultFontSize 500 give padding 20 and text 30. h/4
     * is divided first, in integers. A null icon view leaves the row unstyled.
     */
    private void applyRowStyle(ImageView iconView, EditText editText, TextView textView, int h, int c) {
        if(iconView==null) return;
        int p = h / 6;
        int f = h/4 *  OverlayConfig.instance.defaultFontSize/500;
        if(editText!=null) {
            editText.setTextColor(c);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        }
        textView.setTextColor(c);
        ViewGroup.LayoutParams l = iconView.getLayoutParams();
        l.width = h;
        l.height = h;
        iconView.setPadding(p, p, p, p);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
    }

    private void setupViews() {

        createAdapter();
        Diagnostics.appendStatus(" db="+database);
        // The add button is hidden for matrix-cursor lists and for every query type other than
        // user patterns.
        setupButton(R.id.b1, cursor == database.matrixCursor||database.queryType!= Database.QueryType.USER_PATTERNS, CircleIcon.add);
        // The search button is hidden for lists of fewer than 55 rows.
        setupButton(R.id.b2, (adapter.getCount() < 55),  CircleIcon.searchIcon);
        // A position stored by other code opens that row's item menu once the list exists, and is
        // then cleared to -1.
        if (pendingPosition >= 0) {
            cursor.moveToPosition(pendingPosition);
            showItemMenu(cursor.getString(1), cursor.getString(0), pendingPosition);
            pendingPosition =-1;
        }
    }

    private void createAdapter() {
        // The adapter is created with auto-requery on, so content changes reload the cursor.
        adapter = new AppAdapter(this,cursor,true);
        list.setAdapter(adapter);
        list.setVerticalScrollBarEnabled(false);
    }

    private void setupButton(int id, boolean gone, Drawable icon) {
        View v=findViewById(id);
        // setBackground exists from API 16; older versions use the deprecated call.
        if(Build.VERSION.SDK_INT >= 16) v.setBackground(icon);
        else v.setBackgroundDrawable(icon);
        if (gone) v.setVisibility(View.GONE);
        v.setOnTouchListener(topTouchListener);
    }

    ColorMatrix colorMatrix = new ColorMatrix();
    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

    private String currentTitle() {
        // Mode 0 shows the entry title; any other mode shows its own resource string.
        return mode == 0 ? title : getString(mode);
    }

    /**
     * Accepts only the digits 1 to 5 and returns the largest digit, but never less than 3.
     * Example: "1213" gives 3, "154" gives 5, and "12a" or "" gives -1.
     */
    static public int patternLevel(String pattern) {
        int l = 3;
        int e = pattern.length();
        for (int i = 0; i < e; i++) {
            int d = pattern.charAt(i) - '0';
            if (d < 1 || d > 5) return -1;
            if (d > l) l = d;
        }
        return e == 0 ? -1 : l;
    }

    /**
     * Drops the first four characters of the target URL, then links every entry of the current
     * category to the target. this.cursor is replaced by the category list and closed when done.
     */
    public void addAllToCategory(String toPattern) {
        if(cursor!=null) cursor.close();
        cursor= database.getUserPatterns(category);
        if(cursor!=null&&cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                database.insertPatternEntry(toPattern.substring(4),cursor.getLong(2));
                cursor.moveToNext();
            }
            cursor.close();
        }
         HomeActivity.instance.refreshWidgets();
    }

    /**
     * The item to move is HomeActivity.itemId; it is linked to the target before being unlinked
     * from the current category.
     */
    public void moveToCategory(String toPattern) {
        long id= HomeActivity.instance.itemId;
        database.insertPatternEntry(toPattern.substring(4), id);
        database.removePatternLink(id, category);
         HomeActivity.instance.refreshWidgets();
    }

    public void saveName( String name) {
        // A two-character category also makes HomeActivity reload its grid.
        database.insertPatternRecord(category, name);
        if(category.length()==2) {
            HomeActivity.instance.loadGrid();
        }
    }

    public void add( String np) {
         Diagnostics.logDebug("M.add cp="+category+"np="+np+" id="+HomeActivity.instance.itemId);
         // Links HomeActivity's current item to the target, whose first four characters are
         // dropped.
         database.insertPatternEntry(np.substring(4), HomeActivity.instance.itemId);
         HomeActivity.instance.refreshWidgets();
    }

    public void addItemById ( long id) {
         // Links the given entry id to the current category.
         database.insertPatternEntry(category, id);
         HomeActivity.instance.refreshWidgets();
    }

    /**
     * Maps the pm array by index: 0 opens the rename editor and arms pendingSave, 1 opens a blank
     * new-entry dialog (id 0), 2 starts the place search, 3 opens the app picker and 4 shows a
     * message. Failures that load or show the menu are dropped without logging.
     */
    void showMainMenu(CharSequence title) {
        int menuRes=R.array.pm;
        try {
            String[] items=getResources().getStringArray(menuRes);
            showItemsDialog(AppDrawerActivity.this,title,items,new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 2:
                            try {
                                HomeActivity.instance.showPoiSearch(AppDrawerActivity.this);
                            } catch (Throwable e) {
                                Diagnostics.err(e);
                            }
                            break;
                        case 1:
                            try {
                                showEditDialog(0,"","");
                            } catch (Throwable e) {
                                Diagnostics.err(e);
                            }
                            break;
                        case 3:
                            try {
                                HomeActivity.instance.showAppPicker();
                            } catch (Throwable e) {
                                Diagnostics.err(e);
                            }
                            break;
                        case 0:
                            try {
                                setEditorVisible(R.id.i1, false, 0);
                                setEditorVisible(R.id.i2, true, R.string.utt);
                                pendingSave = true;
                            } catch (Throwable e) {
                                Diagnostics.err(e);
                            }
                            break;
                        case 4:
                            try {
                                Diagnostics.msg("Function not available yet");
                            } catch (Throwable e) {
                                Diagnostics.err(e);
                            }
                            break;
                    }
                }
            });
        } catch(Throwable e) {
        }

    }


    private void addClickListener() {
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Rows without the text view, such as footers, give an empty string, and showItemMenu
            // then keeps its default menu.
            private CharSequence textOf(TextView view) {
                return view==null?"": view.getText();
            }

            @Override public boolean onItemLongClick(AdapterView<?> parent, View v1, int position, long id) {
                try {
                    TextView t1=v1.findViewById(R.id.i1),t2=v1.findViewById(R.id.i2);
                    // The second text view holds the full URL that bindView set, so the menu sees
                    // prefixes such as "app:".
                    showItemMenu(textOf(t1), textOf(t2), position);
                } catch (Throwable e) {
                    Diagnostics.err(e);
                }
                return true;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Positions at or past the cursor count belong to footer views and are
                    // ignored.
                    if(position<cursor.getCount()) {
                        cursor.moveToPosition(position);
                        String url=cursor.getString(0);
                        // Each non-default mode applies the tapped row to a pending operation and
                        // finishes.
                        switch(mode) {
                            case R.string.aat:
                                // The tapped row's URL names the category that receives every
                                // entry of the current one.
                                addAllToCategory(cursor.getString(0));
                                finishActivity();
                                break;
                            case R.string.cg:
                                HomeActivity.instance.layoutTool.setPatternText(url);
                                finishActivity();
                                break;
                            case R.string.poi:
                                long iid=cursor.getLong(2);
                                addItemById(iid);
                                finishActivity();
                                break;
                            case R.string.at:
                                add(url);
                                finishActivity();
                                break;
                            case R.string.mt:
                                moveToCategory(url);
                                finishActivity();
                                break;
                            default:
                                // Default mode remembers the row's title and icon for the next
                                // screen; when openUri returns true, the entry's edit dialog is
                                // shown instead.
                                long pid=cursor.getLong(2);
                                HomeActivity.instance.title=cursor.getString(1);
                                ImageView icon=v.findViewById(R.id.ic);
                                selectedIcon=icon.getDrawable();
                                if(HomeActivity.instance.openUri(url,pid,AppDrawerActivity.this)) {
                                    showEditDialog(pid,url,cursor.getString(1));
                                }

                                break;
                        }
                    }
                } catch (Throwable e) {
                    Diagnostics.err(e);
                }
            }
        });
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Plays the same animation pair as when the activity opened.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_down);

    }
}
