/*
 * Broadcast receiver whose onReceive throws UnsupportedOperationException for every intent
 * delivered to it.
 */
package com.mibenix.taxiseguro.taxsur.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
