package io.cordova.gunstrader

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.util.Log
import java.io.IOException

/**
 * Finds the state that the fix lies in and, when it differs from the stored currentState,
 * opens MainActivity with newState so that the user is told of it.
 */
fun handleLocation(location: Location, context: Context) {
    val addresses = try {
        Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
    } catch (e: IOException) {
        Log.e("GunsHub", Log.getStackTraceString(e))
        return
    }
    val state = addresses?.firstOrNull()?.adminArea ?: return
    val prefs = context.getSharedPreferences(MyIntentService.PREFS_NAME, Context.MODE_PRIVATE)
    if (state != prefs.getString("currentState", null)) {
        context.startActivity(Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("newState", state))
    }
}
