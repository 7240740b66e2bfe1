/*
 * Builds a four-tab panel from a layout resource and uses it to edit the home's currently selected
 * view. configureFor decides which tabs and sub-views to show from the selected view's type, reads
 * that view's color and calls splitColor, which loads the ARGB channels and several OverlayConfig
 * values into seek bars. User drags on a seek bar go through applyProgress. It either rebuilds a
 * color from the a, r, g and b fields and stores it through applyColor, or writes a scaled
 * OverlayConfig value and redraws. The buttons copy or paste the hex color, set clock text
 * alignment, or hand off to HomeActivity methods. hexButton and infoButton are only assigned in
 * configureFor, so configureFor must run before splitColor, setColorTarget, setPatternText or any
 * color change.
 */
package app.overlay;

import static app.overlay.OverlayConfig.slotIndex;
import static app.overlay.OverlayConfig.colorOf;
import static app.overlay.OverlayConfig.colors;
import static app.overlay.OverlayConfig.displayMetrics;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;

import app.overlay.HomeActivity.ClockWidget;
import app.overlay.HomeActivity.GradientView;
import app.overlay.HomeActivity.ItemView;
import app.overlay.HomeActivity.SeekView;
import app.overlay.HomeActivity.StripView;
import app.overlay.HomeActivity.TrajectoryView;
import app.overlay.OverlayConfig.ColorSlot;
import app.overlay.WidgetHost.WidgetHostView;

public class SettingsPanel {

    /**
     * Shows the current color as eight hex digits; the copy button reads its text back from here.
     */
    Button hexButton;
    Button infoButton;
    EditText textEdit;

    /**
     * Channel values from 0 to 255 kept between seek bar moves, because each move changes one
     * channel and the color is rebuilt from all four.
     */
    int a;
    int r;
    int g;
    int b;

    private HomeActivity home;
    TabHost tabHost;
    View v;

    /**
     * Refers to the most recently constructed panel; the constructor sets it.
     */
    static SettingsPanel instance;

    public SettingsPanel(HomeActivity home) {
        this.home = home;
        instance = this;
        // The view is inflated without a parent, so the layout methods below only work after it
        // has been added to a RelativeLayout.
        v = View.inflate(home, R.layout.wed, null);
        v.setOnTouchListener(home.touchListener);
        tabHost = v.findViewById(R.id.tabHost);
        // A TabHost looked up with findViewById needs setup() before tabs can be added.
        tabHost.setup();
        // The order of these calls fixes the tab indices used by hideTab and showTab: 0 Settings,
        // 1 Gesture, 2 Size, 3 Color.
        addTab(tabHost, "Settings", R.id.t0);
        addTab(tabHost, "Gesture", R.id.t1);
        addTab(tabHost, "Size", R.id.t2);
        addTab(tabHost, "Color", R.id.t3);
        // Starts on Color, so hiding Size right after does not trigger hideTab's tab switch.
        tabHost.setCurrentTab(3);
        hideTab(2);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

            }
        });
    }

    private void addTab(TabHost th, String x, int id) {
        TabHost.TabSpec spec = th.newTabSpec(x);
        spec.setContent(id);
        spec.setIndicator(x);
        th.addTab(spec);
    }

    void placeVertical(final boolean top) {
        layoutVertical(top);
    }

    void layoutVertical(final boolean top) {
        // The cast throws unless the panel's parent is a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        boolean landscape = OverlayConfig.orientation == 'l';
        // In landscape the panel takes at most half of the screen width
        lp.width = landscape ? Math.min(OverlayConfig.instance.sizeDp * 2, displayMetrics.widthPixels / 2) : displayMetrics.widthPixels;
        // The status bar height serves as the top, left and right margin.
        int statusBarHeight = home.settings.statusBarHeight;
        lp.topMargin = statusBarHeight;
        lp.leftMargin = statusBarHeight;
        lp.rightMargin = statusBarHeight;
        if (top) {
            // RelativeLayout.LayoutParams.removeRule exists from API 17 on; on older devices an
            // ALIGN_PARENT_BOTTOM rule added earlier stays in place.
            if (Build.VERSION.SDK_INT >= 17) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        } else {
            lp.bottomMargin = home.settings.navBarHeight;
            // In landscape the right margin becomes the navigation bar height instead of the
            // status bar height.
            if (landscape) {
                lp.rightMargin = home.settings.navBarHeight;
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        v.requestLayout();
    }

    /**
     * Uses the same width and margin rules as layoutVertical but only toggles ALIGN_PARENT_RIGHT,
     * and leaves the bottom margin and bottom rule as they were.
     */
    void layoutHorizontal(final boolean left) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        boolean landscape = OverlayConfig.orientation == 'l';
        lp.width = landscape ? Math.min(OverlayConfig.instance.sizeDp * 2, displayMetrics.widthPixels / 2) : displayMetrics.widthPixels;
        int statusBarHeight = home.settings.statusBarHeight;
        lp.topMargin = statusBarHeight;
        lp.leftMargin = statusBarHeight;
        lp.rightMargin = statusBarHeight;
        if (left) {
            if (Build.VERSION.SDK_INT >= 17) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        v.requestLayout();
    }

    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Every checkbox set up through initCheckBox writes the same static flag.
            OverlayConfig.rememberSetting = isChecked;
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar sb, int p, boolean fu) {
            // Only user drags are applied, so the setProgress calls in initSeekBar move the bars
            // without writing values back.
            if (fu)
                applyProgress(sb, p);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            // During a threshold drag, applyProgress shows a preview path, and releasing the bar
            // clears it; the cast assumes a TrajectoryView is selected.
            switch (sb.getId()) {
                case R.id.ss:
                    TrajectoryView sv = (TrajectoryView) home.selectedView;
                    sv.path.clearPath();
                    home.selectedView.postInvalidate();
                    break;
            }
        }
    };

    public void applyProgress(SeekBar sb, int p) {
        switch (sb.getId()) {
            case R.id.o:
                // Progress 0–100 is scaled to a channel with integer division: 50 gives 127, and
                // 100 gives 255.
                a = p * 255 / 100;
                refreshColorFromChannels();
                break;
            case R.id.b:
                b = p * 255 / 100;
                refreshColorFromChannels();
                break;
            case R.id.g:
                g = p * 255 / 100;
                refreshColorFromChannels();
                break;
            case R.id.r:
                r = p * 255 / 100;
                refreshColorFromChannels();
                break;
            case R.id.ss:
                // Progress 0–100 maps to a threshold of 0–1000, the same range splitColor passes
                // to initSeekBar.
                OverlayConfig.instance.threshold = p * 10;
                TrajectoryView sv = (TrajectoryView) home.selectedView;
                sv.path.setPath("112213");
                refresh();
                break;
            case R.id.st:
                // Progress 0–100 maps to 0–1500, matching the range used in splitColor.
                OverlayConfig.instance.pressFontSize = p * 15;
                refresh();
                break;
            case R.id.sc:
                OverlayConfig.instance.pressCircleSize = p * 10;
                refresh();
                break;
            case R.id.nn:
                // Integer math maps progress to 2–5 items: 0 and 33 give 2, 34 gives 3, 50 gives
                // 3, and 100 gives 5.
                OverlayConfig.instance.count = p * 3 / 100 + 2;
                sv = (TrajectoryView) home.selectedView;
                sv.path.size = OverlayConfig.instance.count;
                // The layout is recalculated before loadGrid so that the grid is rebuilt with the
                // new count.
                OverlayConfig.instance.recalcLayout();
                HomeActivity.instance.loadGrid();
                refresh();
                break;
            case R.id.rc1:
                // The progress value is used directly as the radius, 0–100, as in configureFor's
                // initSeekBar call.
                OverlayConfig.instance.cornerMask.setRadius(p);
                home.rootLayout.postInvalidate();
                break;
        }
    }

    private void refresh() {
        home.selectedView.postInvalidate();
    }

    private void refreshColorFromChannels() {
        // Packs the channels into ARGB; for example, a=255, r=0, g=127, b=0 gives 0xFF007F00, and
        // %08X shows it as "FF007F00", keeping leading zeros.
        int c = a << 24 | r << 16 | g << 8 | b;
        hexButton.setText(String.format("%08X", c));
        applyColor(c);
    }

    private void applyColor(int c) {
        // On the color drawer page, the color goes into the slot chosen by setColorTarget, and the
        // drawer restyles.
        if (HomeActivity.currentUrl == "o:colordrawer") {
            colors[slotIndex(colorTarget)] = c;
            AppDrawerActivity.instance.applyStyles();
        } else {
            View sv = home.selectedView;
            // A workspace stores into the MB slot; any other view type that is not an ItemView
            // gets no color and is only redrawn.
            if (sv instanceof HomeActivity.WorkspaceLayout) {
                colors[slotIndex(ColorSlot.MB)] = c;
            } else if (sv instanceof HomeActivity.ItemView) {
                if (sv instanceof TrajectoryView) {
                    TrajectoryView vp = (TrajectoryView) sv;
                    int ci = vp.selectedIndex;
                    // A selected trajectory point gets its own color, and the method returns
                    // early, so vp.refresh replaces the postInvalidate below.
                    if (ci > -1) {
                        OverlayConfig.instance.setColor(ci, c);
                        vp.refresh();
                        return;
                    }
                }
                ItemView vh = (ItemView) sv;
                colors[vh.colorIndex] = c;
                vh.refresh();
            }
            sv.postInvalidate();
        }
    }

    private void initCheckBox(View cv, boolean v, int id) {
        CheckBox sb = cv.findViewById(id);
        sb.setChecked(v);
        sb.setOnCheckedChangeListener(checkChangeListener);
    }

    /**
     * The listener is attached before setProgress, but the fromUser check keeps it from
     * reapplying; for example, c=127 with range 255 gives progress 49.
     */
    private void initSeekBar(View cv, int c, int id, int range) {
        SeekBar sb = cv.findViewById(id);
        sb.setOnSeekBarChangeListener(seekBarListener);
        sb.setProgress(c * 100 / range);
    }

    // Splits an ARGB color into its channels and syncs all seek bars with the current values
    void splitColor(int i) {
        hexButton.setText(String.format("%08X", i));
        // Masking each step with 0xFF keeps every channel within 0–255; 0x80FF0000 gives a=128,
        // r=255, g=0, b=0.
        b = i & 0xFF;
        g = (i = i >>> 8) & 0xFF;
        r = (i = i >>> 8) & 0xFF;
        a = (i = i >>> 8) & 0xFF;
        initSeekBar(v, r, R.id.r, 255);
        initSeekBar(v, g, R.id.g, 255);
        initSeekBar(v, b, R.id.b, 255);
        initSeekBar(v, a, R.id.o, 255);
        // Also resyncs the non-color bars by scaling their stored OverlayConfig values back to
        // 0–100.
        initSeekBar(v, OverlayConfig.instance.threshold, R.id.ss, 1000);
        initSeekBar(v, OverlayConfig.instance.pressFontSize, R.id.st, 1500);
        initSeekBar(v, OverlayConfig.instance.pressCircleSize, R.id.sc, 1000);
        initSeekBar(v, OverlayConfig.instance.count, R.id.nn, 6);
    }

    public void configureFor(View sv) {
        // Resets the tabs to everything except Size, and the view-type branches below then hide
        // what does not apply.
        showTab(3);
        hideTab(2);
        showTab(1);
        showTab(0);
        int co = 0;
        // Each call looks up the buttons again, reattaching the shared click listener and tint.
        hexButton = findButton(v, R.id.cb);
        findButton(v, R.id.i2);
        findButton(v, R.id.i3);
        findButton(v, R.id.lt);
        findButton(v, R.id.ctr);
        findButton(v, R.id.rt);
        findButton(v, R.id.gb1);
        findButton(v, R.id.gb2);
        findButton(v, R.id.gbu);
        findButton(v, R.id.gbd);
        findButton(v, R.id.gbl);
        findButton(v, R.id.gbr);
        findButton(v, R.id.cg);
        infoButton = findButton(v, R.id.sb);
        // In the color drawer, only the Color tab stays visible, and the channels are loaded by
        // setColorTarget instead of splitColor.
        if (HomeActivity.currentUrl == "o:colordrawer") {
            hideTab(0);
            hideTab(1);
        } else {
            // Any ItemView supplies its color first; the workspace branch below replaces it with
            // the MB slot color.
            if (sv instanceof ItemView) {
                ItemView vh = (ItemView) sv;
                co = colors[vh.colorIndex];
                v.setVisibility(View.VISIBLE);
            }
            // A widget host loses the Settings and Color tabs, and then the whole panel is hidden.
            if (sv instanceof WidgetHostView) {
                hideTab(0);
                hideTab(3);
                hideView();
            } else if (sv instanceof HomeActivity.WorkspaceLayout) {
                co = colorOf(ColorSlot.MB);
                v.setVisibility(View.VISIBLE);
                v.findViewById(R.id.rc).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ics).setVisibility(View.GONE);
                v.findViewById(R.id.fmt).setVisibility(View.GONE);
                // The corner-radius bar and the remember checkbox are shown only for the
                // workspace.
                initSeekBar(v, OverlayConfig.instance.cornerMask.radius, R.id.rc1, 100);
                initCheckBox(v, OverlayConfig.rememberSetting, R.id.rs);
            } else if (sv instanceof GradientView) {
                hideTab(0);
                hideTab(1);
            } else if (sv instanceof StripView) {
                hideTab(1);
                infoButton.setText(HomeActivity.getWidgetPackage(sv));
                v.findViewById(R.id.rc).setVisibility(View.GONE);
                v.findViewById(R.id.fmt).setVisibility(View.GONE);
                v.findViewById(R.id.ics).setVisibility(View.VISIBLE);
            } else if (sv instanceof SeekView) {
                hideTab(3);
                hideTab(1);
                infoButton.setText(HomeActivity.getWidgetPackage(sv));
                v.findViewById(R.id.rc).setVisibility(View.GONE);
                v.findViewById(R.id.fmt).setVisibility(View.GONE);
                v.findViewById(R.id.ics).setVisibility(View.VISIBLE);
            } else if (sv instanceof ClockWidget) {
                ClockWidget v1 = (ClockWidget) sv;
                // Binding the text fires the watcher, which writes the same pattern back and
                // rebuilds the date format; setTextAlign then reapplies the widget's alignment to
                // the field.
                textEdit = bindEditText(v, R.id.et, v1.pattern);
                v.findViewById(R.id.rc).setVisibility(View.GONE);
                v.findViewById(R.id.ics).setVisibility(View.GONE);
                v.findViewById(R.id.fmt).setVisibility(View.VISIBLE);
                setTextAlign(v1.textAlign);
            } else if (sv instanceof TrajectoryView) {
                hideTab(0);
                hideTab(1);
                // Only Size and Color remain, and selectedIndex -1 makes applyColor use the view's
                // colorIndex until a point is picked.
                showTab(2);
                ((TrajectoryView) sv).selectedIndex = -1;
            }
            // co stays 0 when no branch read a color, which sets every channel to 0.
            splitColor(co);
        }
    }

    private void hideView() {
        v.setVisibility(View.GONE);
    }

    private void setTextAlign(char c) {
        // Works only while a ClockWidget is selected and textEdit has been bound by configureFor;
        // otherwise the cast or the gravity call fails.
        ClockWidget v1 = (ClockWidget) HomeActivity.instance.selectedView;
        v1.textAlign = c;
        v1.postInvalidate();
        // Any character other than 'l' or 'r', such as 'c', centers the text.
        switch (c) {
            case 'l':
                textEdit.setGravity(Gravity.LEFT);
                break;
            case 'r':
                textEdit.setGravity(Gravity.RIGHT);
                break;
            default:
                textEdit.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }
    }

    private Button findButton(View ev, int id) {
        Button v = ev.findViewById(id);
        v.setOnClickListener(clickListener);
        // Tints the button background by multiplying it with a translucent red; the button must
        // have a background drawable.
        v.getBackground().setColorFilter(0x22FF0000, PorterDuff.Mode.MULTIPLY);
        return v;
    }

    private TextWatcher textWatcher;

    private EditText bindEditText(View ev, int id, String s) {
        EditText v = ev.findViewById(id);
        // One watcher is shared by every bound field; removing it before adding it keeps repeated
        // configureFor calls from stacking duplicates.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ClockWidget vc;
                    // The type is checked because the watcher stays attached after the selection
                    // changes.
                    if (HomeActivity.instance.selectedView instanceof ClockWidget) {
                        vc = (ClockWidget) HomeActivity.instance.selectedView;
                        vc.pattern = s.toString();
                        vc.initDateFormat();
                        vc.postInvalidate();
                    }
                }
            };
        }
        v.setOnFocusChangeListener(home.focusListener);
        v.removeTextChangedListener(textWatcher);
        v.addTextChangedListener(textWatcher);
        // The text is set after the watcher is attached, so the initial text also rewrites pattern and
        // rebuilds the date format.
        v.setText(s);
        return v;
    }

    // Hides a tab and switches away from it if it is the current one
    private void hideTab(int i) {
        tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
        // When the hidden tab is the current one, the panel switches to Settings for a SeekView
        // and to Color for any other view.
        if (tabHost.getCurrentTab() == i)
            tabHost.setCurrentTab(HomeActivity.instance.selectedView instanceof SeekView ? 0 : 3);
    }

    private void showTab(int i) {
        tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.VISIBLE);
    }

    /**
     * One listener serves every button and dispatches on the clicked view's id.
     */
    private ClickListener clickListener = new ClickListener();

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ClipboardManager cb = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence s;
            int i;
            switch (v.getId()) {
                case R.id.i2:
                    cb.setText(hexButton.getText());
                    break;
                case R.id.i3:
                    try {
                        s = cb.getText();
                        // The hex text is parsed as a long and then truncated, so "80FF0000"
                        // (2164195328) fits into a negative int; bad text or missing clipboard
                        // text is dropped by the catch.
                        long l = Long.parseLong(s.toString(), 16);
                        i = (int) l;
                        splitColor(i);
                        applyColor(i);
                    } catch (Throwable e) {
                    }
                    break;
                case R.id.lt:
                    setTextAlign('l');
                    break;
                case R.id.ctr:
                    setTextAlign('c');
                    break;
                case R.id.rt:
                    setTextAlign('r');
                    break;
                case R.id.gb1:
                    // The direction buttons map to slots 0–5: left 0, up 1, right 2, down 3, gb1
                    // 4, gb2 5.
                    home.editSlot(4, v);
                    break;
                case R.id.gb2:
                    home.editSlot(5, v);
                    break;
                case R.id.gbu:
                    home.editSlot(1, v);
                    break;
                case R.id.gbd:
                    home.editSlot(3, v);
                    break;
                case R.id.gbl:
                    home.editSlot(0, v);
                    break;
                case R.id.gbr:
                    home.editSlot(2, v);
                    break;
                case R.id.cg:
                    // Requires an ItemView selection; setPatternText later strips a four-character
                    // prefix such as "pat:".
                    home.openItem("pat:" + ((ItemView) home.selectedView).pattern);
                    break;
                case R.id.sb:
                    HomeActivity.instance.selectFromDb(home, R.string.cg);
                    break;
            }
        }
    }

    private ColorSlot colorTarget;

    /**
     * Remembers the slot used by applyColor on the color drawer page and loads its current color
     * into the channels and bars.
     */
    public void setColorTarget(ColorSlot c) {
        colorTarget = c;
        splitColor(colorOf(c));
    }

    public void setPatternText(String s) {
        // s must be at least four characters long and the selection must be an ItemView, or this
        // throws.
        ItemView sv = (ItemView) home.selectedView;
        sv.pattern = s.substring(4);
        sv.relayout();
        infoButton.setText(HomeActivity.getWidgetPackage(home.selectedView));
    }
}
