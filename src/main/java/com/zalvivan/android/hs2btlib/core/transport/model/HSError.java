/*
 * An immutable error value that carries a category and a readable message, where the one-argument
 * constructor files the message under unknown.
 */
package com.zalvivan.android.hs2btlib.core.transport.model;

public class HSError {
    public enum Types {
        unknown,
        notSupportedByOS,
        inProgress,
        notConnected,
        serviceNotFound,
        /**
         * The FSM raises inProgress, notConnected, serviceNotFound and gattError.
         */
        gattError
    }

    public final Types type;
    public final String message;

    public HSError(final Types type, final String message) {
        this.type = type;
        this.message = message;
    }

    public HSError(final String message) {
        this(Types.unknown, message);
    }
}
