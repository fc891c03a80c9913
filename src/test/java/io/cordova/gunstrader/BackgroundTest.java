/*
 * Checks two background entry points: a boot broadcast schedules the repeating poll alarm every
 * minute, and MyIntentService.startAction starts the service with the LISTEN action, which logs
 * handle when the service processes it.
 */
package io.cordova.gunstrader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Boot and the listen service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsMinuteAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot asks for 60000 ms, while a launch of MainActivity asks for 30000 ms.
        MainActivityTest.assertPollsEvery(60000, MainActivityTest.alarm(app));
    }

    @Test
    public void startActionStartsListenService() {
        MyIntentService.startAction(app, "a", "b");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("io.cordova.hellocordova.action.LISTEN", started.getAction());
        // Robolectric only records started services, so the intent is handed to onHandleIntent by
        // hand.
        Robolectric.buildIntentService(MyIntentService.class, started).create().get().onHandleIntent(started);
        assertEquals("handle", ShadowLog.getLogsForTag("MyIntentService").get(0).msg);
    }
}
