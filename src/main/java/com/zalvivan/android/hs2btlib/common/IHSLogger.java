package com.zalvivan.android.hs2btlib.common;

/**
 * Log sink handed in by the app.
 */
public interface IHSLogger {
    void error(String tag, String procedure, String message);

    void debug(String tag, String procedure, String message);
}
