/*
 * Mirrors a d_2 tracker's state as one of its listeners. The constructor registers it, and the
 * tracker at once pushes its current insets and color. From then on, c() stores each changed pair
 * of visible and visibility-ignoring insets. e() and a() bracket system-bar animations so that j()
 * reruns when the last one ends. g() unregisters from the tracker once and empties overlays, after
 * which no tracker callbacks reach this object.
 */
package androidx.core.view.insets;

import android.graphics.RectF;

import androidx.activity.result.c_2;

import java.util.ArrayList;
import java.util.List;

import graphics.EdgeInsets;
import overlay.InsetsOverlay;

/**
 * Listener on a d_2 tracker. visibleInsets and insetsIgnoringVisibility start as NONE until the
 * tracker reports.
 */
class a_2 implements d_2.c_2 {

    private int animationCount;

    /**
     * Assigned only after registration, so callbacks fired inside tracker.g(this) run while this
     * is still null; none of them read it.
     */
    private final d_2 tracker;

    private boolean detached;

    private EdgeInsets visibleInsets;

    private EdgeInsets insetsIgnoringVisibility;

    private final ArrayList overlays = new ArrayList();

    a_2(d_2 tracker, List list) {
        // Set before tracker.g(this), which calls c() straight away on a new listener and replaces
        // both values with the tracker's current pair.
        this.insetsIgnoringVisibility = this.visibleInsets = EdgeInsets.NONE;
        f(list, false);
        f(list, true);
        tracker.g(this);
        this.tracker = tracker;
    }

    private void f(List list, boolean in) {
        if (!list.isEmpty()) {
            c_2.a(list.get(0));
            throw new NullPointerException();
        }
    }

    private void j() {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            c_2.a(overlays.get(i));
            throw new NullPointerException();
        }
    }

    @Override
    public void d(int color) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            c_2.a(overlays.get(i));
            throw new NullPointerException();
        }
    }

    @Override
    public void a() {
        // animationCount counts system-bar animations in flight: e() raises it and a() lowers it.
        // j() runs only when it drops from 1 to 0.
        boolean finished = animationCount > 0;
        // An a() with no matching e() takes the count below zero, so finished is false and j() is
        // skipped; for example, 0 becomes -1 with no rerun.
        animationCount--;
        if (finished && animationCount == 0) {
            j();
        }
    }

    @Override
    public void e() {
        animationCount++;
    }

    @Override
    public void b(int mask, EdgeInsets insets, RectF bounds) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            c_2.a(overlays.get(i));
            throw new NullPointerException();
        }
    }

    @Override
    public void c(EdgeInsets visibleInsets, EdgeInsets insetsIgnoringVisibility) {
        // The tracker sends this once on registration and afterwards only when either value
        // differs from its last report, so identical insets never reach j().
        this.visibleInsets = visibleInsets;
        this.insetsIgnoringVisibility = insetsIgnoringVisibility;
        j();
    }

    /**
     * Detaches only once. After detached is set, later calls return without touching the tracker.
     */
    void g() {
        if (detached) {
            return;
        }
        detached = true;
        // Leaving the tracker's listener list ends every color, inset and animation callback to
        // this object.
        tracker.l(this);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            c_2.a(overlays.get(i));
            throw new NullPointerException();
        }
        overlays.clear();
    }

    InsetsOverlay h(int index) {
        c_2.a(overlays.get(index));
        return null;
    }

    int i() {
        return overlays.size();
    }
}
