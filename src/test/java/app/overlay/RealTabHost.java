/*
 * Two shadows with no @Implementation methods: TabHost and TabSpec keep their framework behaviour,
 * and ShadowViewGroup supplies the usual view-group shadow beneath TabHost.
 */
package app.overlay;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow never fills the TabWidget, which SettingsPanel needs; these
 * empty shadows, registered in robolectric.properties, let the real TabHost run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
