/*
 * Watches shell output one line at a time for begin markers and reports each named item to a Sink
 * with a running 1-based number; actionRequired separately scans a whole output for an action
 * prompt line.
 */
package com.minetor.installer;

final class MyAppsProgress implements AdbClient.ShellLine {
    private static final String BEGIN = "WELT_MY_APPS_BEGIN path=";
    private static final String ACTION = "WELT_ACTION_REQUIRED: ";
    interface Sink { void begin(int ordinal, String name); }
    private final Sink sink;
    private int index;
    MyAppsProgress(Sink sink) { this.sink = sink; }
    @Override public void line(String line) {
        if (line == null || !line.startsWith(BEGIN)) return;
        String path = line.substring(BEGIN.length());
        if (path.isEmpty()) return;
        // For "WELT_MY_APPS_BEGIN path=/data/x/a.apk" the name is "a.apk"; a path ending in '/'
        // gives an empty name and leaves the count unchanged.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.isEmpty()) sink.begin(++index, name);
    }

    static boolean actionRequired(String output) {
        if (output == null) return false;
        for (String line : output.replace("\r", "").split("\n")) {
            if (line.startsWith(ACTION)) return true;
        }
        return false;
    }
}
