/*
 * Starts the firmware upgrade service when a Miracast display connects; a disconnect is only
 * logged.
 */
package com.teltario.amd.fwupgradetool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AMDFwUpgradeReceiver extends BroadcastReceiver {
	
	private static final String TAG = "AMDFirmwareUpgradeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Constants.ACTION_MIRACAST_DISPLAY_CONNECTED.equals(intent.getAction())) {
			android.util.Log.d(TAG, "Miracast connected");
			// The explicit class targets only that service. Each connect broadcast calls
			// startService again, so a running service receives another start request.
			Intent serviceIntent = new Intent().setClass(context, AMDFwUpgradeService.class);
			context.startService(serviceIntent);
		}
		else if (Constants.ACTION_MIRACAST_DISPLAY_DISCONNECTED.equals(intent.getAction())) {
			android.util.Log.d(TAG, "Miracast disconnected");		
		}
		
	}

}
