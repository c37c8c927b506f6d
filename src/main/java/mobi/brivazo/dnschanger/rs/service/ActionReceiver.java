/*
 * Handles the notification's Disconnect button by sending a local "stop_kill" broadcast with the
 * stop flag set, which the VPN service's in-process receiver turns into a reported stop and
 * shutdown.
 */
package mobi.brivazo.dnschanger.rs.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mobi.brivazo.dnschanger.rs.AppConstants;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent_br = new Intent("stop_kill");
        intent_br.putExtra(AppConstants.isServiceStop, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent_br);
    }
}
