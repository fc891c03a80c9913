/*
 * Hosts the Cordova web app and runs a background poll. When started with a "newState" extra,
 * onCreate only shows a dialog about the entered state and finishes on any answer. Otherwise it
 * loads the web content and arms a repeating alarm that sends broadcasts to AlarmReceiverActivity.
 * Each broadcast reads the last GPS fix and passes it to LocationSolverKt. It then logs in with
 * the email and password stored in the shared preferences and uses the returned key to fetch the
 * message list, whose hash, kept in the same preferences, decides whether a "New messages"
 * notification is posted or cancelled.
 */
package io.cordova.gunstrader;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;

public class MainActivity extends CordovaActivity {
    /**
     * Base URL for both the login and the message endpoints, also read by MyIntentService.
     */
    static final String SERVER = "https://server.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A non-null newState means the activity was started to prompt about a state change
            // rather than to show the app.
            final String currentState = extras.getString("newState");
            if (currentState != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                final SharedPreferences sharedPreferences =
                        getSharedPreferences(MyIntentService.PREFS_NAME, MODE_PRIVATE);
                builder.setMessage(
                        "You have entered " + currentState + ". Local gun laws might differ.\n" +
                        "Would you like to receive reminders for "+currentState+"?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @SuppressLint("ApplySharedPref")
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the No answer stores the state under currentState in the
                                // shared preferences; commit() writes synchronously, so the value
                                // is saved before finish() closes the activity.
                                sharedPreferences.edit().putString("currentState", currentState).commit();
                                finish();
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Dismissing without a button also finishes, so the activity does not
                            // stay open behind the dialog.
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        }).setTitle("Alert");

                AlertDialog alert = builder.create();
                alert.show();
                // Returning here skips loadUrl and the alarm setup, so a prompt launch neither
                // shows the web app nor re-arms polling.
                return;
            } else if (extras.getBoolean("cdvStartInBackground", false)) {
                // A background start still loads the app and arms the alarm below; only the task
                // is moved behind others.
                moveTaskToBack(true);
            }
        }

        loadUrl(launchUrl);

        // Restart the repeating alarm that polls location and messages in the background
        Intent intent = new Intent(this, AlarmReceiverActivity.class);
        // Request code 1234 and the same receiver class match the PendingIntent MyReceiver builds,
        // so cancel() removes whichever of the two alarms was set last before a new one is set.
        PendingIntent pi = PendingIntent.getBroadcast(this, 1234, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        // The first broadcast fires at once, since the start time is now on the elapsed clock, and
        // then every 30000 ms, that is every 30 seconds, waking the device if needed; MyReceiver
        // sets the same alarm at 60000 ms.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30000, pi);
    }

    /**
     * Receiver for the repeating alarm; each call does one location hand-off and one
     * login-and-fetch cycle.
     */
    public static class AlarmReceiverActivity extends BroadcastReceiver {
        private static final int NOTIFICATION_ID = 213546;

        @Override
        public void onReceive(Context context, Intent intent) {
            @SuppressLint("MissingPermission")
            Location location = null;
            try {
                // Only the last cached GPS fix is read and no new fix is requested, so this is
                // null when none exists.
                location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException notGranted) {
                // no location permission yet: the messages are still polled
            }
            // The networking library is set up on every broadcast and shut down again in the
            // finally block.
            AndroidNetworking.initialize(context);
            if (location != null) {
                LocationSolverKt.handleLocation(location, context);
            }
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(MyIntentService.PREFS_NAME, MODE_PRIVATE);
                // Missing values default to the text null, which the check below treats like
                // absence; double quotes are stripped from the stored values before use.
                String email = sharedPreferences.getString("email", "null").replaceAll("\"", "");
                String pass = sharedPreferences.getString("pass", "null").replaceAll("\"", "");

                if (!email.equals("null") && !pass.equals("null")) {
                    // Credentials go in query, body and path parameters at once; the response is
                    // read as a JSON array whose first element is the session key.
                    AndroidNetworking.post(SERVER+"/auth/establish")
                            .addQueryParameter("email", email)
                            .addBodyParameter("email", email)
                            .addBodyParameter("password", pass)
                            .addPathParameter("email", email)
                            .addPathParameter("password", pass)
                            .setTag("GunsHub")
                            .setPriority(Priority.MEDIUM)
                            .build().getAsJSONArray(new JSONArrayRequestListener() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // An empty array makes get(0) throw; the catch below logs it and
                                // no message fetch follows.
                                String uuid = response.get(0).toString();
                                Log.d("GunsHub", "UUID received");
                                handleAfterLogin(uuid, context);
                            } catch (Exception ex) {
                                Log.e("GunsHub", Log.getStackTraceString(ex));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e("GunsHub", Log.getStackTraceString(anError.fillInStackTrace()));
                        }
                    });
                } else {
                    Log.d("GunsHub", "Email & pass NOT ok: "+email);
                }
            } catch (Exception exc) {
                Log.e("GunsHub", Log.getStackTraceString(exc));
            } finally {
                AndroidNetworking.shutDown();
            }
        }

        /**
         * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result
         * means one for MainActivity under NOTIFICATION_ID still exists, which is taken as the
         * notification still showing.
         */
        private boolean isNotificationVisible(Context ctx) {
            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            return PendingIntent.getActivity(ctx, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_NO_CREATE) != null;
        }

        /**
         * Fetches the message list with the key from the login response and compares its hash with
         * the one stored under lastMsgLength.
         */
        private void handleAfterLogin(String uuid, final Context currContext) {
            AndroidNetworking.post(SERVER+"/msg/to/me")
                    .addBodyParameter("key", uuid)
                    .setTag("GunsHub")
                    .setPriority(Priority.MEDIUM)
                    .build().getAsJSONArray(new JSONArrayRequestListener() {
                @Override
                public void onResponse(JSONArray data) {
                    Log.d("GunsHub", "data: "+data.toString());
                    SharedPreferences prefs = currContext.getSharedPreferences(MyIntentService.PREFS_NAME, MODE_PRIVATE);
                    // A hash of the message list is stored to detect new messages
                    int lastHash = prefs.getInt("lastMsgLength", 0);
                    // The hash covers the whole JSON text, so any change in content or order
                    // counts as new; two different lists sharing a hash would go unnoticed.
                    int hash = data.toString().hashCode();
                    // Example: an empty list "[]" has length 0 and goes to the else branch, as
                    // does a non-empty list whose hash equals the stored one; in both cases any
                    // shown notification is cancelled.
                    if (data.length() > 0 && (lastHash != hash)) {
                        // The hash is stored before the visibility check, so a list first seen
                        // while a notification is up is not announced again later.
                        prefs.edit().putInt("lastMsgLength", hash).apply();
                        if (isNotificationVisible(currContext)) {
                            Log.e("GunsHub", "notification visible, skipping new notification");
                        } else {
                            // Clicking opens MainActivity; using NOTIFICATION_ID as the identifier
                            // ties this notification to the cancel call below.
                            PugNotification.with(currContext)
                                    .load()
                                    .priority(Notification.PRIORITY_HIGH)
                                    .title("Guns Trader")
                                    .message("New messages")
                                    .largeIcon(R.mipmap.icon)
                                    .smallIcon(R.mipmap.icon)
                                    .flags(Notification.DEFAULT_ALL)
                                    .click(MainActivity.class)
                                    .onlyAlertOnce(true)
                                    .autoCancel(true)
                                    .identifier(NOTIFICATION_ID)
                                    .simple()
                                    .build();
                        }
                    } else {
                        PugNotification.with(currContext).cancel(NOTIFICATION_ID);
                    }
                }

                // Fetch failures are ignored, leaving the stored hash and any notification
                // unchanged.
                @Override
                public void onError(ANError anError) {
                }
            });
        }
    }
}
