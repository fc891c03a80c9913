/*
 * Checks MainActivity's launch and its state alert. A launch loads index.html into the WebView and
 * schedules the 30 s poll alarm, and it moves the task to the back only when cdvStartInBackground
 * is set. A start with newState shows the alert and schedules no alarm, then stores currentState
 * or leaves it unset depending on the button. BackgroundTest reuses alarm and assertPollsEvery.
 */
package io.cordova.gunstrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static ShadowAlarmManager.ScheduledAlarm alarm(Context context) {
        // Peeks without removing the alarm and gives null when none is scheduled, which
        // answerStateAlert relies on.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    static void assertPollsEvery(long interval, ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm counts elapsed time since boot and wakes the device when it fires.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(interval, alarm.getIntervalMs());
        assertEquals(MainActivity.AlarmReceiverActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void launchLoadsConfigPageAndStartsAlarm() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent background = new Intent(launcher).putExtra("cdvStartInBackground", true);
        // Both launches run in one test, so each one checks the alarm as it stands after that
        // launch.
        for (Intent start : new Intent[] {launcher, background}) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
            assertPollsEvery(30000, alarm(app));
            assertEquals(start == background, shadowOf(activity).isTaskMovedToBack());
        }
    }

    private SharedPreferences nativeStorage() {
        return app.getSharedPreferences(MyIntentService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Answers the state alert for Texas with the given button; returns whether the activity finished. */
    private boolean answerStateAlert(int button) {
        Intent start = new Intent(app, MainActivity.class).putExtra("newState", "Texas");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith(
                "You have entered Texas. Local gun laws might differ."));
        // A start with newState schedules no poll alarm, unlike a plain launch.
        assertNull(alarm(app));
        alert.getButton(button).performClick();
        // Idling runs what the button's click handler posted, so isFinishing reflects the answer.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing();
    }

    @Test
    public void stateAlertNoStoresStateAndFinishes() {
        assertTrue(answerStateAlert(DialogInterface.BUTTON_NEGATIVE));
        // Pressing No stores Texas as currentState, so a later Texas fix no longer opens the
        // alert, as AlarmReceiverTest shows.
        assertEquals("Texas", nativeStorage().getString("currentState", null));
    }

    @Test
    public void stateAlertOkFinishesAndStoresNothing() {
        assertTrue(answerStateAlert(DialogInterface.BUTTON_POSITIVE));
        // Pressing OK also finishes the activity but stores nothing, so the same state would still
        // differ from currentState on the next poll.
        assertFalse(nativeStorage().contains("currentState"));
    }
}
