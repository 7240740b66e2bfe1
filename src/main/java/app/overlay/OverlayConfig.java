/*
 * Holds one shared set of overlay settings: screen geometry, paints, a colour table and action
 * URLs per slot, all saved in the default SharedPreferences. getInstance builds it in order: init
 * loads the preferences and sets up the paints, updateMetrics works out orientation and sizes, and
 * the corner mask bitmap is drawn last. Each time orientation changes, updateMetrics computes
 * defaults, lays out the grid, reads the saved values over those defaults and lays the grid out
 * again. Most keys get the orientation character added, so portrait and landscape keep separate
 * values. exportSettings and importSettings turn matching preference entries into text and back.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Map;

public class OverlayConfig{

    /**
     * These match the separators written literally by exportSettings and split on by
     * importSettings.
     */
    public static final String D1="::";   public static final String D2="''";   public static final String D3="__";
    private static final String d1="__";   private static final String d2="::";
    static final String RS="rs";   static final String GS="gs";   static final String SRC="src";
    static final String WG1="wg1";   static final String WG2="wg2";
    private static final String N="n";   private static final String CX="cx";   private static final String WPX="wpx";   private static final String SLY="sly";
    private static final String WPY="wpy";   private static final String AX="ax";   private static final String AY="ay";   private static final String BIX="biX";
    private static final String BIY="biY";   private static final String BIH="biH";   private static final String BIW="biW";   private static final String CY="cy";
    private static final String DIH="dih";   private static final String DTH="dth";   private static final String DL="dl";   private static final String DR="dr";
    private static final String TH="th"; private static final String PFS="pfs"; private static final String PCS="pcs"; private static final String DFS="dfs"; private static final String SLS = "sls";
    private static final String CCR ="ccr";
    private static final String CO ="co";
    private static final String TS="ts";
    private static final String SZ="sz";
    private static final String SC="sc";
    private static final String RL="rl";

    /**
     * Stays '\0' until updateMetrics sets 'l' or 'p'; the value is added to most preference keys,
     * so it must be set before any load or save.
     */
    static char orientation='\0';
    static OverlayConfig instance;
    static DisplayMetrics displayMetrics;
    static boolean rememberSetting;
    public int dockIconH,dockTextH,dockLeft;   public int dockRight;
    /**
     * Indices 0 to 8 are the palette read through colorAt and setColor; the 16 ColorSlot entries
     * follow from index 9, for 25 entries in all.
     */
    static int[] colors=
            {
                    -16803363, -16790477, -23479297, -22354688, -20141313, -16807868, -32517669, -16825854,
                    -27934209, 1140850688, -1, -298634445, -1, -285212673,
                    -296397483, 16777215, -1, 65535, 587202559,
                    570425344, 855638016, -1711276033, 0, -1426063361,
                    -1711276033
            };
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint paintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint ps = new Paint(Paint.ANTI_ALIAS_FLAG);
    float weightX=0.5f, weightY=0.5f; protected boolean rightSide =true;   int padding;   int minSide,maxSide;
    /**
     * Entry i is saved under "sc" plus i; null means the slot has no action.
     */
    String []slotUrls={"o:contextmenu",null, null, "o:arrange",    "o:drawer", "o:contextmenu" , "o:bright-" ,null,null,
            "o:page-",null,null, "o:page+", null,null, "o:bright+", null,null,
            null,"o:layout","o:contextmenu",  "o:daydream", "o:vol-" , "o:vol+", "o:sleep",  "android.intent.action.SHOW_ALARMS",  "o:contextmenu",
            null,null,null, null,  "android.intent.category.APP_CALENDAR", "o:edit",null,"o:select",  "o:delete" ,"app:com.google.android.googlequicksearchbox"
            ,"o:contextmenu"
    };
    /**
     * originX and originY sit half a gap inside gridLeft and gridTop, which makes them the centre
     * of the first cell.
     */
    float originX, originY, cx, cy, gridLeft, gridTop;
    float radius=10.0f;
    /**
     * count divides size into gap in recalcLayout, so it must not be zero.
     */
    int defaultFontSize=400; int count =3, threshold=500;
    int pressFontSize=500;
    float slideY;
    int slideSpan;
    ColorMatrixColorFilter colorFilter;
    /**
     * The index wraps modulo COLOR_COUNT, so only the palette can change here; slot 10, for
     * example, writes colors[1].
     */
    public void setColor(int colorSlot, int argb) {
        colors[colorSlot % COLOR_COUNT]=argb;
    }

    /**
     * Keeps biY between statusBarHeight and the screen height less biH and half the status bar.
     * The lower bound is applied second, so it wins when that range is empty. textSize is then
     * held between maxSide/32 and maxSide/4; a maxSide of 1920 gives 60 to 480.
     */
    public void clampBounds() {

        int by= displayMetrics.heightPixels - biH - statusBarHeight /2;
        if(biY>by)
            biY=by;
        if(biY< statusBarHeight)
            biY= statusBarHeight;

        int s= OverlayConfig.instance.maxSide /4;
        if(OverlayConfig.instance.textSize >s)
            OverlayConfig.instance.textSize =s;
        else if(OverlayConfig.instance.textSize <s/8)
            OverlayConfig.instance.textSize =s/8;
    }

    /**
     * instance is assigned before init and updateMetrics because computeDefaults and loadAll read
     * sizes through instance. updateMetrics must run before rebuildBitmap, which needs sizeDp.
     */
    static OverlayConfig getInstance(Context context){
        if(instance==null){
            instance=new OverlayConfig();
            instance.init(context);
            instance.updateMetrics(context);
            instance.cornerMask.rebuildBitmap();
        }
        return instance;
    }

    /**
     * Draws a black mask over each screen corner, leaving a quarter-circle cut-out at each one.
     */
    class CornerMask{
        private Bitmap bitmap;
        private Matrix matrix;
        private int size;
        int radius=50;

        private void rebuildBitmap() {
            // Frees the old bitmap before drawing a new one. When radius is under 5 nothing new is
            // drawn, and drawCorners skips drawing for the same test.
            if ( bitmap!=null )
                bitmap.recycle();
            if(radius<5)
                return;
            // Example: a sizeDp of 680 and a radius of 50 give a bitmap 68 pixels on a side.
            size = OverlayConfig.instance.sizeDp *radius/500;
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c=new Canvas(bitmap);
            Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setAlpha(0x63);
            // The canvas is filled opaque black, and then the clear colour drawn in SRC_OUT mode
            // clears the disc centred on the bottom-right corner. Only the top-left corner piece
            // outside the arc stays black.
            c.drawColor(0xff000000);
            p.setColor(0);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            c.drawCircle(size, size, size, p);
            matrix=new Matrix();
        }

        void drawCorners(Canvas c){
            if(radius<5)
                return;
            // The bitmap turns about its own centre, so each rotation keeps it in the same square
            // while turning the black piece toward the matching screen corner.
            int ca=size/2;
            Display display = HomeActivity.instance.getWindowManager().getDefaultDisplay();
            Point r=new Point();
            // The real size includes any system bar area, so the masks reach the physical corners
            // on API 17 and up.
            if(HomeActivity.api(17))
                display.getRealSize( r);
            else
                display.getSize(r);
            matrix.setRotate(0, ca, ca);
            c.drawBitmap(bitmap, matrix, null);
            // The canvas moves clockwise through the corners. The four moves add up to zero, so
            // the caller gets the canvas back at its starting position.
            c.translate(r.x - size +1, 0);
            matrix.setRotate(90, ca, ca);
            c.drawBitmap(bitmap, matrix, null);
            c.translate(0, r.y - size +1);
            matrix.setRotate(180, ca, ca);
            c.drawBitmap(bitmap, matrix, null);
            c.translate(- r.x  + size - 1, 0);
            matrix.setRotate(270, ca, ca);
            c.drawBitmap(bitmap, matrix, null);
            c.translate(0, - r.y  + size - 1);
        }

        /**
         * Rebuilds the bitmap at once, so sizeDp must already be set.
         */
        public void setRadius(int radius){
            this.radius=radius;
            rebuildBitmap();
        }
    } CornerMask cornerMask=new CornerMask();
    int ccr=850;
    int pressCircleSize=300;

    /**
     * Ordinals fix the index in colors and the saved "co" key, so reordering makes each slot read
     * another stored colour.
     */
    enum ColorSlot{MB,MT,TB,TT,LB,LT,GH,GI,SK,GV,SU,SD,PT,PU,CK,CR}

    /**
     * size is held between sizeDp/5 and the shorter screen side less a seventh of it. A portrait
     * width of 1080 gives an upper limit of 926.
     */
    protected void recalcLayout(){
        int max= orientation =='l'?displayMetrics.heightPixels: displayMetrics.widthPixels;
        max=max-max/7;
        if(size >max)
            size =max;
        if(size < sizeDp /5)
            size = sizeDp /5;
        // Example: size 900 with count 3 gives gap 300, padding 150, text size 50 and radius 23,
        // because gap/13 is integer division.
        gap = size / count;
        // In landscape the grid sits against the right edge, sizeDp/3 in from it, and is centred
        // vertically. In portrait it is centred horizontally and sits above the bottom edge. The
        // saved offsets are added after that placement.
        if(orientation =='l'){
            originX = (displayMetrics.widthPixels - size  +gap/2) -sizeDp /3 ;
            originY = (displayMetrics.heightPixels - size +gap)/2;
            originX+= offsetX;
            originY+=offsetY;
        } else {
            originX= (displayMetrics.widthPixels - size +gap)/2;
            originY= (displayMetrics.heightPixels - size +gap/2) -sizeDp /3;
            originX+= offsetX;
            originY+=offsetY;
        }
        gridLeft= originX - gap /2;
        gridTop= originY- gap /2;
        radius=gap/13;
        padding=gap/2;
        paint.setStrokeWidth(padding);
        paint.setTextSize(padding /3);
    }

    /**
     * Example: 480 dpi gives a sizeDp of 680, which is capped at the shorter side, a ringDiameter
     * of 13 and a wideMargin of 91.
     */
    public boolean updateMetrics(Context context){
        Resources r=context.getResources();
        displayMetrics = r.getDisplayMetrics();
        char prev= orientation;
        if(displayMetrics.widthPixels>displayMetrics.heightPixels){
            orientation='l';
            maxSide= displayMetrics.widthPixels;
            minSide= displayMetrics.heightPixels;
        } else {
            orientation='p';
            maxSide= displayMetrics.heightPixels;
            minSide= displayMetrics.widthPixels;
        }
        // orientation starts as '\0', so the first call always does the full setup; later calls
        // redo it only when orientation flips, and return true when they did.
        if(prev != orientation) {
            sizeDp = displayMetrics.densityDpi * 340 / 240;
            if (sizeDp > minSide)
                sizeDp = minSide;
            ringDiameter = Math.max(sizeDp / 50, 10);
            wideMargin= ringDiameter *7;
            statusBarHeight =getSystemDimen("status_bar_height",r);
            navBarHeight =getSystemDimen("navigation_bar_height",r);
            // The first layout pass gives computeDefaults the gridLeft, gridTop and originX it
            // reads. The second pass applies the size, count and offsets that loadAll has loaded.
            recalcLayout();
            computeDefaults();
            loadAll();
            recalcLayout();
            createGradient();
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when the platform has no dimension with that name, because getIdentifier then
     * returns 0.
     */
    private int getSystemDimen(String name,Resources r){
        int res=r.getIdentifier(name, "dimen", "android");
        if (res > 0) res = r.getDimensionPixelSize(res);
        return res;
    }

    private void createGradient() {
        int []gc={0x33000000,0,0,0,0,0x55000000};
        new LinearGradient(0,0,0,
                displayMetrics.heightPixels,gc, null, Shader.TileMode.CLAMP);
    }

    /**
     * Saved under "ax" and "ay" plus the orientation, and added to the grid origin in
     * recalcLayout.
     */
    private float offsetX, offsetY;

    boolean getBoolean(String k, boolean def){ return prefs.getBoolean(k, def); }

    int getInt(String k, int def){ return prefs.getInt(k, def); }

    String getString(String k, String def){ return prefs.getString(k, def); }

    /**
     * Reads the value stored for the current orientation only.
     */
    String getSideString(String k, String def){return prefs.getString(k+orientation, def); }

    int biH;
    int biX,biY, biW;
    int statusBarHeight, gap,navBarHeight,ringDiameter,wideMargin,textSize,sizeDp,size;

    /**
     * These values are the defaults that loadAll keeps when no saved value exists.
     */
    protected void computeDefaults(){
        textSize = sizeDp /4;
        biX = sizeDp /10;
        biH = sizeDp /10;
        biY = displayMetrics.heightPixels - biH - statusBarHeight;
        if(orientation =='l'){
            cy = (displayMetrics.heightPixels /2) + textSize/3;
            cx = gridLeft / 3;
            // In landscape, cx moves to the middle of the space right of the grid when that space
            // is wider than the space on its left.
            if(originX *2<displayMetrics.widthPixels- instance.size)
                cx = originX + instance.size+(displayMetrics.widthPixels -originX- instance.size)/2;
        } else {
            cx =displayMetrics.widthPixels/2;
            cy = gridTop/3;
        }
        slideY= cy;
        slideSpan=instance.sizeDp /5;
        dockLeft= sizeDp /7;
        dockRight = displayMetrics.widthPixels - dockLeft;
        // Example: width 1080 and sizeDp 680 give dockLeft 97 and dockRight 983; the span 886 is under 970, so
        // the range becomes 0 to 1080.
        if(dockRight - dockLeft <dockLeft*10){
            dockLeft = 0;
            dockRight = displayMetrics.widthPixels -this.dockLeft;
        }
        dockIconH = sizeDp *9/30;
        dockTextH = dockIconH;
    }

    private SharedPreferences prefs;

    /**
     * prefs must be set here before updateMetrics calls loadAll.
     */
    private void init(Context context) {
        prefs=PreferenceManager.getDefaultSharedPreferences(context);
        paintBack.setStrokeCap(Paint.Cap.ROUND);
        paintBack.setColor(0xAA000000);
        paint.setColor(colorOf(ColorSlot.MT));
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        if(Build.VERSION.SDK_INT>=22)
            paint.setLetterSpacing(0.05f);
        paint.setTextAlign(Paint.Align.CENTER);
        paintText.setTextAlign(Paint.Align.CENTER);
        Typeface tf= Typeface.createFromAsset(context.getAssets(), "1.ttf");
        paintText.setTypeface(tf);
    }

    /**
     * Returns true only when every character of what matches s from pos on and what fits inside s.
     * An empty what returns false. Example: "abc" with "bc" at 1 is true; at 2 the loop stops
     * after one character, so the result is false.
     */
    static boolean matchesAt(String s, String what, int pos){
        int l=s.length(), l2=what.length();
        int i=0;
        boolean t=false;
        for(; i<l2 && pos+i<l; i++) {
            t=s.charAt(pos + i) == what.charAt(i);
            if( !t)
                break;
        }
        return t&& i==l2;
    }

    /**
     * Steps down and wraps below 2: 3, 2, 5, 4, 3. The layout is redone because gap depends on
     * count.
     */
    public int cycleCount() {
        count--;
        if(count <2)
            count =5;
        recalcLayout();
        return count;
    }

    /**
     * Ids are negative: -1 maps to slot 0 and -2 to slot 1, so id must lie between -1 and
     * -slotUrls.length.
     */
    void saveSlotUrl(int id, String url){
        id = -id - 1;
        // The key matches the one saveAll writes and loadAll reads for the same index; apply
        // writes it in the background.
        String key = SC + id;
        slotUrls[id] = url;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, url);
        ed.apply();
    }

    void saveAll(){
        SharedPreferences.Editor ed = prefs.edit();

        // Keys ending in orientation keep separate portrait and landscape values; threshold, corner
        // radius, rememberSetting, colours and slot URLs are shared.
        ed.putInt(SZ +orientation, size);
        ed.putInt(TS +orientation, textSize);
        ed.putInt(N+orientation, count);
        ed.putFloat(WPX+orientation, weightX);
        ed.putFloat(WPY+orientation, weightY);
        ed.putBoolean(RL+orientation, rightSide);
        ed.putFloat(AX+orientation, offsetX);
        ed.putFloat(AY+orientation, offsetY);
        ed.putFloat(CX+orientation, cx);
        ed.putFloat(CY+orientation, this.cy);
        ed.putFloat(SLY+orientation,slideY);
        ed.putInt(SLS+orientation,slideSpan);
        ed.putInt(BIX+orientation,biX);

        ed.putInt(BIY+orientation,biY);
        ed.putInt(BIH+orientation,biH);
        ed.putInt(BIW+orientation,biW);

        ed.putInt(DIH+orientation,dockIconH);
        ed.putInt(DTH+orientation,dockTextH);
        ed.putInt(DL+orientation,dockLeft);
        ed.putInt(DR+orientation,dockRight);

        ed.putInt(TH,threshold);

        ed.putInt(PFS+orientation,pressFontSize);
        ed.putInt(PCS+orientation,pressCircleSize);
        ed.putInt(DFS+orientation,defaultFontSize);
        ed.putInt(CCR+orientation,ccr);

        ed.putInt(SRC,cornerMask.radius);

        ed.putBoolean(RS,rememberSetting);
        for(int i=0; i< colors.length; i++){
            ed.putInt(CO +i, colors[i]);
        }

        for(int i=0; i< slotUrls.length; i++){
            ed.putString(SC+i, slotUrls[i]);
        }

        // Widgets are saved per page and orientation: page 0 uses "wg1" plus the orientation, and
        // other pages put the page number between the two.
        if( HomeActivity.instance.layoutTool!=null) {
            String k = HomeActivity.instance.page == 0 ? WG1 + orientation : WG1 + HomeActivity.instance.page + orientation;
            ed.putString(k, HomeActivity.instance.rootLayout.joinWidgets());
        }
        // Items go under a single key with no orientation, so both orientations share them.
        ed.putString(GS,HomeActivity.instance.rootLayout.joinItems());
        ed.apply();
    }

    void loadAll(){
        // Each default is the value computeDefaults just set, so a missing key keeps the computed
        // layout.
        size=getInt(SZ +orientation, sizeDp);
        textSize= getInt(TS+orientation, textSize);
        count=getInt(N+orientation, count);
        weightX=prefs.getFloat(WPX+orientation,0.5f);
        weightY=prefs.getFloat(WPY+orientation,0.5f);
        // The edge strip sits at the right edge by default in portrait only.
        rightSide =prefs.getBoolean(RL+orientation, orientation =='p');
        offsetX=prefs.getFloat(AX+orientation, 0);
        offsetY=prefs.getFloat(AY+orientation, 0);
        cx=prefs.getFloat(CX+orientation,cx);
        cy=prefs.getFloat(CY+orientation,cy);
        slideY=prefs.getFloat(SLY+orientation, slideY);
        slideSpan=getInt(SLS+orientation,slideSpan);
        biX=getInt(BIX+orientation,biX);
        biY=getInt(BIY+orientation,biY);
        biH=getInt(BIH+orientation,biH);
        biW=getInt(BIW+orientation,0);
        if(biW!=0) { }
        // The width comes from biX, which gives equal side margins: a width of 1080 with biX 68
        // gives 944.
        biW=displayMetrics.widthPixels-instance.biX*2;

        dockIconH=getInt(DIH+orientation,dockIconH);
        dockTextH=getInt(DTH+orientation,dockTextH);
        dockLeft=getInt(DL+orientation,dockLeft);
        dockRight=getInt(DR+orientation,dockRight);
        threshold=getInt(TH,threshold);
        // The shared keys are read first and the orientation keys second, so a value saved per
        // orientation replaces the shared one, which only serves as a fallback.
        pressFontSize=getInt(PFS,pressFontSize);
        pressCircleSize=getInt(PCS,pressCircleSize);
        pressFontSize=getInt(PFS+orientation,pressFontSize);
        pressCircleSize=getInt(PCS+orientation,pressCircleSize);
        defaultFontSize=getInt(DFS+orientation,defaultFontSize);
        ccr=getInt(CCR+orientation,ccr);
        // This sets only the field; rebuildBitmap must run afterwards for a changed radius to
        // show.
        cornerMask.radius=getInt(SRC,30);
        rememberSetting=getBoolean(RS,false);
        HomeActivity.instance.rootLayout.restoreItems(getString(GS,null));
        for(int i=0; i< colors.length; i++){
            colors[i]=getInt(CO +i, colors[i]);
        }
        for(int i=0; i< slotUrls.length; i++){
            slotUrls[i]=getString(SC+i, slotUrls[i]);
        }
        // Moves cy down by the status bar height when the text would otherwise end above the
        // bottom of the status bar.
        if(cy+textSize< statusBarHeight)
            cy+= statusBarHeight;
        // This is null when the GH colour's alpha is below ALPHA_MIN.
        colorFilter=makeColorFilter(colorOf(ColorSlot.GH));
        // Runs last so that loaded values that are out of range get clamped.
        clampBounds();
    }

    /**
     * Writes a block between begin and end markers with one line per entry: "__", the key, "::",
     * the value, "::" and a type letter. Only keys that contain "co" are written; their values are
     * read as Integer and written as hex with type X, so -1 becomes "ffffffff". Spaces, newlines,
     * "__" and "::" in values are escaped so that importSettings can split on them.
     */
    static String exportSettings(Context ct){
        SharedPreferences pr= PreferenceManager.getDefaultSharedPreferences(ct);
        Map<String,?> m=pr.getAll();
        String res="AL_Settings_Begin";
        for(Map.Entry<String,?> e: m.entrySet()){
            String k = e.getKey();
            if(!k.contains(OverlayConfig.CO)) continue;
            Object val=e.getValue();
            if(val==null)
                continue;
            String s0=e.getValue().getClass().getSimpleName();
            char c=s0.charAt(0);
            String s;
            if(k.contains(OverlayConfig.CO)){
                c = 'X';
                s = Integer.toHexString((Integer) val);
            } else {
                s = val.toString();
            }
            res+="\n__"+k+"::"+s.replace(" ", "%20")
                    .replace("\n", "%0A").replace("__","%5F%5F").replace("::","%3A%3A")+
                    "::"+c;
        }
        res+="\nAL_Settings_End\n";
        return res;
    }

    static String importSettings(Context ct, String data){
        SharedPreferences pr= PreferenceManager.getDefaultSharedPreferences(ct);
        SharedPreferences.Editor e= pr.edit();
        // Valid data splits into exactly three parts: the text before the begin marker, the
        // entries, and the end part.
        String[] res=data.split("AL_Settings_");
        if(res.length==3){
            // Part 0 of this split is the "Begin" line, which is why the loop starts at 1.
            res=res[1].split("__");
            for(int i=1; i<res.length; i++){
                String[] pair=res[i].split("::");
                // A key, a value and a type letter are required. The letter can have a newline
                // after it, and only its first character is read.
                if(pair.length!=3){
                    return "error: "+res[i];
                }
                char type=pair[2].charAt(0);
                try {
                    switch(type){
                        // Literal spaces and newlines are removed before the escapes are decoded,
                        // so only encoded %20 and %0A come back.
                        case 'S': e.putString(pair[0],pair[1]
                                .replace(" ","").replace("\n", "").replace("%0A", "\n")
                                .replace("%20", " ").replace("%5F%5F", "__").replace("%3A%3A","::") );
                            break;
                        case 'L': e.putLong(pair[0], Long.parseLong(pair[1])); break;
                        case 'I': e.putInt(pair[0], Integer.parseInt(pair[1]));
                            break;
                        // Hex is parsed as a long and then cast, so "ffffffff" becomes -1, where
                        // Integer.parseInt would throw.
                        case 'X': e.putInt(pair[0],(int)Long.parseLong(pair[1],16));
                            break;
                        case 'F': e.putFloat(pair[0], Float.parseFloat(pair[1])); break;
                        case 'B': e.putBoolean(pair[0], pair[1].charAt(0)=='t'); break;
                        // Every return inside the loop exits before commit, so one bad entry
                        // leaves all preferences unchanged.
                        default: return "unknown type: "+res[i];
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                    return "error: "+res[i];
                }
            }
            // commit writes synchronously, so the values are stored by the time "Saved" is
            // returned.
            e.commit();
            return "Saved";
        }
        return "Invalid data / error";
    }
    static final int COLOR_COUNT = 9;
    /**
     * Wraps indices from -9 up into the palette, so -1 reads index 8. A zero entry falls back to
     * the one before it, repeating down to index 0, which is returned even when it is zero.
     */
    public static int colorAt(int i) {
        i = (i + COLOR_COUNT) % COLOR_COUNT;
        int c = colors[i];
        if(c==0 && i!=0)
            c=colorAt(i-1);
        return c;
    }

    /**
     * Slots occupy colors[9..24], so the 16 enum entries plus COLOR_COUNT must equal colors.length.
     */
    public static int colorOf(ColorSlot cl){
        return colors[cl.ordinal()+COLOR_COUNT];
    }

    /**
     * Gives the colors index for a slot; GH, for example, maps to 15.
     */
    public static int slotIndex(ColorSlot slot){
        return slot.ordinal()+COLOR_COUNT;
    }

    /**
     * Only the GH slot drives the filter, and other indices are ignored. colors[slotIndex] must
     * already hold the new value.
     */
    void updateColorFilter(int slotIndex) {
        if(slotIndex==slotIndex(ColorSlot.GH))
            colorFilter =makeColorFilter(colors[slotIndex]);
    }

    static final byte BBLP=0;
    static final byte BBSD1=1;
    static final byte BBSL1=2;
    static final byte BBSR1=3;
    static final byte BBSU1=4;
    static final byte BGLP=5;
    static final byte BGSD1=6;
    static final byte BGSD2=7,BGSD3=8;
    static final byte BGSL1=9,BGSL2=10,BGSL3=11,BGSR1=12,BGSR2=13,BGSR3=14,BGSU1=15,BGSU2=16,BGSU3=17,BGT1=18,
            BK=19,CKLP=20,CKSD1=21,CKSL1=22,CKSR1=23,CKSU1=24,CKT1=25,CRLP=26,CRSD1=27,CRSL1=28,CRSR1=29,CRSU1=30,CRT1=31,DWSL1=32,
            DWSL2=33,DWSR1=34,DWSR2=35,HK=36,PWLP=37;

    // Paints everything in the given colour; the output alpha follows the source luminance scaled by the colour's alpha.
    static ColorMatrixColorFilter makeColorFilter(int c){
        // Example: a colour with alpha 0x63 gives null, so callers must allow for having no
        // filter.
        int a= Color.alpha(c);
        if(a<ALPHA_MIN) return null;
        int r= Color.red(c);
        int g= Color.green(c);
        int b= Color.blue(c);
        float mult=a/255f;
        final float rW = .213f;
        final float gW = .715f;
        final float bW = .072f;
        // Each output pixel takes the given RGB. Its alpha is the source luminance times mult, and
        // the source alpha is ignored. With full alpha, a white pixel stays opaque and a mid-grey
        // of 128 gets alpha 128.
        float[] gcm = new float[]{
                0,0,0, 0, r,
                0,0,0, 0, g,
                0,0,0, 0, b,
                mult*rW, mult*gW, mult*bW, 0, 0};
        ColorMatrix cm =new ColorMatrix(gcm);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Colours with alpha below this produce no filter in makeColorFilter.
     */
    static final int ALPHA_MIN = 100;

}
