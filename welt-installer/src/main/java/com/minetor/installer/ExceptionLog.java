/*
 * Formats throwables for status reporting: brief gives a capped one-line summary, format gives the
 * status line plus the full stack trace.
 */
package com.minetor.installer;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ExceptionLog {
    /** Receives a status line together with the throwable that caused it. */
    interface Sink { void failure(String status, Throwable ex); }

    /** Renders only the first diagnostic line and a strict character cap. */
    static String brief(Throwable ex) {
        String message = String.valueOf(ex);
        int lineBreak = message.indexOf('\n');
        // Text after the first newline is dropped, then capped at 512 characters plus an ellipsis;
        // a null throwable renders as "null".
        if (lineBreak >= 0) message = message.substring(0, lineBreak);
        return message.length() > 512 ? message.substring(0, 512) + "…" : message;
    }

    /** Produces the status line followed by the throwable's stack trace. */
    static String format(String status, Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        printer.println(status);
        ex.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }
}
