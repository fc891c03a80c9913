/*
 * Device stand-in for the README's start command: Robolectric plays the phone. It starts the app from
 * its launcher icon with the server stand-in up, lets the alarm fire once, opens each activity that the
 * app starts and prints what a user would see. The phone's state comes from stubs/phone.properties.
 */
package io.cordova.gunstrader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodingService.class)
public class Phone {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Properties settings = new Properties();
        try (Reader in = new FileReader("stubs/phone.properties")) {
            settings.load(in);
        }
        ServerStub server = new ServerStub();
        for (String[] user : pairs(settings.getProperty("users", ""))) {
            server.addUser(user[0], user[1]);
        }
        for (String[] message : pairs(settings.getProperty("messages", ""))) {
            server.addMessage(message[0], message[1]);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(MyIntentService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("email", settings.getProperty("email"))
                .putString("pass", settings.getProperty("pass"))
                .commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(settings.getProperty("latitude")));
        fix.setLongitude(Double.parseDouble(settings.getProperty("longitude")));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.US);
        address.setAdminArea(settings.getProperty("state", ""));
        // A real Geocoder looks the address up from the coordinates. Here the state from
        // phone.properties is the answer for any fix, and an empty or missing state gives an empty
        // list.
        GeocodingService.answer = address.getAdminArea().isEmpty()
                ? Collections.<Address>emptyList() : Collections.singletonList(address);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Page loaded: " + shadowOf(page).getLastLoadedUrl());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarms).peekNextScheduledAlarm().operation;
        System.out.println("Alarm fires: " + shadowOf(alarm).getSavedIntent());
        // A real AlarmManager keeps firing a repeating alarm at its interval. Here the alarm's
        // PendingIntent is sent by hand just once, so exactly one poll happens.
        alarm.send();
        settle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Opens: " + next + " " + next.getExtras());
            Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : new ArrayList<>(shadowOf(notifications).getAllNotifications())) {
            System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
        }
        server.stop();
    }

    /** Splits "a:b|c:d" into its pairs. */
    private static List<String[]> pairs(String list) {
        List<String[]> pairs = new ArrayList<>();
        for (String item : list.split("\\|")) {
            if (item.contains(":")) {
                pairs.add(item.split(":", 2));
            }
        }
        return pairs;
    }

    /** Runs the main looper until the app has logged nothing new for a second, 15 s at the most. */
    private static void settle() throws InterruptedException {
        int seen = -1;
        long end = System.currentTimeMillis() + 15000;
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 1000
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogs().size() != seen) {
                seen = ShadowLog.getLogs().size();
                quiet = System.currentTimeMillis();
            }
        }
    }
}
