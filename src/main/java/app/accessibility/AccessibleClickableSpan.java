/*
 * A clickable text span that, on click, asks its target accessibility node to perform the stored
 * action id, passing the span's id in a Bundle under "ACCESSIBILITY_CLICKABLE_SPAN_ID".
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibleClickableSpan extends ClickableSpan {

    private final int spanId;
    private final AccessibilityNode target;
    private final int actionId;

    public AccessibleClickableSpan(int spanId, AccessibilityNode target, int actionId) {
        this.spanId = spanId;
        this.target = target;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View view) {
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        target.performAction(actionId, args);
    }
}
