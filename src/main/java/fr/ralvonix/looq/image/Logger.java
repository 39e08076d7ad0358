/*
 * Wraps android.util.Log with a fixed tag and a message prefix. When no prefix is given, the
 * prefix is the simple name of the class that created the logger, found by walking the current
 * stack. Messages go through String.format only when arguments are passed, and are written when
 * the level reaches minLevel or Log.isLoggable allows the tag.
 */
package fr.ralvonix.looq.image;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("MethodMayBeStatic, SameParameterValue")
public final class Logger {

    /**
     * Stack frames skipped when looking for the creating class: the stack-walk machinery and
     * Logger's own constructors.
     */
    private static final Set<String> skipClasses = new HashSet<>(3);
    static {
        skipClasses.add("dalvik.system.VMStack");
        skipClasses.add("java.lang.Thread");
        skipClasses.add(Logger.class.getCanonicalName());
    }

    private final String tag;
    private final String prefix;
    private int minLevel = Log.DEBUG;

    public Logger() { this("tensorflow", null); }

    public Logger(final String tag, final String prefix) {
        this.tag = tag;
        final String className = prefix == null ? callerClassName() : prefix;
        // An empty prefix is kept as is, so messages then get no ": " separator.
        this.prefix = (className.length() > 0) ? className + ": " : className;
    }

    private static String callerClassName() {
        // Returns the last dot-separated part of the first frame not in skipClasses; a Logger
        // created in ImageMatrix's static initialiser gets "ImageMatrix".
        for (final StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            final String className = elem.getClassName();
            if (!skipClasses.contains(className)) {
                final String[] classParts = className.split("\\.");
                return classParts[classParts.length - 1];
            }
        }
        return Logger.class.getSimpleName();
    }

    private String formatMessage(final String msg, final Object... args) {
        // Without arguments the message is used verbatim, so a literal % in it never reaches
        // String.format.
        final String message = args.length > 0 ? String.format(msg, args) : msg;
        return prefix + message;
    }

    public void warn(final String msg, final Object... args) { if (isLoggable(Log.WARN)) Log.w(tag, formatMessage(msg, args)); }

    /**
     * minLevel is DEBUG, so WARN and higher always pass the first test.
     */
    public boolean isLoggable(final int level) { return level >= minLevel || Log.isLoggable(tag, level); }

}
