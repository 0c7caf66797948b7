/*
 * Loads stored choice records for an ActivityChooserModel. It parses each historical-record
 * element's activity, time and weight attributes into a HistoricalRecord. The records are then
 * swapped into the model's list under model.lock, and sortActivities is posted to model.handler.
 * Parsing fills a local list first, so a failed read leaves the model's existing records
 * untouched.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads the model's history file (written by PersistHistoryTask) and re-sorts on the model's handler. */
final class ReadHistoryTask implements Runnable {

    private final ActivityChooserModel model;

    ReadHistoryTask(ActivityChooserModel model, byte unused) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Filled completely before the model is touched.
        List records = new ArrayList();
        try {
            FileInputStream in = model.context.openFileInput(model.fileName);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Walks every parser event without tracking nesting, so a historical-record tag at
                // any depth counts.
                for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
                        // A missing time or weight attribute is null, and Long.parseLong or
                        // Float.parseFloat then throws a RuntimeException. That is caught below,
                        // and the whole read is abandoned with nothing replaced.
                        records.add(new HistoricalRecord(
                                ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
                                Long.parseLong(parser.getAttributeValue(null, "time")),
                                Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                    }
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // No choice has been recorded yet.
            return;
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // Logs and returns before the swap, so one bad record discards the whole file.
            android.util.Log.e(ActivityChooserModel.TAG, "Error reading history file " + model.fileName, e);
            return;
        }
        // Clear and addAll run under the same lock, so other holders of model.lock see either the
        // old list or the new one, never a mix.
        synchronized (model.lock) {
            model.historicalRecords.clear();
            model.historicalRecords.addAll(records);
        }
        // Sorting is posted rather than run here, so it happens on the handler's thread after the
        // records are in place.
        model.handler.post(new Runnable() {
            @Override
            public void run() {
                model.sortActivities();
            }
        });
    }
}
