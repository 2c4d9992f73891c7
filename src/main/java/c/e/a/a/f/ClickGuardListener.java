/*
 * Subclasses put their click handling in onGuardClick. onClick asks the dispatcher first and drops
 * the click when it refuses.
 */
package c.e.a.a.f;

import android.view.View;

import c.e.a.a.i.ClickDispatcher;

/**
 * A click listener that passes a click on to onGuardClick only when its dispatcher lets it
 * through, so a double tap acts once.
 */
public abstract class ClickGuardListener implements View.OnClickListener {
    private final ClickDispatcher dispatcher;

    /**
     * Several listeners given ClickDispatcher.instance share one 500 ms window, so a tap on one
     * button also blocks a quick tap on another.
     */
    public ClickGuardListener(ClickDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onClick(View v) {
        if (dispatcher.letThrough()) {
            onGuardClick(v);
        }
    }

    public abstract void onGuardClick(View v);
}
