package androidx.core.view.insets;

import android.graphics.RectF;

import androidx.activity.result.c_2;

import java.util.ArrayList;
import java.util.List;

import graphics.EdgeInsets;
import overlay.InsetsOverlay;

/**
 * Listener on a d_2 tracker. c and d start as NONE until the tracker reports.
 */
class a_2 implements d_2.c_2 {

    private int e;

    private final d_2 b;

    private boolean f;

    private EdgeInsets c;

    private EdgeInsets d;

    private final ArrayList a = new ArrayList();

    a_2(d_2 tracker, List list) {
        this.d = this.c = EdgeInsets.NONE;
        f(list, false);
        f(list, true);
        // Registering makes the tracker push its current insets and color straight back through
        // c() and d().
        tracker.g(this);
        this.b = tracker;
    }

    private void f(List list, boolean in) {
        if (!list.isEmpty()) {
            c_2.a(list.get(0));
            throw new NullPointerException();
        }
    }

    private void j() {
        EdgeInsets empty = EdgeInsets.NONE;

        for (int i = a.size() - 1; i >= 0; i--) {
            c_2.a(a.get(i));
            throw new NullPointerException();
        }
    }

    @Override
    public void d(int color) {
        for (int i = a.size() - 1; i >= 0; i--) {
            c_2.a(a.get(i));
            throw new NullPointerException();
        }
    }

    @Override
    public void a() {
        // e counts system-bar animations in flight: e() raises it and a() lowers it. j() runs only
        // when e drops from 1 to 0.
        int count = e;
        boolean finished = count > 0;
        e = count - 1;
        if (finished && e == 0) {
            j();
        }
    }

    @Override
    public void e() {
        e++;
    }

    @Override
    public void b(int mask, EdgeInsets insets, RectF bounds) {
        for (int i = a.size() - 1; i >= 0; i--) {
            c_2.a(a.get(i));
            throw new NullPointerException();
        }
    }

    @Override
    public void c(EdgeInsets start, EdgeInsets end) {
        c = start;
        d = end;
        j();
    }

    /**
     * Detaches only once. After f is set, later calls return without touching the tracker.
     */
    void g() {
        if (f) {
            return;
        }
        f = true;
        b.l(this);
        for (int i = a.size() - 1; i >= 0; i--) {
            c_2.a(a.get(i));
            throw new NullPointerException();
        }
        a.clear();
    }

    InsetsOverlay h(int index) {
        c_2.a(a.get(index));
        return null;
    }

    int i() {
        return a.size();
    }
}
