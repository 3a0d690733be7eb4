/*
 * Hides the navigation bar of the given activity's window in sticky immersive mode, applied once
 * when an instance is built.
 */
package configration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class NavigationBarManager extends Application {
    Context mContext;

    // This snippet hides the system bars.
    public NavigationBarManager(Context context) {
        // Set the IMMERSIVE flag.
        mContext=context;

        // The context must be an Activity; anything else fails this cast with ClassCastException.
        Activity activity = (Activity)mContext;
        Window w =activity.getWindow();
        WindowManager.LayoutParams attrs = w.getAttributes();
        attrs.systemUiVisibility =  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        w.setAttributes(attrs);
    }



}
