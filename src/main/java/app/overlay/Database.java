/*
 * Stores launcher entries in SQLite: table M holds one row per entry with its url, name, optional
 * icon and use count, and table P links string keys to M row ids, so one entry can sit under many
 * keys. Each key is also kept as an M row whose url is "pat:" plus the key and whose name is the
 * key's label. onCreate builds both tables, seeds them from _APPS and _PAT, names the category
 * keys from string resources and adds fixed links whose row ids depend on _APPS being inserted in
 * order. addApp sorts new urls into category keys by substring lists, and queryApps reads lists
 * back according to the queryType, pattern and filter fields, which the get methods set just
 * before calling it. One instance is shared through getInstance, and creation needs
 * HomeActivity.instance to exist.
 */
package app.overlay;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {
    /**
     * Two-digit category keys; each is stored as a "pat:" record in M and used as the p value in
     * P. The string arrays below hold url substrings that addApp tests in a fixed order to pick at
     * most one of these keys for a new entry.
     */
    static final String Apps_ = "11", News_ = "12";
    static final String Social_ = "13";
    static final String Video_ = "14", Weather_ = "15";
    static final String Notes_ = "22";
    static final String Web_ = "23", Audio_ = "24";
    static final String Travel_ = "31";
    static final String Contacts_ = "32";
    static final String Photos_ = "33";
    static final String Games_ = "34";
    static final String Sports_ = "35";
    static final String Tools_ = "41";
    static final String Files_ = "42";
    static final String Shopping_ = "43";
    static final String Reads_ = "44";
    static final String Education_ = "45";
    static final String Blog_="51";
    static final String Misc_ = "52";
	static final String Finance_ = "53";
	static final String Lifestyle_ = "54";
	static final String Ideas_ = "55";


    /**
     * Settings_ has no substring list, so addApp never picks it; entries reach it only through
     * explicit insertPatternEntry calls.
     */
    static final String Settings_ = "21";
	//@formatter:off
    static final String[]
        Apps = {".android.vending"},
        News = {"apps.genie", "apps.magazines", ".wsj", ".news", ".nytimes"},
        Social = {".facebook", ".apps.plus", ".facebook.orca", ".twitter", ".skype", ".sina.weibo",
                "com.pinterest", "com.tumblr",
                ".whatsapp",".tencent.mm","jp.naver.line.","com.snapchat",".viber.voip",".linkedin"},
        Video = {".youtube", ".mxtech.videoplayer", ".video", ".netflix"},
        Shopping = {"m.amazon.", "m.taobao.", "com.ebay.", ".android.vending"}, 
        Weather = {".weather", ".accuweather","com.aws.","xperiaweather"},
        Audio = {".music", ".fmradio", ".soundcloud", ".music", "com.pandora"}, 
        Travel = {".maps", ".earth", "me.lyft", ".ubercab",},
    	Contacts = {".android.email", ".google.android.gm", 
        		".whatsapp",".tencent.mm","jp.naver.line.",".viber.voip",
        		".google.android.talk", 
        		"soft.office.outlook",".apps.inbox",	
        		"com.snapchat",".facebook.orca",".skype",
        		".whatsapp",".tencent.mm","jp.naver.line.","com.snapchat",".viber.voip",
        		},
        Photos = {"camera", ".photos", ".instagram"},
        Games = {".games"},
        Sports = {"com.bamnetworks.", "com.nbadigital", "com.espn"},
        Web = {"com.opera", ".firefox", ".chrome"},
        Tools = {".calculator", ".calendar", "clock", ".keep", ".translate"},
		Files = {".docs", ".estrong", ".box.android", ".docs", ".downloads", ".fileman"},
		Reads = {".books"},
		Notes = {".evernote", ".notes", "android.keep", ".notes"}
		;
	//@formatter:on

    private static final String[] _PAT = 	{
		//@formatter:off
		"1222211211","a", "2322121121","b", "12222111","c","1312222111","d", "2112222111","e",
		"13232221322212","f", "12132322121121","g", "2322211211","h", "1211","i", "121121","j", "232221122211","k",
		"222111","l", "3132211211","m", "21221211","n", "2221111222","o", "2313122221","p", "1323221211","q",
		"212212","r", "132322121121","s", "32221223222111","t", "22211112","u", "322112","v", "3231221112","w",
		"22111221","x","232213121121","y","22122111","z"
		//@formatter:on
    };

    /**
     * _PAT pairs each of these keys with a one-letter name that onCreate saves as a "pat:" record.
     * The same keys are repeated as constants so insertPatternMappings can link them to rows 64 to
     * 89, the "~a" to "~z" entries whose urls end in o:search:a to o:search:z.
     */
    private static final String patternKeyA = "1222211211";
    private static final String patternKeyB = "2322121121";
    private static final String patternKeyC = "12222111";
    private static final String patternKeyD = "1312222111";
    private static final String patternKeyE = "2112222111";
    private static final String patternKeyF = "13232221322212";
    private static final String patternKeyG = "12132322121121";
    private static final String patternKeyH = "2322211211";
    private static final String patternKeyI = "1211";
    private static final String patternKeyJ = "121121";
    private static final String patternKeyK = "232221122211";
    private static final String patternKeyL = "222111";
    private static final String patternKeyM = "3132211211";
    private static final String patternKeyN = "21221211";
    private static final String patternKeyO = "2221111222";
    private static final String patternKeyP = "2313122221";
    private static final String patternKeyQ = "1323221211";
    private static final String patternKeyR = "212212";
    private static final String patternKeyS = "132322121121";
    private static final String patternKeyT = "32221223222111";
    private static final String patternKeyU = "22211112";
    private static final String patternKeyV = "322112";
    private static final String patternKeyW = "3231221112";
    private static final String patternKeyX = "22111221";
    private static final String patternKeyY = "232213121121";
    private static final String patternKeyZ = "22122111";

    //@formatter:off
    private static final String[] _APPS =	{
		"Browser", 						Intent.CATEGORY_APP_BROWSER,
		"! Search App", 				"o:search",
		"Search Web", 					"o:websearch",
		"! Voice Search", 				"o:voice",
		"About", 						"o:about",
		"AP", 							"https://www.youtube.com/user/AssociatedPress/videos",
		"Apps (by Date)", 				"o:new",
		"Apps (by Frequency)", 			"o:frequency",
		"Apps (by Name)", 				"o:apps",
		"Apps (by Pattern)", 			"o:patterns",
		"BBC", 							"http://bbc.com",
		"Bing maps",					"http://www.bing.com/maps/",
		"Bing search",					"http://bing.com",
		"Calendar",						Intent.CATEGORY_APP_CALENDAR,
		"~ Camera",						MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
		"Tools (advanced)",				"o:tools",
		"CNN",							"https://www.youtube.com/user/CNN/videos",
		"Contacts",						Intent.CATEGORY_APP_CONTACTS,
        "Dad (SMS)",                    "sms:12345",
		"Local Files",					"file://",
		"Email Acme",					"mailto:feedback@acme.example?subject=[Launcher]",
		"Email",						Intent.CATEGORY_APP_EMAIL,
		"Facebook Web",					"http://m.facebook.com",
		"Flickr",						"https://www.flickr.com/",
		"Gallery",						Intent.CATEGORY_APP_GALLERY,
		"Google Drive",					"https://drive.google.com",
		"Google maps",					"http://maps.google.com",
		"Google News",					"http://news.google.com",
		"Google Photos",				"https://photos.google.com",
		"Google search",				"http://google.com",
		"Acme Apps",					"http://apps.acme.example/1/1.html",
		"Manage Apps",					Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS,
		"Market",						Intent.CATEGORY_APP_MARKET,
        "Mom (Call)",                   "tel:12345",
		"Music",						Intent.CATEGORY_APP_MUSIC,
		"National Geographic",			"http://www.nationalgeographic.com",
		"New York Times",				"http://mobile.nytimes.com",
		"NHK World News",				"http://www3.nhk.or.jp/nhkworld/",
		"NHK World TV",					"http://www3.nhk.or.jp/nhkworld/en/live/",
		"NPR",							"http://npr.org",
		"NYC (Weather)",				"http://wx.aerisweather.com/?pands=10004",
		"PBS NewsHour",					"https://www.youtube.com/user/PBSNewsHour/videos",
		"PBS Video",					"http://video.pbs.org/",
		"Phone",						"tel:",
		"Radio Lab",					"http://www.radiolab.org/series/podcasts/",
		"Reuters",						"https://www.youtube.com/user/ReutersVideo/videos",
		"Sample Google dirve shortcut", "https://drive.google.com/folder/d/FOLDER_ID/edit",
		"San Francisco (Weather)",		"http://wx.aerisweather.com/?pands=94101",
		"ScienceMag",					"http://www.sciencemag.org/",
		"Layout",						"o:layout",
		"All settings",					"o:settings",
		"SMS",							"sms:",
		"SnapJudgement",				"https://m.soundcloud.com/snapjudgment",
		"TED Radio Hour",				"http://www.npr.org/programs/ted-radio-hour/",
		"The World",                    "https://m.soundcloud.com/theworld",
		"This American Life",           "http://m.thisamericanlife.org/",
		"Twitter (web)",				"http://twitter.com",
		"Vimeo",						"http://www.vimeo.com",
		"Wallpaper",					Intent.ACTION_SET_WALLPAPER,
		"Weather",						"https://www.google.com/#q=weather",
		"Yahoo!",						"http://yahoo.com",
        "Video Camera",                 MediaStore.ACTION_VIDEO_CAPTURE,
        "What is this song?",           "com.google.android.googlequicksearchbox" + ".MUSIC_SEARCH",
		"~a", 							"o:search:a",
		"~b", 							"o:search:b",
		"~c", 							"o:search:c",
		"~d", 							"o:search:d",
		"~e", 							"o:search:e",
		"~f", 							"o:search:f",
		"~g", 							"o:search:g",
		"~h", 							"o:search:h",
		"~i", 							"o:search:i",
		"~j", 							"o:search:j",
		"~k", 							"o:search:k",
		"~l", 							"o:search:l",
		"~m",							"o:search:m",
		"~n", 							"o:search:n",
		"~o", 							"o:search:o",
		"~p", 							"o:search:p",
		"~q", 							"o:search:q",
		"~r", 							"o:search:r",
		"~s", 							"o:search:s",
		"~t", 							"o:search:t",
		"~u", 							"o:search:u",
		"~v", 							"o:search:v",
		"~w", 							"o:search:w",
		"~x", 							"o:search:x",
		"~y", 							"o:search:y",
		"~z", 							"o:search:z",
        "Alarm",                        "android.intent.action.SHOW_ALARMS",
        "Set Timer",                    "android.intent.action.SET_TIMER",
        "Brightness",                   "app:com.android.systemui/.settings.BrightnessDialog",
        "My Files",                     "file://",
        "My Music",                     "o:audio",
        "Downloads",                    "o:downloads",
	};
	//@formatter:on

    private static Database instance;
    /**
     * Handle used by every write. onCreate sets it to the database being built, and queryApps,
     * inc, getPatternCursor, getPatternName and openWritable reassign it, so upsertApp,
     * addOrFindApp and the other writers need one of those to have run first.
     */
    private SQLiteDatabase db;

    /**
     * Inputs read by queryApps: pattern is the P key for USER_PATTERNS, and filter narrows names
     * when non-null. Each get method below resets filter to null before querying.
     */
    String pattern, filter;
    QueryType queryType;

    /**
     * ALL_PATTERNS has no case of its own in queryApps and is served by the default branch, which
     * lists the "pat:" records.
     */
    public enum QueryType {
        ALL_APPS, NEWEST_APPS, ALL_PATTERNS, USER_PATTERNS, FREQUENT_APPS
    }

    // n is a 1-based index into the name/url pairs of _APPS
    void addAppFromList(String pn, int n) {
        // Worked example: n = 14 becomes 13, reading _APPS[26] and _APPS[27], the "Calendar" name
        // and its category string.
        --n;
        addOrFindApp(_APPS[2 * n], _APPS[2 * n + 1], pn);
    }

    // getPatternName hands back the same reference when no record exists for pn
    private boolean hasPattern(String pn) {
        // A true result therefore means no "pat:" record for pn was found.
        String ex = getPatternName(pn);
        return ex == pn;
    }

    /**
     * Links a fixed set of seeded entries to key 333231, and Alarm (position 90) and Set Timer
     * (position 91) also to the Tools_ key 41, but only when no pat:333231 record exists. The
     * record is written first, so a later call finds it and adds nothing.
     */
    public void insertVoiceDefaults() {
        String pn = "333231";
        if (hasPattern(pn)) {
            insertPatternResource(pn, R.string.bb2);
            addAppFromList(pn, 14);
            addAppFromList(pn, 18);
            addAppFromList(pn, 25);
            addAppFromList(pn, 33);
            addAppFromList(pn, 35);
            addAppFromList(pn, 51);
            addAppFromList(pn, 52);
            addAppFromList(pn, 62);
            addAppFromList("41", 90);
            addAppFromList(pn, 90);
            addAppFromList("41", 91);
            addAppFromList(pn, 91);
            // These take raw M row ids, not _APPS indexes, and link existing rows without looking
            // anything up. My Files shares its url with Local Files and so is row 20; My Music and
            // Downloads follow as 93 and 94.
            insertPatternEntry(Files_, 20);
            insertPatternEntry(pn, 20);
            insertPatternEntry(Audio_, 93);
            insertPatternEntry(pn, 93);
            insertPatternEntry(Files_, 94);
            insertPatternEntry(pn, 94);
        }
    }

    /**
     * Same scheme for key 13221121: positions 2, 4, 8, 15, 18, 22, 35, 44, 52, 62, 63 and 92 are
     * found or created by name and url, then linked, only while no pat:13221121 record exists.
     */
    public void insertSkipDefaults() {
        String pn = "13221121";
        if (hasPattern(pn)) {
            insertPatternResource(pn, R.string.pp);
            addAppFromList(pn, 2);
            addAppFromList(pn, 4);
            addAppFromList(pn, 8);
            addAppFromList(pn, 15);
            addAppFromList(pn, 18);
            addAppFromList(pn, 22);
            addAppFromList(pn, 35);
            addAppFromList(pn, 44);
            addAppFromList(pn, 52);
            addAppFromList(pn, 62);
            addAppFromList(pn, 63);
            addAppFromList(pn, 92);
        }
    }

    /**
     * Links seeded rows to keys by raw M row id. For positions 1 to 92 that id equals the entry's
     * 1-based position in _APPS, because onCreate inserts _APPS first into an empty AUTOINCREMENT
     * table; reordering or adding entries before position 93 shifts every id used here. Pairs
     * repeated by insertVoiceDefaults or insertSkipDefaults are kept once by the unique pair on P.
     */
    private void insertPatternMappings() {
        //@formatter:off
        insertPatternEntry("13221121", 92);
        // Row 90 is Alarm, 91 is Set Timer and 92 is Brightness.
        insertPatternEntry("41", 92); 			insertPatternEntry("41", 90);  		insertPatternEntry("333231", 90);
        insertPatternEntry("41", 91); 			insertPatternEntry("333231", 91);
        insertPatternEntry(Audio_, 63);    		insertPatternEntry("13221121", 63);
        insertPatternEntry(Web_, 1);

        insertPatternEntry("13221121", 2);
        insertPatternEntry(Apps_, 2);   		insertPatternEntry("312111", 2);
        insertPatternEntry(Web_, 3); 			
        insertPatternEntry("13221121", 4);		insertPatternEntry(Web_, 4); insertPatternEntry("312111", 4);
        insertPatternEntry(Settings_, 5);
        // The literals "12", "13", "14", "23", "32", "33", "42" and "44" are the same keys as
        // News_, Social_, Video_, Web_, Contacts_, Photos_, Files_ and Reads_.
        insertPatternEntry("12", 6);
        insertPatternEntry(Apps_, 7);

        insertPatternEntry("13221121", 8);		insertPatternEntry(Apps_, 8);
														insertPatternEntry(Apps_, 9); 	insertPatternEntry("312111", 9);
        insertPatternEntry(Apps_, 10);
        insertPatternEntry("12", 11);
        insertPatternEntry(Travel_, 12);
        insertPatternEntry(Web_, 13);			
        insertPatternEntry(Tools_, 14); 		insertPatternEntry("333231", 14);
  		insertPatternEntry("13221121", 15); 	insertPatternEntry("33", 15); 	insertPatternEntry("312111", 15);
		insertPatternEntry(Settings_, 16);
		insertPatternEntry("12", 17);
		insertPatternEntry("13221121", 18); 	insertPatternEntry("32", 18); 	insertPatternEntry("333231", 18);
		insertPatternEntry("32", 19);
        insertPatternEntry("42", 20);
        insertPatternEntry("32", 21);

        insertPatternEntry("13221121", 22); 			insertPatternEntry("32", 22);
		insertPatternEntry(Social_, 23);
        insertPatternEntry(Photos_, 24);
        insertPatternEntry(Photos_, 25);		insertPatternEntry("333231", 25);
        insertPatternEntry("42", 26);
        insertPatternEntry(Travel_, 27);
        insertPatternEntry("12", 28);
        insertPatternEntry(Photos_, 29);
        insertPatternEntry(Web_, 30);
        insertPatternEntry(Web_, 31); insertPatternEntry(Apps_, 31);
        insertPatternEntry(Apps_, 32);
        insertPatternEntry(Apps_, 33);			insertPatternEntry("333231", 33);
        insertPatternEntry("32", 34);
        insertPatternEntry("13221121", 35);		insertPatternEntry(Audio_, 35);	 insertPatternEntry("333231", 35);
        insertPatternEntry("44", 36);
        insertPatternEntry("12", 37);
        insertPatternEntry("12", 38);
        insertPatternEntry("14", 39);
        insertPatternEntry("12", 40);
        insertPatternEntry(Travel_, 41); insertPatternEntry(Weather_, 41);
        insertPatternEntry("12", 42);
        insertPatternEntry(Video_, 43);
        insertPatternEntry("13221121", 44);
        insertPatternEntry("32", 44); insertPatternEntry("312111", 44);
        insertPatternEntry(Audio_, 45);
        insertPatternEntry("12", 46);
        insertPatternEntry("42", 47);
        insertPatternEntry(Travel_, 48); insertPatternEntry(Weather_, 48);
        insertPatternEntry("44", 49);
        insertPatternEntry(Settings_, 50);
        insertPatternEntry(Settings_, 51);     insertPatternEntry("333231", 51);
        insertPatternEntry("13221121", 52); insertPatternEntry("32", 52);
        													insertPatternEntry("333231", 52);
        insertPatternEntry(Audio_, 53);

        insertPatternEntry(Audio_, 54);
        insertPatternEntry(Audio_, 55);
        insertPatternEntry(Audio_, 56);

        insertPatternEntry("13", 57);
        insertPatternEntry("14", 58);

        insertPatternEntry(Settings_, 59);
        insertPatternEntry(Travel_, 60); insertPatternEntry(Weather_, 60);
        insertPatternEntry("23", 61);

        insertPatternEntry("13221121", 62); insertPatternEntry(Photos_, 62); insertPatternEntry("333231", 62);

        // Rows 64 to 89 are the "~a" to "~z" entries, one per letter key, in the same order as the
        // constants.
        insertPatternEntry(patternKeyA, 64);
        insertPatternEntry(patternKeyB, 65);
        insertPatternEntry(patternKeyC, 66);
        insertPatternEntry(patternKeyD, 67);
        insertPatternEntry(patternKeyE, 68);
        insertPatternEntry(patternKeyF, 69);
        insertPatternEntry(patternKeyG, 70);
        insertPatternEntry(patternKeyH, 71);
        insertPatternEntry(patternKeyI, 72);
        insertPatternEntry(patternKeyJ, 73);
        insertPatternEntry(patternKeyK, 74);
        insertPatternEntry(patternKeyL, 75);
        insertPatternEntry(patternKeyM, 76);
        insertPatternEntry(patternKeyN, 77);
        insertPatternEntry(patternKeyO, 78);
        insertPatternEntry(patternKeyP, 79);
        insertPatternEntry(patternKeyQ, 80);
        insertPatternEntry(patternKeyR, 81);
        insertPatternEntry(patternKeyS, 82);
        insertPatternEntry(patternKeyT, 83);
        insertPatternEntry(patternKeyU, 84);
        insertPatternEntry(patternKeyV, 85);
        insertPatternEntry(patternKeyW, 86);
        insertPatternEntry(patternKeyX, 87);
        insertPatternEntry(patternKeyY, 88);
        insertPatternEntry(patternKeyZ, 89);
        //@formatter:on
    }

    /**
     * Version 1 of "1.db"; raising the version makes onUpgrade drop and rebuild both tables,
     * discarding user links and use counts.
     */
    Database(Context c) {
        super(c, "1.db", null, 1);
    }

    private static final String _TAB_M = "M";
    private static final String _TAB_P = "P";
    private static final String _URL = "url";
    private static final String _NAME = "nme";
    private static final String _ID = "_id";
    private static final String _ICON = "ic";
    private static final String _FREQ = "frq";
    private static final String _P = "p";

    /**
     * Column order for the rows built by toCursor and getWidgetCursor: p, nme, _id, ic. queryApps
     * selects url, nme, _id, ic, so the positions line up across both kinds of cursor.
     */
    static final String[] columnNames = new String[]{_P, _NAME, _ID, _ICON};

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Must be set before the helpers below run, since they write through this field rather
        // than through the parameter.
        db = database;

        String ct = "";
        //@formatter:off
        ct += "CREATE TABLE " + _TAB_M + " " + "" + "(" + "" + _ID + " " + "" + "INTEGER PRIMARY KEY AUTOINCREMENT,"
        		+ "" + _URL + " " + "TEXT," 
        		+ "" + _NAME + " " + "TEXT," 
        		+ "" + _ICON + " " + "BLOB," 
        		+ "" + _FREQ + " " + "INTEGER DEFAULT 0" 
        		+ "); ";
        // M holds every entry and every "pat:" record; frq starts at 0, and inc is the method here
        // that raises it.
        db.execSQL(ct);

        // P maps a key to an M row id. The unique (p, _id) pair stops the same link from being
        // stored twice when insertPatternEntry repeats it.
        ct = "CREATE TABLE " + _TAB_P + " (" 
        		+ "" + _P + " TEXT KEY,"
        		+ "" + _ID + " INTEGER,"
        		+ " unique ("+_P+","+_ID+") ); ";
        db.execSQL(ct);
        // l is the pair count, 95 for the list as written. Each pair goes through addApp, so
        // besides its row it may also get a category link from the substring lists.
        for (int i = 0, l = _APPS.length >> 1; i < l; ++i) {
            addApp(_APPS[i * 2], _APPS[i * 2 + 1], null);
        }

        // Letter-key records are added after all app rows, so those rows keep ids 1 to 94.
        for (int i = 0, l = _PAT.length >> 1; i < l; ++i) {
            insertPatternRecord(_PAT[i * 2], _PAT[i * 2 + 1]);
        }


        // Category records come next, then the id-based links, which rely on the ids fixed by the
        // loops above.
        insertCategories();
        insertPatternMappings();
        // HomeActivity.instance must already exist here, since insertPatternResource also reads
        // resources through it.
        HomeActivity.instance.loadAppsInBackground(HomeActivity.instance);
    }

    public void onRefresh() {
    }

    /**
     * Each call writes, or renames if present, the "pat:" record for a key; "25" is written as a
     * literal because no constant holds it.
     */
    protected void insertCategories() {
        insertPatternResource("312111", R.string.bb);
        insertPatternResource("333231", R.string.bb2);
        insertPatternResource("13221121", R.string.pp);
        insertPatternResource(Apps_, R.string.p11);
        insertPatternResource(News_, R.string.p12);
        insertPatternResource(Social_, R.string.p13);
        insertPatternResource(Video_, R.string.p14);
        insertPatternResource(Weather_, R.string.p15);
        insertPatternResource(Settings_, R.string.p21);
        insertPatternResource(Notes_, R.string.p22);
        insertPatternResource(Web_, R.string.p23);
        insertPatternResource(Audio_, R.string.p24);
        insertPatternResource("25", R.string.p25);

        insertPatternResource(Travel_, R.string.p31);
        insertPatternResource(Contacts_, R.string.p32);
        insertPatternResource(Photos_, R.string.p33);
        insertPatternResource(Games_, R.string.p34);
        insertPatternResource(Sports_, R.string.p35);

        insertPatternResource(Tools_, R.string.p41);
        insertPatternResource(Files_, R.string.p42);
        insertPatternResource(Misc_, R.string.p43);
        insertPatternResource(Reads_, R.string.p44);

        insertPatternResource(Education_, R.string.p45);
        insertPatternResource(Blog_, R.string.p51);
        insertPatternResource(Shopping_, R.string.p52);
        insertPatternResource(Finance_, R.string.p53);
        insertPatternResource(Lifestyle_, R.string.p54);
        insertPatternResource(Ideas_, R.string.p55);
    }

    /**
     * The label is read from resources at insert time, so records keep the text of the locale
     * active when they were written.
     */
    private void insertPatternResource(String pat, int resId) {
        insertPatternRecord(pat, HomeActivity.instance.getResources().getString(resId));
    }

    /**
     * Saves name, url and an optional PNG icon. With a positive id the row with that _id is
     * updated and the result is the update's row count; otherwise the result is the row id found
     * or inserted, or -1 if the insert fails.
     */
    long upsertApp(long id, String name, String url, Bitmap image) {
        long rs;
        ContentValues cv = new ContentValues();
        
        cv.put(_NAME, name);
        cv.put(_URL, url);
        if (image != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not degrade the stored icon.
            image.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] ba = stream.toByteArray();
            cv.put(_ICON, ba);
        }
        if (id > 0) {
            rs = db.update(_TAB_M, cv, "" + _ID + "=" + id, null);
        } else {
            // With no id, url is the identity: any row with the same url has its name, and icon if
            // given, overwritten, and its id is then fetched by url alone. A null image leaves an
            // existing icon in place.
            int up = db.update(_TAB_M, cv, "" + _URL + "=?", new String[]{url});
            if (up > 0) {
                rs = findAppId(null, url);
            } else {
                rs = db.insert(_TAB_M, null, cv);
            }
        }
        return rs;
    }

    /**
     * Unlike addApp, this matches on name and url together, inserts a row with no icon when none
     * matches, and adds no category link of its own; the only link made is to key, and only when a
     * row id is known.
     */
    long addOrFindApp(String name, String url, String key) {
        long rs = findAppId(name, url);
        if (rs == -1) {
            ContentValues cv = new ContentValues();
            cv.put(_NAME, name);
            cv.put(_URL, url);
            rs = db.insert(_TAB_M, null, cv);
        }
        if (rs != -1)
            insertPatternEntry(key, rs);
        return rs;
    }

    /**
     * Matches url, and also name when name is non-null. When several rows match, the first row the
     * query returns decides; -1 means none matched.
     */
    long findAppId(String name, String url) {
        String ct = "SELECT " + _ID + " FROM " + _TAB_M + " WHERE " + _URL + " = ?";
        String[] args;
        if (name != null) {
            ct += " and " + _NAME + " = ?";
            args = new String[]{url, name};
        } else {
            args = new String[]{url};
        }
        Cursor rs = db.rawQuery(ct, args);
        long r = -1;
        if (rs != null && rs.moveToFirst()) {
            r = rs.getLong(0);
        }
        if (rs != null) rs.close();
        return r;
    }

    /**
     * inc runs after the add, so the entry's frq rises by one and it shows in getFrequentApps,
     * which lists only rows with frq above 0.
     */
    void addAppAndRefresh(String name, String url, Bitmap image) {
        long r = addApp(name, url, image);
        if (r != -1) {
        	HomeActivity.instance.refreshWidgets();
        	inc(r);
        	notifyInserted(name,r);
        }
    }
    
    /**
     * name must be non-null because it is lower-cased. At most one category key is linked, chosen
     * by the first list whose substring appears in url.
     */
    long addApp(String name, String url, Bitmap image) {
        long r = upsertApp(0, name, url, image);
        if (r != -1) {
            String ld = name.toLowerCase();

            if (containsAny(url, Apps)) insertPatternEntry(Apps_, r);
            else if (containsAny(url, News)) insertPatternEntry(News_, r);
            else if (containsAny(url, Social)) insertPatternEntry(Social_, r);
            else if (containsAny(url, Video)) insertPatternEntry(Video_, r);
            else if (containsAny(url, Weather)) insertPatternEntry(Weather_, r);

            else if (containsAny(url, Notes)) insertPatternEntry(Notes_, r);
            else if (containsAny(url, Web)) insertPatternEntry(Web_, r);
            else if (containsAny(url, Audio)) insertPatternEntry(Audio_, r);

            else if (containsAny(url, Travel)) insertPatternEntry(Travel_, r);
            else if (containsAny(url, Contacts)) insertPatternEntry(Contacts_, r);
            else if (containsAny(url, Photos)) insertPatternEntry(Photos_, r);
            else if (containsAny(url, Games)) insertPatternEntry(Games_, r);
            else if (containsAny(url, Sports)) insertPatternEntry(Sports_, r);

            else if (containsAny(url, Tools)) insertPatternEntry(Tools_, r);
            else if (containsAny(url, Files)) insertPatternEntry(Files_, r);
            else if (containsAny(url, Reads)) insertPatternEntry(Reads_, r);
            else if (containsAny(url, Shopping)) insertPatternEntry(Shopping_, r);
            
            notifyInserted(ld,r);
        }
        return r;
    }

    private void notifyInserted(String ln, long id) {
    }

    /**
     * Plain case-sensitive substring test; an empty pattern array gives false.
     */
    private boolean containsAny(String url, String[] pa) {
        for (int r = 0; r < pa.length; ++r)
            if (url.contains(pa[r]))
                return true;
        return false;
    }

    /**
     * Example: key "13" gives url "pat:13". An existing record with that url is renamed; otherwise
     * a new M row is inserted.
     */
    void insertPatternRecord(String key, String name) {
        ContentValues cv = new ContentValues();
        String url = "pat:" + key;
        cv.put(_URL, url);
        cv.put(_NAME, name);
        int up = db.update(_TAB_M, cv, "" + _URL + "=?", new String[]{url});
        if (up < 1) {
            long row = db.insert(_TAB_M, null, cv);
            notifyInserted(name,row);
        }
    }

    /**
     * Neither key nor row is checked against M; a link to a missing row is left in P but dropped
     * by the inner join in USER_PATTERNS. A repeated pair breaks the unique constraint and is not
     * stored, and any exception is swallowed.
     */
    void insertPatternEntry(String key, long row) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(_P, key);
            cv.put(_ID, row);
            db.insert(_TAB_P, null, cv);
        } catch (Throwable ignored) {}
    }

    /**
     * Links key to every M row, "pat:" records included, whose lower-cased name begins with match.
     */
    void insertMatchingByName(String key, String match) {
        String ct = "SELECT " + _URL + "," + _NAME + ", " + _ID + ", " + _ICON + " FROM " + _TAB_M;
        ct += " where lower(" + _NAME + ") like ?";
        // match followed by % gives a prefix test; any % or _ inside match also act as LIKE
        // wildcards.
        Cursor rs = db.rawQuery(ct, new String[]{match + "%"});
        if (rs != null && rs.moveToFirst()) {
            while (!rs.isAfterLast()) {
                long r = rs.getLong(2);
                insertPatternEntry(key, r);
                rs.moveToNext();
            }
        }
        if (rs != null) rs.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped before onCreate rebuilds and reseeds them.
        db.execSQL("DROP TABLE IF EXISTS " + _TAB_M);
        db.execSQL("DROP TABLE IF EXISTS " + _TAB_P);
        onCreate(db);
    }

    public Cursor getUserPatterns(String pat) {
        pattern = pat;
        queryType = QueryType.USER_PATTERNS;
        filter = null;
        return queryApps();
    }

    public Cursor getAllApps() {
        queryType = QueryType.ALL_APPS;
        filter = null;
        return queryApps();
    }

    MatrixCursor matrixCursor;

    /**
     * Each row must hold four values in columnNames order. The new cursor replaces the one kept in
     * matrixCursor.
     */
    public Cursor toCursor(Object[][] pairs) {
        matrixCursor = new MatrixCursor(columnNames);
        for (int i = 0, limit = pairs.length; i < limit; ++i)
            matrixCursor.addRow(pairs[i]);
        return matrixCursor;
    }

    List<AppWidgetProviderInfo> widgetInfos;

    /**
     * Lists the installed widget providers as cursor rows, kept alongside widgetInfos so a row can
     * be traced back to its provider.
     */
    Cursor getWidgetCursor(Context c) {
    	matrixCursor = new MatrixCursor(columnNames);
    	
    	AppWidgetManager widgetManager = AppWidgetManager.getInstance(c);
    	widgetInfos = widgetManager.getInstalledProviders();
    	Object[] rowValues = new Object[columnNames.length];
    	int count=widgetInfos.size();
    	
    	for(int i = 0; i < count; ++i) {
    		AppWidgetProviderInfo info = widgetInfos.get(i);
    		// p holds "wid:" plus the flattened provider name; _id -1 marks a row with no M
    		// record, and ic carries i, the position in widgetInfos, instead of icon bytes.
    		rowValues[0] = "wid:" + info.provider.flattenToString();
    		rowValues[2] = -1L;
    		rowValues[3] = i;
    		if(HomeActivity.api(21)) {
    			rowValues[1] = info.loadLabel(c.getPackageManager());
    		} else {
    			// When the api(21) check fails, the older label field is used instead of
    			// loadLabel.
    			rowValues[1] = info.label;
    		}
    		matrixCursor.addRow(rowValues);
    	}
    	return matrixCursor;
    }
    
    /**
     * Builds one SELECT for the current queryType, binding pattern and filter as parameters, and
     * returns the open cursor, which the caller must close.
     */
    public Cursor queryApps() {
        db = this.getReadableDatabase();
        String ct;
        List<String> args = new ArrayList<String>();
        switch (queryType) {
            case ALL_APPS:
                ct = "SELECT " + _URL + "," + _NAME + ", " + _ID + ", " + _ICON + " FROM " + _TAB_M;

                if (filter != null) {
                    ct += " where " + _NAME + " COLLATE NOCASE like ?";

                    // One character matches a name start or a second word after a one-character
                    // first word, so "c" finds "~ Camera". Two to four characters match a name
                    // start or any word start, so "cam" finds "Video Camera". Five or more match
                    // anywhere in the name.
                    if (filter.length() < 2) {
                    	args.add(filter + "%");
                    	ct += " or " + _NAME + " COLLATE NOCASE like ?";
                		args.add("_ " + filter + "%");
                    } else if(filter.length() < 5) {
                    	args.add(filter + "%");
                    	ct += " or " + _NAME + " COLLATE NOCASE like ?";
                		args.add("% " + filter + "%");
                	} else {
                    	args.add("%" + filter + "%");
                    }
                }
                ct += " ORDER BY " + _NAME + " COLLATE NOCASE ASC";
                break;

            case NEWEST_APPS:
                ct = "SELECT " + _URL + "," + _NAME + ", " + _ID + ", " + _ICON + " FROM " + _TAB_M;
                if (filter != null) {
                    ct += " where " + _NAME + " COLLATE NOCASE like ?";
                    args.add("%" + filter + "%");
                }
                // Newest first, since AUTOINCREMENT ids only grow.
                ct += " ORDER BY " + _ID + " COLLATE NOCASE DESC";
                break;

            case FREQUENT_APPS:
                // frq is selected as a fifth column after the usual four.
                ct = "SELECT " + _URL + "," + _NAME + ", " + _ID + ", " + _ICON + "," + _FREQ + " FROM " + _TAB_M + " where " + _FREQ + ">0";
                if (filter != null) {
                    ct += " and " + _NAME + " COLLATE NOCASE like ?";
                    args.add("%" + filter + "%");
                }
                ct += " ORDER BY " + _FREQ + " DESC";
                break;


            case USER_PATTERNS:
                // P._id is returned as _id, so a row from this list carries the id that
                // removePatternLink needs with the same pattern.
                ct = "SELECT " + _URL + "," + _NAME + ",P." + _ID + " as " + _ID + "," + _ICON + " FROM P" + " INNER JOIN M ON P." + _ID + "=M._id" + " WHERE " + _P + "=?";
                args.add(pattern);
                if (filter != null) {
                    ct += " and " + _NAME + " COLLATE NOCASE like ?";
                    args.add("%" + filter + "%");
                }
                ct += " ORDER BY " + _NAME + " COLLATE NOCASE ASC";
                break;

            default:
                // Lists the "pat:" records, both category and letter keys.
                ct = "SELECT " + _URL + "," + _NAME + ", " + _ID + ", " + _ICON + " FROM " + _TAB_M + " where " + _URL + " like 'pat:%'";

                if (filter != null) {
                	ct += " and " + _NAME + " COLLATE NOCASE like ?";
                	// A one-character filter matches only name starts; longer filters match
                	// anywhere in the name.
                	args.add(filter.length() < 2 ? filter + "%" : "%" + filter + "%");
                }
                ct += " ORDER BY " + _NAME + " COLLATE NOCASE ASC";
                break;
        }

        return db.rawQuery(ct, args.toArray(new String[args.size()]));
    }

    /**
     * Negative ids are skipped, such as the -1 from a failed insert or the -1 carried by widget
     * rows.
     */
    public void inc(long id) {
        if (id >= 0) {
            db = this.getReadableDatabase();
            db.execSQL("UPDATE " + _TAB_M + " SET " + _FREQ + " = " + _FREQ + "+1" + " where " + _ID + "='" + id + "'");
        }
    }

    public Cursor getFrequentApps() {
        queryType = QueryType.FREQUENT_APPS;
        filter = null;
        return queryApps();
    }

    public Cursor getNewestApps() {
        queryType = QueryType.NEWEST_APPS;
        filter = null;
        return queryApps();
    }

    public Cursor getPatternCursor() {
        db = this.getReadableDatabase();
        // Each _ matches exactly one character, so "pat:13" is returned while "pat:312111" is not:
        // only two-character keys.
        String ct = "SELECT * FROM " + _TAB_M + " WHERE " + _URL + " like 'pat:__'";
        return db.rawQuery(ct, null);

    }

    public Cursor getAllPatterns() {
        queryType = QueryType.ALL_PATTERNS;
        filter = null;
        return queryApps();
    }

    /**
     * Column 2 of SELECT * is nme, given the CREATE order _id, url, nme, ic, frq. With no match
     * the argument itself is returned unchanged, which hasPattern depends on.
     */
    public String getPatternName(String key) {
        db = this.getReadableDatabase();
        String ct = "SELECT * FROM " + _TAB_M + " WHERE " + _URL + " = ?";
        Cursor rs = db.rawQuery(ct, new String[]{"pat:" + key});
        if (rs != null && rs.moveToFirst()) {
            key = rs.getString(2);
        }
        if (rs != null) rs.close();
        return key;
    }

    /**
     * Removes a single key-to-row link and leaves the M row and its other links in place.
     */
    public void removePatternLink(long id, String pat) {
        openWritable();
        String where = "" + _ID + "='" + id + "' and " + _P + "=?";
        db.delete(_TAB_P, where, new String[]{pat});
    }

    /**
     * Deletes the M row and every P link to it.
     */
    public void removeApp(String name, long id) {
        openWritable();
        db.delete(_TAB_M, _ID + "='" + id + "' ", null);
        db.delete(_TAB_P, _ID + "='" + id + "' ", null);

        // For a key record such as "pat:13", substring(4) yields "13" and every link filed under
        // that key is removed as well.
        if (name != null && name.startsWith("pat:")) {
            String where = _P + "=?";
            db.delete(_TAB_P, where, new String[]{name.substring(4)});
        }
    }

    /**
     * Installed packages are stored with url "app:" plus the package name, so the row is found by
     * url alone and removed with its links.
     */
    public void removeAppByPackage(String pn) {
        long id = findAppId(null,"app:" + pn);
        if (id != -1)
            removeApp(null, id);
    }

    public void openWritable() {
        db = getWritableDatabase();
    }

    /**
     * The Context from the first call creates the instance, and later calls return that same
     * instance.
     */
    public static Database getInstance(Context c) {
        if (instance == null)
            instance = new Database(c);
        return instance;
    }
}
