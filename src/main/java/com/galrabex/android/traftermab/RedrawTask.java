package com.galrabex.android.traftermab;

/** Scrolls the view back to the cursor and redraws it. */
class RedrawTask implements Runnable {
    final EmulatorView view;

    RedrawTask(EmulatorView view) {
        this.view = view;
    }

    public void run() {
        view.adjustScroll();
        view.invalidate();
    }
}
