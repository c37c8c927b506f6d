/*
 * Runs the DNS-changing VPN as a foreground service. onStartCommand takes a server entry from the
 * Intent, or a fallback set, and starts a worker thread. That thread establishes a VPN interface
 * with a session name, a local address and the entry's primary IPv4 DNS server, then posts an
 * ongoing notification, saves the selection and waits. The worker polls the volatile keepRunning
 * flag, which the local "stop_kill" receiver and onDestroy clear, and then closes its channel and
 * the interface. Start and stop are announced by a global status broadcast; onDestroy clears the
 * saved selection and removes the notification.
 */
package mobi.brivazo.dnschanger.rs.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import mobi.brivazo.dnschanger.rs.AppConstants;
import mobi.brivazo.dnschanger.rs.EUGeneralClass;
import mobi.brivazo.dnschanger.rs.R;
import mobi.brivazo.dnschanger.rs.StartActivity;
import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;

public class DNSVpnService extends VpnService {

    /**
     * Created once in onCreate and reused by each worker thread to establish the interface.
     */
    VpnService.Builder builder;
    DNSDataModel dnsServerModel;
    String TAG = "DNSService";
    private Thread mThread;
    private ParcelFileDescriptor mInterface;
    /**
     * Volatile because the receiver and onDestroy clear it on the main thread while the worker
     * thread's loop reads it.
     */
    volatile boolean keepRunning = true;
    /**
     * Sent as the stopped flag of the final status broadcast in onDestroy; it is true after a
     * Disconnect request or a failed establish.
     */
    boolean reportStop = false;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by startForeground and cancelNotification, so both address the same notification.
     */
    int notificationId = 11;

    private void cancelNotification() {
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.cancel(notificationId);
    }

    /**
     * A global broadcast: stopped goes under isServiceStop and started under isServiceStart.
     */
    private void sendStatus(boolean stopped, boolean started) {
        Intent intent = new Intent("com.technoapps.dnschanger.chnageStatus");
        intent.putExtra(AppConstants.isServiceStop, stopped);
        intent.putExtra(AppConstants.isServiceStart, started);
        sendBroadcast(intent);
    }

    private void setNotification() {
        String channelID = getPackageName().concat("ANDROID_NOTIFICATION_DNS");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        // If the manager is unavailable, no notification is posted and startForeground is not
        // called.
        if (mNotificationManager != null) {

            int color = ContextCompat.getColor(this, R.color.colorPrimary);
            // From Android 8 (O) a notification must name a channel, so a low-importance one is
            // created; creating a channel that already exists is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(getString(R.string.app_name));
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    this, channelID);
            notificationBuilder.setContentTitle(getString(R.string.app_name) + " - Connected");
            // Shows the name and the primary address, or "Unspecified" when that address is empty.
            notificationBuilder.setContentText(dnsServerModel.getDnsName() + " : " + dnsServerModel.getDnsAddress());
            notificationBuilder.setOnlyAlertOnce(true);
            // The Disconnect action fires ActionReceiver, whose broadcast reaches stopBr and shuts
            // the service down.
            notificationBuilder.addAction(0,"Disconnect",actionButtonIntent());
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            notificationBuilder.setContentIntent(contentIntent());
            notificationBuilder.setSmallIcon(R.drawable.notification);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setColor(color);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setNotificationBuilder(notificationBuilder);
            Notification notification = notificationBuilder.build();
            startForeground(notificationId, notification);
        }
    }

    private void setNotificationBuilder(NotificationCompat.Builder notificationBuilder) {
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        notificationBuilder.setLocalOnly(true);
    }


    /**
     * Setting keepRunning to false (here or in onDestroy) ends the polling loop in the VPN
     * thread, which then closes the interface.
     */
    public BroadcastReceiver stopBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("stop_kill".equals(intent.getAction())) {
                // A missing extra counts as a stop that is not reported.
                reportStop = intent.getBooleanExtra(AppConstants.isServiceStop, false);
                keepRunning = false;
                stopSelf();
            }
        }
    };
    public PendingIntent actionButtonIntent(){
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // used there; earlier versions update an existing matching intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(this,1,new Intent(this, ActionReceiver.class),flags);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: ");
        builder = new VpnService.Builder();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered with the local manager, so only in-process broadcasts such as
        // ActionReceiver's reach it; onDestroy unregisters it.
        localBroadcastManager.registerReceiver(stopBr, new IntentFilter("stop_kill"));
    }

    /**
     * Ends the VPN thread's loop, clears the saved selection and reports the stop before the
     * receiver is unregistered.
     */
    @Override
    public void onDestroy() {
        keepRunning = false;
        AppPref.setSelectedDns(null, this);
        sendStatus(reportStop, false);
        cancelNotification();
        localBroadcastManager.unregisterReceiver(stopBr);
        super.onDestroy();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // With no intent (a sticky restart) or no model in it, the fallback server set is used
            // and a toast is shown; an exception thrown before the thread starts is caught below.
            if (intent != null && intent.getParcelableExtra(AppConstants.DNS_MODEL_TAG) != null) {
                try {
                    dnsServerModel = intent.getParcelableExtra(AppConstants.DNS_MODEL_TAG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                dnsServerModel = new DNSDataModel("Google DNS", "8.8.8.8", "8.8.4.4", "2001:4860:4860::8888", "2001:4860:4860::8844");
                EUGeneralClass.ShowErrorToast(this,
                        "Something went wrong try again (Default DNS Connected)!");
            }
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // establish returns null when the app is not prepared for VPN use or its
                        // VPN permission was revoked.
                        mInterface = builder
                                .setSession(getString(R.string.app_name))
                                .addAddress("192.168.0.1", 24)
                                .addDnsServer(dnsServerModel.getDnsAddress()).establish();
                        if (mInterface == null) {
                            // No VPN was set up, so the service reports a stop and ends.
                            reportStop = true;
                            stopSelf();
                            return;
                        }
                        // A UDP channel to a local port; protect routes its socket outside the
                        // VPN, so its traffic does not pass through the tunnel.
                        DatagramChannel tunnel = DatagramChannel.open();
                        tunnel.connect(new InetSocketAddress("127.0.0.1", 8087));
                        protect(tunnel.socket());
                        // Start is reported only after the interface and channel are up; then the
                        // service goes foreground and the entry is saved as the current selection.
                        sendStatus(false, true);
                        setNotification();
                        AppPref.setSelectedDns(dnsServerModel, DNSVpnService.this);
                        // Polls every 100 ms; the stop_kill receiver or onDestroy clears this flag.
                        while (keepRunning) {
                            //noinspection BusyWait
                            Thread.sleep(100);
                        }
                        // Reached only after keepRunning turns false; closing the interface lets
                        // the system tear the VPN down.
                        tunnel.close();
                        try {
                            if (mInterface != null) {
                                mInterface.close();
                                mInterface = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        // On any exception, including an interrupted sleep, the interface is
                        // closed and no status broadcast is sent from this path.
                        e.printStackTrace();
                        if (mInterface != null) {
                            try {
                                mInterface.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            mInterface = null;
                        }
                    } catch (Throwable t) {
                        // Errors that are not Exceptions also close the interface, but they are
                        // rethrown and end the thread.
                        try {
                            if (mInterface != null) {
                                mInterface.close();
                                mInterface = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        throw t;
                    }
                }
            }, "MyVpnRunnable");

            mThread.start();
        } catch (Exception e) {
            // A failure before the thread starts is only logged, and no VPN is set up for that
            // start.
            e.printStackTrace();
        }
        // START_STICKY asks the system to restart the service after it is killed; a restart may
        // pass a null intent, which takes the fallback server.
        return START_STICKY;
    }

    public PendingIntent contentIntent() {
        // Opens StartActivity when the notification is tapped; before Android 12 no flags are set.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE
                : 0;
        return PendingIntent.getActivity(this, 0, new Intent(getBaseContext(), StartActivity.class), flags);}
}
