/*
 * Exercises the drawer activity as a user reaches it from the home. Tests start the home, open a
 * URL or draw a pattern, then build the drawer from the intent the home last started. The drawer
 * field holds the controller from the latest next() call, so a test can pause that drawer to make
 * an edit persist. Rows are read through names(), which takes column 1 of each adapter cursor, and
 * are clicked or long-pressed by name. Menus and dialogs are fetched as ShadowAlertDialog's latest
 * dialog, so each must be opened just before its item is used.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer, started from the home as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by every next() call. The rename tests call drawer.pause() on it, so it must
     * still be the drawer whose field was edited.
     */
    private ActivityController<AppDrawerActivity> drawer;

    // --- the pad and its lists ---

    @Test
    public void aOneCellPatternOpensItsCategory() {
        HomeActivity home = Homes.start();
        // A single touch at cell (2, 2) is a one-cell pattern, and the drawer it starts is taken
        // by next().
        draw(home, 2, 2);
        AppDrawerActivity d = next();
        assertEquals("Apps", ((TextView) d.findViewById(R.id.i1)).getText().toString());
        assertTrue(names(d).containsAll(Arrays.asList("Apps (by Name)", "Apps (by Date)", "! Search App")));
    }

    @Test
    public void aLetterShapeOpensItsOneRowWhichOpensTheSearchPreloaded() {
        HomeActivity home = Homes.start();
        // The cells (2,1) (1,1) (1,2) (2,2) trace a C: right to left along the top, down, then
        // right along the bottom. The list it opens holds only ~c, and that one-row list starts
        // the search on its own. That is why a second next() picks up the search with no click in
        // between.
        draw(home, 2, 1, 1, 1, 1, 2, 2, 2);
        assertEquals(Arrays.asList("~c"), names(next()));
        AppDrawerActivity search = next();
        assertEquals("c", ((EditText) search.findViewById(R.id.i2)).getText().toString());
        List<String> shown = names(search);
        assertTrue(shown.containsAll(Arrays.asList("Calendar", "Contacts", "~ Camera")));
        assertFalse(shown.contains("BBC"));
    }

    @Test
    public void aNewPatternOpensAnEmptyListThatRenamingNames() {
        HomeActivity home = Homes.start();
        // Traces a stroke along the top row that has no category yet; the assertions below read
        // the new pattern back under 332313.
        draw(home, 0, 0, 1, 0, 2, 0);
        AppDrawerActivity d = next();
        assertEquals(0, names(d).size());
        // Main menu item 0 renames the list through the title field i2. The name is checked only
        // after drawer.pause(), so the pause must come before the database read.
        mainMenu(d).clickOnItem(0);
        ((EditText) d.findViewById(R.id.i2)).setText("c");
        drawer.pause();
        assertEquals("c", home.database.getPatternName("332313"));
        // Naming the pattern c fills it with the rows that match c, such as Calendar, Contacts and
        // CNN.
        assertTrue(names(home, "pat:332313").containsAll(Arrays.asList("Calendar", "Contacts", "CNN")));

        // pat:11 is the category shown at grid[2][2], so renaming its list also changes the home's
        // grid label.
        home.openItem("pat:11");
        d = next();
        mainMenu(d).clickOnItem(0);
        ((EditText) d.findViewById(R.id.i2)).setText("Programs");
        drawer.pause();
        assertEquals("Programs", home.grid[2][2]);
    }

    // --- opening rows ---

    @Test
    public void aTapOnARowOpensItAndCountsTheLaunch() throws Exception {
        install("com.example.app", "Example");
        HomeActivity home = Homes.start();
        // One row for each kind of URL the drawer can open, all filed under pattern 25. The last
        // row, o:nothing, starts no activity, so the loop below stops one short.
        String[] rows = {"app:com.example.app", "http://example.com/", "tel:123", "sms:123", "mailto:a@b.example",
                "android.intent.category.APP_BROWSER", "android.intent.action.SHOW_ALARMS",
                "intent:#Intent;action=android.intent.action.DIAL;end", "file:///x/a.txt", "o:settings", "o:nothing"};
        for (String url : rows)
            home.database.addOrFindApp("N " + url, url, "25");
        home.openItem("pat:25");
        AppDrawerActivity d = next();
        List<Intent> opened = new ArrayList<>();
        // Each click starts exactly one activity, collected in order so that opened.get(i) belongs
        // to rows[i].
        for (int i = 0; i < rows.length - 1; i++) {
            click(d, "N " + rows[i]);
            opened.add(shadowOf(app).getNextStartedActivity());
        }
        // An app: row resolves to the launcher activity that install registered, here
        // com.example.app.Main.
        assertEquals("com.example.app.Main", opened.get(0).getComponent().getClassName());
        // Indices 1 to 4 are the http, tel, sms and mailto rows, each opened with its own URL as
        // data.
        for (int i = 1; i < 5; i++)
            assertEquals(Uri.parse(rows[i]), opened.get(i).getData());
        assertTrue(opened.get(5).getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals("android.intent.action.SHOW_ALARMS", opened.get(6).getAction());
        assertEquals(Intent.ACTION_DIAL, opened.get(7).getAction());
        // The .txt file row is opened with the type text/plain.
        assertEquals("text/plain", opened.get(8).getType());
        assertEquals(Settings.ACTION_SETTINGS, opened.get(9).getAction());

        // An o: URL that names no known command opens the edit dialog instead, with the URL
        // prefilled in i2.
        click(d, "N o:nothing");
        View edit = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("o:nothing", ((EditText) edit.findViewById(R.id.i2)).getText().toString());

        // After this second launch, tel:123 has a count of 2 and every other row has 1. So tel:123
        // comes first, and all 11 rows, o:nothing included, appear in o:frequency.
        click(d, "N tel:123");
        List<String> frequent = names(home, "o:frequency");
        assertEquals("N tel:123", frequent.get(0));
        assertEquals(rows.length, frequent.size());
    }

    // --- lists ---

    @Test
    public void theCommandListsShowTheirRows() {
        HomeActivity home = Homes.start();
        // o:apps and o:drawer list the same rows, in name order that ignores case.
        List<String> all = names(home, "o:apps");
        assertEquals(all, names(home, "o:drawer"));
        List<String> sorted = new ArrayList<>(all);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, all);
        assertTrue(all.contains("BBC"));

        home.database.addApp("Newest", "http://new.example", null);
        assertEquals("Newest", names(home, "o:new").get(0));
        // Nothing has been launched in this test, so the frequency list is empty.
        assertEquals(0, names(home, "o:frequency").size());
        List<String> patterns = names(home, "o:patterns");
        assertTrue(patterns.containsAll(Arrays.asList("Apps", "Dock", "Edge strip", "x")));
        assertFalse(patterns.contains("BBC"));
        List<String> tools = names(home, "o:tools");
        assertEquals(12, tools.size());
        assertTrue(tools.contains("Colours"));
    }

    @Test
    public void folderListsShowFilesAndFolders() throws Exception {
        HomeActivity home = Homes.start();
        // The files are created under Robolectric's external storage. Folder URLs are opened with
        // a trailing slash.
        File root = Environment.getExternalStorageDirectory();
        File docs = new File(root, "docs");
        new File(docs, "sub").mkdirs();
        new File(docs, "b.txt").createNewFile();
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        new File(music, "song.mp3").createNewFile();
        new File(music, "cover.jpg").createNewFile();
        File down = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        down.mkdirs();
        new File(down, "a.pdf").createNewFile();

        assertTrue(names(home, "file://").contains("docs"));
        home.openItem("file://" + docs.getPath() + "/");
        AppDrawerActivity d = next();
        // Files and folders share one list; here b.txt sorts before sub.
        assertEquals(Arrays.asList("b.txt", "sub"), names(d));
        click(d, "sub");
        // Clicking a folder starts a new drawer for it, and sub is empty.
        assertEquals(0, names(next()).size());
        // cover.jpg sits in the music folder too, but o:audio lists only song.mp3. o:downloads
        // lists the public download folder.
        assertEquals(Arrays.asList("song.mp3"), names(home, "o:audio"));
        assertEquals(Arrays.asList("a.pdf"), names(home, "o:downloads"));
    }

    // --- search ---

    @Test
    public void searchFiltersAllEntriesAndSearchesTheWeb() {
        HomeActivity home = Homes.start();
        home.openItem("o:search");
        AppDrawerActivity d = next();
        EditText field = d.findViewById(R.id.i2);
        assertEquals(View.VISIBLE, field.getVisibility());
        // Typing in the search field filters live; bb matches only BBC.
        field.setText("bb");
        assertEquals(Arrays.asList("BBC"), names(d));
        touch(d.findViewById(R.id.b2));
        // The typed text is appended after the ? of the search URL.
        assertEquals(Uri.parse("http://search.example/t/2.html?bb"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void theSearchButtonFiltersACategoryAndAFolder() throws Exception {
        HomeActivity home = Homes.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "many");
        dir.mkdirs();
        // 56 rows and 56 files make long lists. "ow 5" matches anywhere in a name, giving seven
        // rows: Row 5 and Row 50 to Row 55. Row 15, Row 25 and the rest don't match, because their
        // 5 doesn't follow "ow ".
        for (int i = 0; i < 56; i++) {
            home.database.addOrFindApp("Row " + i, "http://row.example/" + i, "25");
            new File(dir, "f" + i + ".txt").createNewFile();
        }
        // Report.TXT has to match rep, so the folder filter ignores case.
        new File(dir, "Report.TXT").createNewFile();
        home.openItem("pat:25");
        AppDrawerActivity d = next();
        // In a category or folder drawer, b2 reveals the search field; touch first asserts that
        // the button is visible.
        touch(d.findViewById(R.id.b2));
        ((EditText) d.findViewById(R.id.i2)).setText("ow 5");
        assertEquals(Arrays.asList("Row 5", "Row 50", "Row 51", "Row 52", "Row 53", "Row 54", "Row 55"), names(d));
        home.openItem("file://" + dir.getPath() + "/");
        d = next();
        touch(d.findViewById(R.id.b2));
        ((EditText) d.findViewById(R.id.i2)).setText("rep");
        assertEquals(Arrays.asList("Report.TXT"), names(d));
    }

    // --- row menus ---

    @Test
    public void editRenamesChangesTheUrlAndCopies() {
        HomeActivity home = Homes.start();
        home.database.addOrFindApp("Site", "http://a.example", "25");
        home.openItem("pat:25");
        AppDrawerActivity d = next();
        // Row menu item 0 edits the row, with i1 holding the name and i2 the URL.
        rowMenu(d, "Site").clickOnItem(0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        View v = shadowOf(edit).getView();
        // Both fields must show dark text, with luminance below 0.2, against the dialog.
        for (int id : new int[]{R.id.i1, R.id.i2})
            assertTrue(Color.luminance(((EditText) v.findViewById(id)).getCurrentTextColor()) < 0.2f);
        ((EditText) v.findViewById(R.id.i1)).setText("Joe's");
        ((EditText) v.findViewById(R.id.i2)).setText("http://b.example");
        // Neutral copies the URL field to the clipboard as typed, before anything is saved.
        press(edit, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://b.example",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Positive saves; the apostrophe in Joe's is stored and found again by findAppId.
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Joe's"), names(d));
        assertTrue(home.database.findAppId("Joe's", "http://b.example") > 0);
    }

    @Test
    public void addToAndMoveToFileTheRowUnderAnotherCategory() {
        HomeActivity home = Homes.start();
        home.database.addOrFindApp("Site", "http://a.example", "25");
        home.openItem("pat:25");
        AppDrawerActivity d = next();
        // Item 1 adds the row to another category and item 2 moves it. Each opens a category
        // picker that next() takes. The second long press still goes to d, the original drawer.
        rowMenu(d, "Site").clickOnItem(1);
        click(next(), "News");
        rowMenu(d, "Site").clickOnItem(2);
        click(next(), "Video");
        assertTrue(names(home, "pat:12").contains("Site"));
        assertTrue(names(home, "pat:14").contains("Site"));
        assertFalse(names(home, "pat:25").contains("Site"));
    }

    @Test
    public void removeUnlinksTheRowAndDeleteAsksFirst() {
        HomeActivity home = Homes.start();
        home.openItem("pat:12");
        AppDrawerActivity d = next();
        // In a category list, item 3 removes only the link; the row itself stays in o:apps.
        rowMenu(d, "BBC").clickOnItem(3);
        assertFalse(names(d).contains("BBC"));
        assertTrue(names(home, "o:apps").contains("BBC"));

        home.openItem("o:apps");
        d = next();
        // In o:apps, item 2 deletes the row itself after a confirm, so findAppId then returns -1.
        rowMenu(d, "BBC").clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this entry?", shadowOf(confirm).getTitle().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(names(d).contains("BBC"));
        assertEquals(-1, home.database.findAppId(null, "http://bbc.com"));
    }

    @Test
    public void appRowsOpenStorePageAppInfoUninstallAndShareTheApk() throws Exception {
        install("com.example.app", "Example");
        HomeActivity home = Homes.start();
        home.openItem("o:apps");
        AppDrawerActivity d = next();
        // In o:apps an app row's items 2 to 5 are store page, app info, uninstall and share. In a
        // category list, store page and app info sit at 4 and 5 instead, as tested below.
        rowMenu(d, "Example").clickOnItem(2);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"),
                shadowOf(app).getNextStartedActivity().getData());
        rowMenu(d, "Example").clickOnItem(3);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.example.app"), info.getData());
        rowMenu(d, "Example").clickOnItem(4);
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.app"), delete.getData());
        rowMenu(d, "Example").clickOnItem(5);
        // Share is wrapped in an outer intent, and the real send intent is its EXTRA_INTENT. The
        // stream URI reads back the "APK" bytes that install wrote.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("kl.l.p", stream.getAuthority());
        // Read, not closed: closing the descriptor needs java.io opened to Robolectric.
        assertEquals("APK", new String(app.getContentResolver().openInputStream(stream).readAllBytes()));

        // Links the installed app into pattern 25 so its menu can be checked inside a category.
        home.database.insertPatternEntry("25", home.database.findAppId(null, "app:com.example.app"));
        home.openItem("pat:25");
        d = next();
        rowMenu(d, "Example").clickOnItem(4);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"),
                shadowOf(app).getNextStartedActivity().getData());
        rowMenu(d, "Example").clickOnItem(5);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    // --- main menu ---

    @Test
    public void mainMenuAddsANewEntryAnExistingOneAndListsWidgets() {
        HomeActivity home = Homes.start();
        home.openItem("pat:25");
        AppDrawerActivity d = next();
        // Item 1 adds a new entry through the same edit dialog, starting empty.
        mainMenu(d).clickOnItem(1);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        View v = shadowOf(edit).getView();
        ((EditText) v.findViewById(R.id.i1)).setText("Mine");
        ((EditText) v.findViewById(R.id.i2)).setText("http://mine.example");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Mine"), names(d));

        // Item 2 opens a second drawer to pick an existing row. That drawer finishes on the pick
        // and files the row here, so BBC joins Mine.
        mainMenu(d).clickOnItem(2);
        AppDrawerActivity poi = next();
        click(poi, "BBC");
        assertTrue(poi.isFinishing());
        assertEquals(Arrays.asList("BBC", "Mine"), names(home, "pat:25"));

        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.app", "com.example.app.Clock");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.nonLocalizedLabel = "Clock";
        info.providerInfo.packageName = "com.example.app";
        info.providerInfo.applicationInfo = new ApplicationInfo();
        // Registers a widget provider, so item 3 has one widget to list.
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        home.openItem("pat:25");
        d = next();
        mainMenu(d).clickOnItem(3);
        AppDrawerActivity widgets = next();
        assertEquals("Widgets", ((TextView) widgets.findViewById(R.id.i1)).getText().toString());
        // A widget row's item 0 files it under a category chosen in a further picker; Tools is
        // pat:41.
        rowMenu(widgets, "Clock").clickOnItem(0);
        click(next(), "Tools");
        assertTrue(names(home, "pat:41").contains("Clock"));
    }

    // --- installed apps ---

    @Test
    public void installedLauncherAppsReachTheDatabaseAndTheirCategories() throws Exception {
        // install runs before Homes.start(), so the package is present when the home loads its
        // apps.
        install("com.example.weather", "Weather Now");
        HomeActivity home = Homes.start();
        assertTrue(names(home, "pat:15").contains("Weather Now"));
        assertTrue(names(home, "o:apps").contains("Weather Now"));
    }

    // --- helpers ---

    /** Starts the home and waits (bounded) for loadAppsInBackground to finish and refresh. */
    private void install(String pkg, String label) throws Exception {
        // Writes a small file as the APK, whose bytes the share test reads back. It then registers
        // the package and a MAIN/LAUNCHER activity pkg.Main, so the app shows as launchable.
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("APK".getBytes());
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
    }

    // Draws through the cells (x, y pairs) of the pad, lifting at the last.
    private static void draw(HomeActivity home, int... cells) {
        // Each cell (x, y) maps to the centre of its square: x * gap + gap / 2. For example, with
        // gap 100, cell (2, 1) is touched at (250, 150). The first point is DOWN and the rest
        // MOVE, then UP comes at the last cell 100 ms later.
        int gap = home.settings.gap;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2)
            home.patternView.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, cells[i] * gap + gap / 2, cells[i + 1] * gap + gap / 2, 0));
        home.patternView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP,
                cells[cells.length - 2] * gap + gap / 2, cells[cells.length - 1] * gap + gap / 2, 0));
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the button, then calls Homes.idle() before the test goes on.
        dialog.getButton(button).performClick();
        Homes.idle();
    }

    private static void touch(View v) {
        // Fails if the view is hidden, then taps it at (1, 1) in its own coordinates with DOWN and
        // UP 50 ms apart.
        assertEquals(View.VISIBLE, v.getVisibility());
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    // The drawer that the last openUri started.
    private AppDrawerActivity next() {
        // Takes the next recorded started activity, and fails unless it is the drawer. It then
        // sets up that drawer and keeps its controller in drawer.
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDrawerActivity.class.getName(), in.getComponent().getClassName());
        drawer = Robolectric.buildActivity(AppDrawerActivity.class, in).setup();
        return drawer.get();
    }

    private List<String> names(HomeActivity home, String url) {
        // Opens the URL from the home and returns the names in the drawer it starts.
        home.openItem(url);
        return names(next());
    }

    private static List<String> names(AppDrawerActivity d) {
        List<String> names = new ArrayList<>();
        // Column 1 of each row's cursor is the name shown in the list.
        for (int i = 0; i < d.adapter.getCount(); i++)
            names.add(((Cursor) d.adapter.getItem(i)).getString(1));
        return names;
    }

    private static void click(AppDrawerActivity d, String name) {
        // Finds the row by name, so a name shown twice clicks its first row.
        int pos = names(d).indexOf(name);
        ListView list = d.findViewById(R.id.apps_list);
        list.performItemClick(d.adapter.getView(pos, null, list), pos, 0);
    }

    private static ShadowAlertDialog rowMenu(AppDrawerActivity d, String name) {
        int pos = names(d).indexOf(name);
        ListView list = d.findViewById(R.id.apps_list);
        // Calls the long-click listener directly with a freshly bound row view, then returns the
        // menu dialog it shows.
        list.getOnItemLongClickListener().onItemLongClick(list, d.adapter.getView(pos, null, list), pos, 0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static ShadowAlertDialog mainMenu(AppDrawerActivity d) {
        // The title view tt opens the main menu when tapped.
        touch(d.findViewById(R.id.tt));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }
}
