/*
 * Adds an invisible child view at the front of a parent ViewGroup and uses it to watch three
 * things: the parent's background color, window insets and system-bar insets animations. Each
 * change is fanned out to the registered c_2 listeners, walking the list from its end backward.
 * Insets are merged from system bars and display cutout. Listeners are told only when the visible
 * pair or the visibility-ignoring pair changes. During an animation, onStart records which edges
 * move, and onProgress turns that into a per-edge fraction rectangle. h() detaches the view later
 * on its message queue.
 */
package androidx.core.view.insets;

import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import graphics.EdgeInsets;

import viewsupport.InsetsAnimation;
import viewsupport.ViewSupport;
import viewsupport.WindowInsetsState;

class d_2 {

    private final View insetsView;

    /**
     * The parent background's color when it is a ColorDrawable, else 0; rechecked on every
     * configuration change of the child view.
     */
    private int color;

    /**
     * Registered c_2 listeners; g() keeps out duplicates, and every broadcast walks the list from
     * its end backward.
     */
    private final ArrayList listeners = new ArrayList();

    /**
     * Last pair sent to listeners, compared with each new dispatch so that repeats are dropped;
     * NONE until the first dispatch.
     */
    private EdgeInsets visibleInsets;

    private EdgeInsets insetsIgnoringVisibility;

    interface c_2 {

        /**
         * Sent when a system-bar insets animation ends.
         */
        void a();

        /**
         * Sent on each animation progress step with the OR of all edge masks, the current visible
         * insets and per-edge fractions.
         */
        void b(int mask, EdgeInsets insets, RectF bounds);

        /**
         * Sent on registration and whenever either inset value changes.
         */
        void c(EdgeInsets visibleInsets, EdgeInsets insetsIgnoringVisibility);

        /**
         * Sent on registration and whenever the parent's background color changes.
         */
        void d(int color);

        /**
         * Sent from onPrepare of a system-bar animation, ahead of its progress steps.
         */
        void e();
    }

    d_2(final ViewGroup parent) {
        this.insetsIgnoringVisibility = this.visibleInsets = EdgeInsets.NONE;
        Drawable background = parent.getBackground();
        // Only a plain ColorDrawable yields a color; any other background, or none at all, gives
        // 0.
        color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;

        this.insetsView = new View(parent.getContext()) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                Drawable background = parent.getBackground();
                int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
                // An unchanged color sends nothing, so listeners hear only real changes.
                if (d_2.this.color != color) {
                    d_2.this.color = color;
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        ((c_2) listeners.get(i)).d(color);
                    }
                }
            }
        };

        // The view draws nothing; it exists only to receive insets and animation callbacks.
        this.insetsView.setWillNotDraw(true);
        ViewSupport.setOnApplyWindowInsetsListener(this.insetsView, (view, insets) -> {
            EdgeInsets visible = getVisibleInsets(insets);
            EdgeInsets ignoringVisibility = getInsetsIgnoringVisibility(insets);
            // Listeners are told only when either one changes.
            if (!visible.equals(visibleInsets) || !ignoringVisibility.equals(insetsIgnoringVisibility)) {
                visibleInsets = visible;
                insetsIgnoringVisibility = ignoringVisibility;
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    ((c_2) listeners.get(i)).c(visible, ignoringVisibility);
                }
            }
            // The insets are returned unchanged; this view consumes none of them.
            return insets;
        });
        ViewSupport.setWindowInsetsAnimationCallback(this.insetsView, new InsetsAnimation.Callback(0) {

            // Maps each running system-bar animation to its edge mask; filled in onStart and
            // cleared in onEnd, and onProgress skips animations with no entry.
            private final HashMap animationMasks = new HashMap();

            private boolean isSystemBarAnimation(InsetsAnimation animation) {
                return (animation.getTypeMask() & WindowInsetsState.Types.systemBars()) != 0;
            }

            @Override
            public void onEnd(InsetsAnimation animation) {
                if (isSystemBarAnimation(animation)) {
                    animationMasks.remove(animation);
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        ((c_2) listeners.get(i)).a();
                    }
                }
            }

            @Override
            public void onPrepare(InsetsAnimation animation) {
                if (isSystemBarAnimation(animation)) {
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        ((c_2) listeners.get(i)).e();
                    }
                }
            }

            @Override
            public WindowInsetsState onProgress(WindowInsetsState insets, List animations) {
                // Every edge starts at 1 and keeps that value unless a masked animation covers it.
                // For example, one animation with mask 8 at fraction 0.25 gives bounds (1, 1, 1,
                // 0.25) and maskSum 8.
                RectF bounds = new RectF(1.0F, 1.0F, 1.0F, 1.0F);
                int maskSum = 0;
                // The loop runs backward, so when two animations share an edge, the one earlier in
                // the list writes last and its fraction wins.
                for (int i = animations.size() - 1; i >= 0; --i) {
                    InsetsAnimation animation = (InsetsAnimation) animations.get(i);
                    Integer mask = (Integer) animationMasks.get(animation);
                    if (mask != null) {
                        int maskInt = mask.intValue();
                        float value = animation.getFraction();
                        if ((maskInt & 1) != 0) {
                            bounds.left = value;
                        }
                        if ((maskInt & 2) != 0) {
                            bounds.top = value;
                        }
                        if ((maskInt & 4) != 0) {
                            bounds.right = value;
                        }
                        if ((maskInt & 8) != 0) {
                            bounds.bottom = value;
                        }
                        maskSum |= maskInt;
                    }
                }
                EdgeInsets insetsValue = getVisibleInsets(insets);
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    ((c_2) listeners.get(i)).b(maskSum, insetsValue, bounds);
                }
                return insets;
            }

            @Override
            public InsetsAnimation.Bounds onStart(InsetsAnimation animation, InsetsAnimation.Bounds bounds) {
                // Non-system-bar animations get no mask, so onProgress ignores them.
                if (!isSystemBarAnimation(animation)) {
                    return bounds;
                } else {
                    // one bit per changed edge: 1 left, 2 top, 4 right, 8 bottom
                    EdgeInsets lower = bounds.getLowerBound();
                    EdgeInsets upper = bounds.getUpperBound();
                    // Example: lower (0, 0, 0, 0) and upper (0, 80, 0, 120) differ at top and
                    // bottom, giving 2 | 8 = 10.
                    int maskValue = lower.left != upper.left ? 1 : 0;
                    if (lower.top != upper.top) {
                        maskValue |= 2;
                    }
                    if (lower.right != upper.right) {
                        maskValue |= 4;
                    }
                    if (lower.bottom != upper.bottom) {
                        maskValue |= 8;
                    }
                    animationMasks.put(animation, maskValue);
                    return bounds;
                }
            }
        });
        // At index 0 the view is the parent's first child, drawn before its siblings.
        parent.addView(this.insetsView, 0);
    }

    private EdgeInsets getVisibleInsets(WindowInsetsState insets) {
        return EdgeInsets.combine(insets.getInsets(WindowInsetsState.Types.systemBars()), insets.getInsets(WindowInsetsState.Types.displayCutout()));
    }

    private EdgeInsets getInsetsIgnoringVisibility(WindowInsetsState insets) {
        return EdgeInsets.combine(insets.getInsetsIgnoringVisibility(WindowInsetsState.Types.systemBars()), insets.getInsetsIgnoringVisibility(WindowInsetsState.Types.displayCutout()));
    }

    /**
     * A duplicate registration returns without re-sending anything. A new listener gets the
     * current insets and color at once instead of waiting for the next change.
     */
    void g(c_2 listener) {
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
        listener.c(this.visibleInsets, this.insetsIgnoringVisibility);
        listener.d(this.color);
    }

    void h() {
        // Removal is posted to run after the current call returns, and is skipped if by then the
        // view has no ViewGroup parent.
        this.insetsView.post(() -> {
            ViewParent parent = insetsView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(insetsView);
            }
        });
    }

    boolean k() {
        // True while at least one listener is registered.
        return !this.listeners.isEmpty();
    }

    void l(c_2 listener) {
        // Removing a listener that isn't registered leaves the list unchanged.
        this.listeners.remove(listener);
    }
}
