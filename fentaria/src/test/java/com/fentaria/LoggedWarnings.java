/*
 * A java.util.logging handler that records the text of each WARNING-level record sent to the
 * Nitwit logger while it is attached; the constructor attaches it and close detaches it, so
 * try-with-resources bounds the capture.
 */
package com.fentaria;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects the warnings of the "Nitwit" logger from its creation on. */
public final class LoggedWarnings extends Handler implements AutoCloseable {
    /**
     * Copy-on-write, so records published from another thread can be added while a test reads the
     * list.
     */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public LoggedWarnings() {
        Logger.getLogger("Nitwit").addHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        // Only WARNING itself is kept, not SEVERE; getMessage is the raw message text.
        if (record.getLevel() == Level.WARNING) messages.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        Logger.getLogger("Nitwit").removeHandler(this);
    }
}
