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

/**
 * Tracks window insets and the parent's background color through an invisible child view, and fans
 * changes out to registered c_2 listeners.
 */
class d_2 {

    private final View a;

    private int e;

    private final ArrayList b = new ArrayList();

    private EdgeInsets c;

    private EdgeInsets d;

    interface c_2 {

        void a();

        void b(int mask, EdgeInsets insets, RectF bounds);

        void c(EdgeInsets start, EdgeInsets end);

        void d(int color);

        void e();
    }

    d_2(final ViewGroup parent) {
        this.d = this.c = EdgeInsets.NONE;
        Drawable background = parent.getBackground();
        // Only a ColorDrawable background yields a color. Any other background, or none, counts as
        // 0.
        e = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;

        this.a = new View(parent.getContext()) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                Drawable background = parent.getBackground();
                int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
                // Listeners hear about a configuration change only when the background color
                // actually differs.
                if (d_2.this.e != color) {
                    d_2.this.e = color;
                    // Listeners are walked last to first, so one removing itself during its
                    // callback does not make the loop skip another.
                    for (int i = d_2.this.b.size() - 1; i >= 0; i--) {
                        ((c_2) d_2.this.b.get(i)).d(color);
                    }
                }
            }
        };

        // This view draws nothing. It exists only to receive insets and inset-animation callbacks.
        this.a.setWillNotDraw(true);
        final d_2 tracker = this;
        ViewSupport.setOnApplyWindowInsetsListener(this.a, (view, insets) -> {
            EdgeInsets start = tracker.i(insets);
            EdgeInsets end = tracker.j(insets);
            // c holds the visible insets and d the insets ignoring visibility. Listeners are told
            // only when either one changes.
            if (!start.equals(tracker.c) || !end.equals(tracker.d)) {
                tracker.c = start;
                tracker.d = end;
                for (int i = tracker.b.size() - 1; i >= 0; i--) {
                    ((c_2) tracker.b.get(i)).c(start, end);
                }
            }
            // Insets are returned unconsumed, so the rest of the hierarchy still receives them.
            return insets;
        });
        ViewSupport.setWindowInsetsAnimationCallback(this.a, new InsetsAnimation.Callback(0) {

            private final HashMap c = new HashMap();

            private boolean f(InsetsAnimation animation) {
                // Only animations that touch the system bars are tracked. All others pass through
                // untouched.
                return (animation.getTypeMask() & WindowInsetsState.Types.systemBars()) != 0;
            }

            @Override
            public void onEnd(InsetsAnimation animation) {
                if (this.f(animation)) {
                    this.c.remove(animation);
                    for (int i = d_2.this.b.size() - 1; i >= 0; i--) {
                        ((c_2) d_2.this.b.get(i)).a();
                    }
                }
            }

            @Override
            public void onPrepare(InsetsAnimation animation) {
                if (this.f(animation)) {
                    for (int i = d_2.this.b.size() - 1; i >= 0; i--) {
                        ((c_2) d_2.this.b.get(i)).e();
                    }
                }
            }

            @Override
            public WindowInsetsState onProgress(WindowInsetsState insets, List animations) {
                // Edges with no tracked animation keep 1, the fraction of a finished animation.
                // For example, a bottom-only animation at fraction 0.25 gives (1, 1, 1, 0.25) and
                // a maskSum of 8.
                RectF bounds = new RectF(1.0F, 1.0F, 1.0F, 1.0F);
                int maskSum = 0;
                // If two animations move the same edge, the one at the lower list index wins,
                // because it is applied last.
                for (int i = animations.size() - 1; i >= 0; --i) {
                    InsetsAnimation animation = (InsetsAnimation) animations.get(i);
                    Integer mask = (Integer) this.c.get(animation);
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
                EdgeInsets insetsValue = d_2.this.i(insets);
                for (int i = d_2.this.b.size() - 1; i >= 0; i--) {
                    ((c_2) d_2.this.b.get(i)).b(maskSum, insetsValue, bounds);
                }
                return insets;
            }

            @Override
            public InsetsAnimation.Bounds onStart(InsetsAnimation animation, InsetsAnimation.Bounds bounds) {
                if (!this.f(animation)) {
                    return bounds;
                } else {
                    // one bit per changed edge: 1 left, 2 top, 4 right, 8 bottom
                    EdgeInsets lower = bounds.getLowerBound();
                    EdgeInsets upper = bounds.getUpperBound();
                    int mask_left = lower.left != upper.left ? 1 : 0;
                    int maskValue = mask_left;
                    if (lower.top != upper.top) {
                        maskValue = mask_left | 2;
                    }

                    mask_left = maskValue;
                    if (lower.right != upper.right) {
                        mask_left = maskValue | 4;
                    }

                    maskValue = mask_left;
                    if (lower.bottom != upper.bottom) {
                        maskValue = mask_left | 8;
                    }
                    // The edge mask is kept for onProgress. For example, bounds that differ only
                    // at top and bottom store 2|8 = 10.
                    this.c.put(animation, maskValue);
                    return bounds;
                }
            }
        });
        // Index 0 places the helper view beneath the parent's other children.
        parent.addView(this.a, 0);
    }

    private EdgeInsets i(WindowInsetsState insets) {
        return EdgeInsets.combine(insets.getInsets(WindowInsetsState.Types.systemBars()), insets.getInsets(WindowInsetsState.Types.displayCutout()));
    }

    private EdgeInsets j(WindowInsetsState insets) {
        return EdgeInsets.combine(insets.getInsetsIgnoringVisibility(WindowInsetsState.Types.systemBars()), insets.getInsetsIgnoringVisibility(WindowInsetsState.Types.displayCutout()));
    }

    /**
     * Adding an already registered listener does nothing. A new listener immediately receives the
     * current insets and color.
     */
    void g(c_2 listener) {
        if (this.b.contains(listener)) {
            return;
        }
        this.b.add(listener);
        listener.c(this.c, this.d);
        listener.d(this.e);
    }

    /**
     * Removal from the parent is posted to the view's queue, so it runs after the current call
     * returns.
     */
    void h() {
        final d_2 tracker = this;
        this.a.post(() -> {
            ViewParent parent1 = tracker.a.getParent();
            if (parent1 instanceof ViewGroup) {
                ((ViewGroup) parent1).removeView(tracker.a);
            }
        });
    }

    /**
     * True while at least one listener is registered.
     */
    boolean k() {
        return !this.b.isEmpty();
    }

    void l(c_2 listener) {
        this.b.remove(listener);
    }
}
