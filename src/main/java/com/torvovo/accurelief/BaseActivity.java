package com.torvovo.accurelief;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's screens: each sets its own layout in initLayout, which runs in onCreate before the
 * subclass looks its views up.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    protected abstract void initLayout();
}
