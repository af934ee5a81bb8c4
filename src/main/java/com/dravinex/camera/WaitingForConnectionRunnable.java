/*
 * Runnable that hands one of two events to WaitingForConnectionFragment by action code: 0
 * dispatches a connected call and any other value dispatches the no-volunteers case.
 */
package com.dravinex.camera;

public final class WaitingForConnectionRunnable implements Runnable {
    public final int action;
    public final WaitingForConnectionFragment fragment;

    public WaitingForConnectionRunnable(WaitingForConnectionFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                WaitingForConnectionFragment.dispatchCallConnected(this.fragment);
                return;
            default:
                WaitingForConnectionFragment.dispatchNoVolunteers(this.fragment);
                return;
        }
    }
}
