/*
 * Shows the about page, reusing the FAQ page's navigation and disconnect handling.
 */
package com.torvovo.accurelief;

/**
 * The about page.
 */
public class AboutusActivity extends FAQGuideActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_aboutus);
    }
}
