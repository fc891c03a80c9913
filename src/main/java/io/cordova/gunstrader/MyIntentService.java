package io.cordova.gunstrader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Queued background service that accepts only its listen action and, when run, just logs. Its
 * PREFS_NAME names the preferences file that MainActivity reads and writes.
 */
public class MyIntentService extends IntentService {
    private static final String ACTION_LISTEN = "io.cordova.hellocordova.action.LISTEN";
    static final String PREFS_NAME = "NativeStorage";
    private static final String URL = MainActivity.SERVER +"/msg/to/me";

    public MyIntentService() {
        super("MyIntentService");
        // With redelivery on, an intent whose handling is cut short by the process being killed is
        // delivered again on restart.
        setIntentRedelivery(true);
    }

    /**
     * Starts this service with the listen action. The parameters are ignored.
     */
    public static void startAction(Context context, String param1, String param2) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_LISTEN);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, or a null intent, are dropped.
            if (ACTION_LISTEN.equals(action)) {
                handleAction();
            }
        }
    }

    private void handleAction() {
        Log.d("MyIntentService", "handle");
        Log.d("MyIntentService", "handleEnd");
    }
}
