/*
 * Shows the electrodes page, reusing the FAQ page's navigation and disconnect handling.
 */
package com.torvovo.accurelief;

/**
 * The electrodes page.
 */
public class ElectrodesPageActivity extends FAQGuideActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_electrodes);
    }
}
