/*
 * Thin logcat wrapper: each level method splits its arguments into a space-joined message and a
 * cause. Example: e("Register failed", ex) logs "Register failed" with ex as the cause.
 */
package com.melrerel.internal.logger;

import android.util.Log;

/**
 * Writes SDK log lines to logcat. Every argument is joined into one message; a Throwable among
 * them is handed to logcat as the cause.
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(Object... args) {
        Log.d(tag, message(args), cause(args));
    }

    public void i(Object... args) {
        Log.i(tag, message(args), cause(args));
    }

    public void w(Object... args) {
        Log.w(tag, message(args), cause(args));
    }

    public void e(Object... args) {
        Log.e(tag, message(args), cause(args));
    }

    private static String message(Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            // Throwables are left out of the text; only the first one becomes the cause, and any
            // later ones are dropped.
            if (arg instanceof Throwable) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // StringBuilder.append writes a null argument as "null".
            builder.append(arg);
        }
        return builder.toString();
    }

    private static Throwable cause(Object... args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        // With no Throwable, null is passed as the cause.
        return null;
    }
}
