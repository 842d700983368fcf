/*
 * Broadcast receiver whose onReceive ignores the context and intent it gets.
 */
package com.mibenix.taxiseguro.taxsur.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
