/*
 * Writes a snapshot of the chooser model's historical records to an XML file in app-private
 * storage. The list is copied under model.lock and then serialized outside it, as a
 * historical-records root with one historical-record element per entry holding its activity, time
 * and weight. Failures are logged and dropped, and markHistoryChanged runs from the finally block
 * whether the write succeeded or failed.
 */
package com.ixvoro.arro04;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Writes the model's history to its file, read back by ReadHistoryTask. */
final class PersistHistoryTask implements Runnable {

    private final ActivityChooserModel model;

    PersistHistoryTask(ActivityChooserModel model, byte unused) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        List records;
        synchronized (model.lock) {
            // Copying under the lock lets the slow file write run without holding it, and the loop
            // cannot see the live list change.
            records = new ArrayList(model.historicalRecords);
        }
        try {
            // MODE_PRIVATE replaces an existing file of that name, so each run rewrites the whole
            // history.
            FileOutputStream out = model.context.openFileOutput(model.fileName, Context.MODE_PRIVATE);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "historical-records");
                for (Object item : records) {
                    HistoricalRecord record = (HistoricalRecord) item;
                    serializer.startTag(null, "historical-record");
                    serializer.attribute(null, "activity", record.activity.flattenToString());
                    serializer.attribute(null, "time", String.valueOf(record.time));
                    serializer.attribute(null, "weight", String.valueOf(record.weight));
                    serializer.endTag(null, "historical-record");
                }
                serializer.endTag(null, "historical-records");
                serializer.endDocument();
            } finally {
                // Closed in finally so the stream is released even when serialization throws
                // partway.
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.e(ActivityChooserModel.TAG, "Error writing history file " + model.fileName, e);
        } finally {
            // The file now matches memory, so a later getInstance may read it again.
            ActivityChooserModel.markHistoryChanged(model);
        }
    }
}
