package com.veltanor.facebooklock.manager;

import android.content.Context;

import com.veltanor.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues event codes and appends them, one a line, to a file in the app's files dir on flush. The
 * monitor thread reports and the timer thread flushes, so both are synchronized.
 */
public class EventReporter {
    public static final String FILE_NAME = "events.log";
    private static EventReporter instance;
    private final Context context;
    private final List<Integer> pending = new ArrayList<Integer>();

    private EventReporter(final Context context) {
        this.context = context;
    }

    // One reporter for each application, so that the file is the running app's own.
    public static synchronized EventReporter getInstance(final Context context) {
        final Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new EventReporter(appContext);
        }
        return instance;
    }

    public synchronized void report(final int event) {
        this.pending.add(event);
    }

    public synchronized void flush() {
        if (this.pending.isEmpty()) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(this.context.getFilesDir(), FILE_NAME), true)) {
            for (final int event : this.pending) {
                writer.write(event + "\n");
            }
            this.pending.clear();
        } catch (IOException e) {
            LogUtil.info("EventReporter", "flush failed: " + e);
        }
    }
}
