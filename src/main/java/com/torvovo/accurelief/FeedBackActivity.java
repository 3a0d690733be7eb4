/*
 * Shows the feedback page, reusing the FAQ page's navigation and disconnect handling.
 */
package com.torvovo.accurelief;

/**
 * The feedback page.
 */
public class FeedBackActivity extends FAQGuideActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_feedback);
    }
}
