package mobi.brivazo.dnschanger.rs.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent_br = new Intent("stop_kill");
        // The key here must equal AppConstants.isServiceStop for the service to read true;
        // otherwise it reads its default false.
        intent_br.putExtra("isServiceStop", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent_br);
    }
}
