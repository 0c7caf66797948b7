/*
 * Keeps one shared model per history file name, listing the activities that can handle an intent
 * and ranking them with a sorter against past choices. getInstance creates or reuses the model and
 * schedules a one-time background read of the history. setIntent queries the package manager and
 * re-sorts. Choosing an activity or setting a default appends a weighted record, trims the
 * history, may schedule a background write, then re-sorts and notifies observers. The per-instance
 * lock guards the activity and history lists, and the static LOCK guards the registry.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable {

	static final String TAG = ActivityChooserModel.class.getSimpleName();
	private static final Object LOCK = new Object();
	/**
	 * Maps each history file name to its model; accessed under LOCK so only one model exists per
	 * name.
	 */
	private static final Map sRegistries = new HashMap();
	/**
	 * A single worker thread runs both history reads and writes, so they execute one at a time in
	 * submission order.
	 */
	private static final Executor sExecutor = Executors.newSingleThreadExecutor();
	private Intent intent;
	private final List activities = new ArrayList();
	final Context context;
	final String fileName;
	private SortListener sorter;
	private ChooseListener listener;
	/**
	 * Upper bound on kept history records; trimHistory drops the oldest ones beyond it.
	 */
	private int historySize;
	/**
	 * True while getInstance may still schedule a history read; cleared when it does, and set
	 * again once a write is scheduled.
	 */
	private boolean readPending;
	private boolean historyRead;
	final Object lock;
	final List historicalRecords;
	final Handler handler;
	boolean historyChanged;
	
	public final int getActivityCount() {
		synchronized(lock) { return activities.size(); }
	}

	/**
	 * Matches by reference rather than equals, so only ResolveInfo objects handed out by this
	 * model are found; anything else gives -1.
	 */
	public final int getActivityIndex(final ResolveInfo resolveInfo) {
		final List activities_ = activities;
		for (int i=0, size=activities_.size(); i<size; i++) {
			if (((ActivityRecord) activities_.get(i)).resolveInfo == resolveInfo) {
				return i;
			}
		}
		return -1;
	}
	
	public final ResolveInfo getActivity(int i) {
		synchronized(lock) { return ((ActivityRecord) activities.get(i)).resolveInfo; }
	}
	
	public final void setIntent(Intent newIntent) {
		synchronized(lock) {
			// Passing the same Intent object again keeps the current list and skips the package
			// query.
			if (intent == newIntent) { 
				return;
			}
			intent = newIntent;
			activities.clear();
			if (intent != null) {
				final List list = context.getPackageManager().queryIntentActivities(intent, 0);
				for (int i=0, size=list.size(); i<size; i++) {
					activities.add(new ActivityRecord(this, (ResolveInfo) list.get(i)));
				}
				sortActivities();
			} else {
				// With a null intent the list stays empty, and observers are notified here because
				// sortActivities returns early on an empty list.
				notifyChanged();
			}
		}
	}

	private ActivityChooserModel(Context context, String fileName) {
		this.lock = new Object();
		this.historicalRecords = new ArrayList();
		this.sorter = new DefaultSortImpl(this, (byte) 0);
		this.historySize = 50;
		this.readPending = true;
		this.historyRead = false;
		this.historyChanged = true;
		this.handler = new Handler();
		this.context = context.getApplicationContext();
		// Adds .xml unless it is already there, so "history" becomes "history.xml"; a null or
		// empty name is kept as is and turns off both reading and writing.
		if (!TextUtils.isEmpty(fileName) && !fileName.endsWith(".xml")) {
			this.fileName = fileName + ".xml";
		} else {
			this.fileName = fileName;
		}
	}

	public static ActivityChooserModel getInstance(Context context, String historyFileName) {
		synchronized (LOCK) {
			ActivityChooserModel dataModel = (ActivityChooserModel) sRegistries.get(historyFileName);
			if (dataModel == null) {
				dataModel = new ActivityChooserModel(context, historyFileName);
				sRegistries.put(historyFileName, dataModel);
			}
			synchronized(dataModel.lock) {
				// A read is scheduled at most once while readPending and historyChanged both hold;
				// both flags change first, so later calls skip scheduling it again.
				if (dataModel.readPending && dataModel.historyChanged) {
					dataModel.readPending = false;
					dataModel.historyRead = true;
					if (!TextUtils.isEmpty(dataModel.fileName)) {
						sExecutor.execute(new ReadHistoryTask(dataModel, (byte)0));
					}
				}
			}
			return dataModel;
		}
	}
	
	private boolean addHistoricalRecord(HistoricalRecord record) {
		boolean added;
		synchronized(lock) {
			added = historicalRecords.add(record);
			if (added) {
				historyChanged = true;
				// Trimming happens before the write and the sort, so both see at most historySize
				// records.
				trimHistory();
				synchronized(lock) {
					// A write is refused until getInstance has scheduled the initial read, which
					// is what sets historyRead.
					if (!historyRead) {
						throw new IllegalStateException("No preceding call to #readHistoricalData");
					}
					if (historyChanged) {
						historyChanged = false;
						// Clearing historyChanged and setting readPending lets a later getInstance
						// schedule a fresh read once the history is marked changed again.
						readPending = true;
						if (!TextUtils.isEmpty(fileName)) {
							sExecutor.execute(new PersistHistoryTask(ActivityChooserModel.this, (byte)0));
						}
					}
				}
				sortActivities();
			}
			return added;
		}
	}

	final void sortActivities() {
		synchronized(lock) {
			if (sorter == null || activities.isEmpty()) { 
				return;
			}
			// The sorter receives the activity list together with a read-only view of the history,
			// and observers are notified only after a sort has run.
			sorter.sort(activities, Collections.unmodifiableList(historicalRecords));
			notifyChanged();
		}
	}
	
	/**
	 * Removes records from the front, oldest first by insertion order. For example, with 53
	 * records and a limit of 50, the first 3 are removed. addHistoricalRecord calls this while
	 * holding lock.
	 */
	final void trimHistory() {
		final List historicalRecords = this.historicalRecords;
		final int recordCount = historicalRecords.size();
		final int trimLimit = recordCount - historySize;
		if (trimLimit <= 0) { 
			return;
		}
		this.historyChanged = true;
		for (int i=0; i<trimLimit; i++) {
			historicalRecords.remove(0);
		}
	}

	// Marks the history as changed; always returns true.
	static boolean markHistoryChanged(ActivityChooserModel model) {
		model.historyChanged = true;
		return true;
	}
	
	public final void setOnChooseActivityListener(ChooseListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds an explicit intent for the chosen entry by copying the current intent and setting the
	 * chosen component on it.
	 */
	public final Intent chooseActivity(int index) {
		ActivityRecord record = (ActivityRecord) activities.get(index);
		ComponentName chosenName = new ComponentName(record.resolveInfo.activityInfo.packageName, record.resolveInfo.activityInfo.name);
		Intent choiceIntent = new Intent(this.intent);
		choiceIntent.setComponent(chosenName);
		if (listener != null) {
			// A listener that returns true takes over the choice: null is returned and no history
			// record is added.
			if (listener.onChooseActivity()) {
				return null;
			}
		}
		// Each ordinary choice records the component at the current time with weight 1.0.
		addHistoricalRecord(new HistoricalRecord(chosenName, System.currentTimeMillis(), 1.0f));
		return choiceIntent;
	}
	
	public final ResolveInfo getDefaultActivity() {
		synchronized(lock) {
			if (!activities.isEmpty()) {
				// Index 0 is the first entry of the sorted list; an empty list yields null.
				return ((ActivityRecord) activities.get(0)).resolveInfo;
			}
		}
		return null;
	}
	
	public final void setDefaultActivity(int i) {
		ActivityRecord newDefaultActivity = (ActivityRecord) activities.get(i);
		ActivityRecord oldDefaultActivity = (ActivityRecord) activities.get(0);
		// The weight is the old default's weight minus the chosen entry's weight plus 5. For
		// example, 3 - 1 + 5 gives 7, and choosing index 0 itself gives 5.
		float weight = (oldDefaultActivity != null) ? (oldDefaultActivity.weight - newDefaultActivity.weight + 5.0f) : 1.0f;
		ComponentName defaultName = new ComponentName(newDefaultActivity.resolveInfo.activityInfo.packageName, newDefaultActivity.resolveInfo.activityInfo.name);
		addHistoricalRecord(new HistoricalRecord(defaultName, System.currentTimeMillis(), weight));
	}
}
