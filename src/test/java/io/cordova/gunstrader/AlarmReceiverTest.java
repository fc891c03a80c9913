/*
 * Drives the broadcast that the poll alarm sends to MainActivity.AlarmReceiverActivity and checks
 * its two jobs. First, a geocoded state that differs from the stored currentState opens
 * MainActivity with a newState extra. Second, stored credentials lead to a login and a message
 * fetch against ServerStub, which post or cancel the new-messages notification. Before each test a
 * fresh ServerStub holds ann's account with two messages. The helpers then set credentials or a
 * fix, poll() sends the broadcast, and awaitLogs waits for replies that reach the main looper
 * later.
 */
package io.cordova.gunstrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Locale;

/** The alarm's broadcast: the location poll and the message poll. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodingService.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences nativeStorage =
            app.getSharedPreferences(MyIntentService.PREFS_NAME, Context.MODE_PRIVATE);
    private ServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new ServerStub();
        server.addUser("ann@example.com", "secret");
        server.addMessage("ann@example.com", "Is the rifle still for sale?");
        server.addMessage("ann@example.com", "Can you ship to Austin?");
        // The answer is a static field and would carry over from the last test. An empty list
        // gives no address, so no state alert is expected unless a test calls fixIn.
        GeocodingService.answer = Collections.emptyList();
    }

    @After
    public void stopServer() throws Exception {
        // stop() clears the proxy properties and restores the SSL factory that the constructor
        // replaced, so the next test's server starts from the default settings.
        server.stop();
    }

    private void poll() {
        app.sendBroadcast(new Intent(app, MainActivity.AlarmReceiverActivity.class));
        // Idling the main looper delivers the broadcast and runs the receiver, so the location
        // check is done when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the tag GunsHub has logged count messages at the given level. */
    private void awaitLogs(int level, int count) throws InterruptedException {
        // Checks every 10 ms for up to 10 s. It idles on each pass because ANRequest posts each
        // reply to the main looper, where the app's listener handles it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Counts are cumulative within a test: after two polls, awaitLogs(Log.DEBUG, 4) waits
            // for the second poll's two lines on top of the first poll's two.
            if (ShadowLog.getLogsForTag("GunsHub").stream().filter(l -> l.type == level).count() >= count) {
                return;
            }
        }
        throw new AssertionError("GunsHub logged too little: " + ShadowLog.getLogsForTag("GunsHub"));
    }

    private void credentials(String email, String pass) {
        nativeStorage.edit().putString("email", "\"" + email + "\"").putString("pass", "\"" + pass + "\"").commit();
    }

    private Notification newMessages() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(213546);
    }

    private void fixIn(String state) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(-97.74);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.US);
        address.setAdminArea(state);
        GeocodingService.answer = Collections.singletonList(address);
    }

    @Test
    public void newStateOpensStateAlert() {
        fixIn("Texas");
        poll();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Texas", started.getStringExtra("newState"));

        // With Texas stored as currentState, the next Texas fix matches it, so the second poll
        // starts nothing.
        nativeStorage.edit().putString("currentState", "Texas").commit();
        poll();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void geocoderFailureIsLoggedAndMessagesStillPolled() throws Exception {
        fixIn("Texas");
        // A null answer makes GeocodingService throw an IOException for the fix. The message poll
        // is still expected to run.
        GeocodingService.answer = null;
        credentials("ann@example.com", "secret");
        poll();
        assertNull(shadowOf(app).getNextStartedActivity());
        awaitLogs(Log.DEBUG, 2);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void newMessagesPostNotificationOnceThenCancel() throws Exception {
        credentials("ann@example.com", "secret");
        poll();
        awaitLogs(Log.DEBUG, 2);
        Notification notification = newMessages();
        assertEquals("Guns Trader", shadowOf(notification).getContentTitle().toString());
        assertEquals("New messages", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second poll finds the same two messages, and the notification is expected to be gone
        // afterwards.
        poll();
        awaitLogs(Log.DEBUG, 4);
        assertNull(newMessages());
        // Each poll logs in again before fetching. The host shown is the Host header,
        // server.example, and the path keeps the double slash that the app sends.
        assertEquals("[https://server.example//auth/establish, https://server.example//msg/to/me, "
                + "https://server.example//auth/establish, https://server.example//msg/to/me]", server.requests.toString());
    }

    @Test
    public void refusedLoginIsLoggedAndPostsNothing() throws Exception {
        credentials("ann@example.com", "wrong");
        poll();
        // The stub answers the wrong password with 401, which shows up as one ERROR line, and no
        // fetch follows.
        awaitLogs(Log.ERROR, 1);
        assertNull(newMessages());
        assertEquals("[https://server.example//auth/establish]", server.requests.toString());
    }

    @Test
    public void noCredentialsSendsNoRequest() {
        poll();
        // No waiting is needed: the missing credentials are logged during the broadcast itself,
        // before any request.
        assertTrue(ShadowLog.getLogsForTag("GunsHub").get(0).msg.startsWith("Email & pass NOT ok"));
        assertTrue(server.requests.isEmpty());
    }
}
