package com.dravinex.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dravinex.camera.service.CallListenerService;

/**
 * Receiver that listens for device boot and app update events to start the CallListenerService.
 * Only works on Android 13 and below. On Android 14+, service starts when app is opened.
 */
public final class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches no case, so nothing starts.
		String action = intent.getAction();
		int sdk = Build.VERSION.SDK_INT;
		Log.d("BootReceiver", "onReceive action=" + action + ", Android version=" + sdk);

		// On Android 14+, let the service start when user opens the app instead
		if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			Log.d("BootReceiver", "Skipping boot receiver on Android 14+. Service will start when app is opened.");
			return;
		}

		// On Android 13 and below, we can start the service directly
		if (action != null) {
			// All three actions share one path. Each falls through to the same start check.
			switch (action) {
				case Intent.ACTION_BOOT_COMPLETED:
				case Intent.ACTION_LOCKED_BOOT_COMPLETED:
				case Intent.ACTION_MY_PACKAGE_REPLACED:
					try {
						SharedPreferences prefs = context.getSharedPreferences("new_vision_prefs", Context.MODE_PRIVATE);
						// A missing key reads as false, so the service stays off until both flags
						// have been saved as true.
						boolean isVolunteer = prefs.getBoolean("is_volunteer", false);
						boolean isAvailable = prefs.getBoolean("volunteer_availability", false);
						
						Log.d("BootReceiver", "Boot/Update detected: isVolunteer=" + isVolunteer + 
							", isAvailable=" + isAvailable);
						
						if (isVolunteer && isAvailable) {
							Log.d("BootReceiver", "Starting CallListenerService after reboot/update (Android 13 and below)");
							CallListenerService.start(context);
						} else {
							Log.d("BootReceiver", "Not starting service: volunteer=" + isVolunteer + ", available=" + isAvailable);
						}
					} catch (Exception e) {
						Log.e("BootReceiver", "Failed to start CallListenerService on boot: " + e.getMessage(), e);
					}
					break;
			}
		}
	}
}
