/*
 * Runs the shared home-screen setup inherited from HomeActivity, then calls lockScreen once the
 * base creation has finished.
 */
package app.overlay;

import android.os.Bundle;

public class MainActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockScreen();
    }
}
