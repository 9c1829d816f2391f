/*
 * Relays an incoming broadcast to TimeBombService, marking the intent as coming from this receiver
 * and forwarding its millisecond value, then starts the service under a wake lock.
 */
package com.cybemex.schoolbell;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakefulReceiver extends WakefulBroadcastReceiver {
  public static final String ACTION_WAKEFUL_RESTART = "action_wakeful_restart";

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent restartServiceIntent = new Intent(context, TimeBombService.class);
    restartServiceIntent.putExtra(TimeBombService.EXTRAS_FROM_WAKEFUL_RECEIVER, true);
    // A broadcast without this extra yields 0, which is forwarded unchanged.
    long millis = intent.getLongExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 0);
    restartServiceIntent.putExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, millis);
    // The wake lock stays held until completeWakefulIntent is called with this intent.
    startWakefulService(context, restartServiceIntent);
  }
}
