package com.zalvivan.android.hs2btlib.core.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one closure after a delay on a looper. A new call replaces the one still pending.
 */
public class Delayer {
    public interface DelayedClosure {
        void afterDelay();
    }

    private final Handler _mHandler;

    public Delayer(final Looper looper) {
        _mHandler = new Handler(looper);
    }

    public void executeAfterDelayOf(final long delayMs, final DelayedClosure closure) {
        discard();
        _mHandler.postDelayed(closure::afterDelay, delayMs);
    }

    public void discard() {
        _mHandler.removeCallbacksAndMessages(null);
    }
}
