/*
 * Starts activities either from a ready Intent or by resolving a class name under the app's
 * package at runtime. Both launch paths call ScreenTransition.prepare before start and wrap the
 * Intent in an IntentTask. When the resolved class is not an Activity, it is instantiated and
 * every declared method named runIntent is called with the activity instead.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {


	//  startIntentActivity
	public static void startIntentActivity(Activity activity, Intent intent) {

		ScreenTransition.prepare();
		ScreenTransition.start(activity, new IntentTask(activity, intent));
    }


	//  launchActivityByName

	public static void launchActivityByName(Activity activity, String className, String activityName) {

        // The class name is the app package plus the className argument; activityName only
        // appears in the not-found message.
        String fullClassName = activity.getPackageName() + "." + className;

        try {
            // The checked failures from forName, newInstance and invoke are caught at the end or
            // inside the loop, so the caller never sees them.
            Class<?> activityClass = Class.forName(fullClassName);

            if (Activity.class.isAssignableFrom(activityClass)) {
                Intent intent = new Intent(activity, activityClass);
                // FLAG_ACTIVITY_CLEAR_TOP makes Android finish the activities above an existing
                // instance of the target in the task rather than stacking a copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                ScreenTransition.prepare();
                ScreenTransition.start(activity, new IntentTask(activity, intent));
            } else {
                // Non-Activity class: invoke every method named "runIntent"
                Object instance = activityClass.newInstance();
                // getDeclaredMethods lists only methods declared on the class itself, not
                // inherited ones, in no guaranteed order. Several runIntent overloads therefore
                // run in an unspecified order.
                Method[] methods = activityClass.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            // The activity is the single argument. An exception thrown inside
                            // runIntent arrives wrapped in InvocationTargetException, is dropped,
                            // and the loop goes on.
                            method.invoke(instance, activity);
                        } catch (InvocationTargetException ignored) {
                            // ignored
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            String msg = "Unknown class '" + fullClassName + "' for '" + activityName + "' activity.";
        } catch (InstantiationException ignored) {
            // failed to instantiate
        } catch (IllegalAccessException e) {
            // illegal access
        }
    }
}
