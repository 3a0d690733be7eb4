package com.torvovo.accurelief;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import configration.NavigationBarManager;

/**
 * The FAQ page. The other pages that the settings screen opens are built the same way and take
 * its back control and back key, which both return to the settings screen.
 */
public class FAQGuideActivity extends BaseActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_faq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new NavigationBarManager(this);
        findViewById(R.id.back).setOnClickListener(v -> backToSettings());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToSettings();
        }
        return false;
    }

    private void backToSettings() {
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
