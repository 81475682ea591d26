/*
 * Runs as an accessory-protocol provider service that answers a connected wearable peer with
 * watch-face settings. Connection requests go through authentication, where the token key must
 * equal this app's signing public key, and accepted sockets are kept in a map under increasing
 * ids. When a peer sends bytes, its socket reads settings from shared preferences, adds the latest
 * battery level kept by a broadcast receiver, and sends the joined string back on channel 162 from
 * a new thread. A request of "batteryx" also opens FrmActivity, and a lost connection removes its
 * map entry.
 */
package com.mideno.gear.defilmirz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;

import java.security.cert.X509Certificate;

public class UltimateInfoServiceForGear extends SAAgent {
    public static final String TAG = "UltmateInfoServiceForGear";
    /**
     * Channel that every reply from onReceive is sent on.
     */
    public static final int HELLOACCESSORY_CHANNEL_ID = 162;
    public static final int SERVICE_CONNECTION_RESULT_OK = 0;
    public Handler serviceHandler;

    /**
     * Created lazily on the first successful connection and keyed by the id each socket takes from
     * mNextConnectionId.
     */
    HashMap<Integer, HelloAccessoryProviderConnection> mConnectionsMap = null;
    int mNextConnectionId = 0;
    /**
     * Static so the inner socket class can read the latest value; it stays 0 until a battery
     * broadcast arrives.
     */
    static int level;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Falls back to 0 if the broadcast carries no level extra.
            level = intent.getIntExtra("level", 0);
        }
    };
    private final IBinder mBinder = new LocalBinder();
    /**
     * While false, every peer goes through authentication; nothing in this class sets it to true.
     */
    public Boolean isAuthentication = false;
    public Context mContext = null;

    public UltimateInfoServiceForGear() {
        // Passing the socket class lets the SDK create a HelloAccessoryProviderConnection for each
        // accepted connection, which the cast in onServiceConnectionResponse relies on.
        super(TAG, HelloAccessoryProviderConnection.class);
    }

    @Override
    public void onCreate() {
        // Paired with the unregister call in onDestroy.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        super.onCreate();

        // From API 26 a notification must name an existing channel, so the channel is created
        // before startForeground posts the notification on it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("sample_channel_01", "Defilmirz Watchface Service", NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(mChannel);

            startForeground(1, new Notification.Builder(getBaseContext(), "sample_channel_01")
                    .setContentTitle("UltmateInfoServiceForGear")
                    .setContentText("")
                    .setChannelId("sample_channel_01")
                    .build());
        }

        SA mAccessory = new SA();
        // On an unsupported device the service keeps running without accessory support; any other
        // failure stops the service.
        try {
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // Accessory SDK not supported on this device; ignored
        } catch (Exception e1) {
            e1.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {

        // peers are authenticated first unless isAuthentication is set, in which case requests are accepted directly
        if (!isAuthentication) {
            authenticatePeerAgent(peerAgent);
        } else {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        // Only tokens of type 1548 are checked; any other type, or a key that does not match,
        // leaves the request unaccepted.
        if (authToken.getAuthenticationType() == 1548) {
            mContext = getApplicationContext();
            byte[] localCert = getApplicationCertificate(mContext);
            boolean validationResult = false;

            // The key must have the same length as the local key, and any single differing byte
            // then clears the flag.
            if (authToken.getKey() != null && authToken.getKey().length == localCert .length){
                validationResult = true;
                for (int i = 0; i < authToken.getKey().length; i++){
                    if (authToken.getKey()[i] != localCert[i]) validationResult = false;
                }
            }
            if (validationResult){
                acceptServiceConnectionRequest(peerAgent);
            }
        }
    }

    /**
     * Returns the encoded public key of the app's first signing certificate, not the whole
     * certificate; the result is null when the context is null, no signatures are found, or the
     * lookup or parsing throws.
     */
    private static byte[] getApplicationCertificate(Context mContext) {
        if (mContext == null) return null;
        String packageName = mContext.getPackageName();
        byte[] signature = null;

        if (mContext != null) {
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null) return null;
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate c = (X509Certificate) cf.generateCertificate(new
                            ByteArrayInputStream(signatures[0].toByteArray()));
                    signature = c.getPublicKey().getEncoded();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        return signature;
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        // A failed result or a null socket is ignored, so no id is used up.
        if (result == SERVICE_CONNECTION_RESULT_OK && socket != null) {
            HelloAccessoryProviderConnection uHandler = (HelloAccessoryProviderConnection) socket;
            if(mConnectionsMap == null){
                mConnectionsMap = new HashMap<Integer, HelloAccessoryProviderConnection>();
            }
            // Each connection gets its own id, so no entry replaces another in the map.
            uHandler.mConnectionId = mNextConnectionId++;
            mConnectionsMap.put(uHandler.mConnectionId, uHandler);

        }
    }

    public class HelloAccessoryProviderConnection extends SASocket {
        /**
         * Set once in onServiceConnectionResponse and used to find and remove this socket's map
         * entry.
         */
        private int mConnectionId;

        public HelloAccessoryProviderConnection() {
            super(HelloAccessoryProviderConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
        }

        @Override
        public void onReceive(int channelId, final byte[] data) {

            // Settings are read again for each request, so values saved elsewhere show up in the
            // next reply.
            SharedPreferences prefs = UltimateInfoServiceForGear.this.getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            String request = new String(data);
            String sbs = prefs.getString("scrltxt", "");

            Integer sfr = prefs.getInt("frames", 0);
            Integer shnd = prefs.getInt("hands", 0);
            Integer sdat = prefs.getInt("dates", 0);
            Integer sdig = prefs.getInt("digis", 0);

            Integer sfmt = prefs.getInt("format", 0);
            Integer ssec = prefs.getInt("secs", 0);
            Integer sscd = prefs.getInt("secds", 0);
            Integer sclr = prefs.getInt("colors", 0);
            Integer sclt = prefs.getInt("colors2", 0);

            // getting color
            String c = "#" + Integer.toHexString(sclr);
            // toHexString gives unpadded two's-complement hex: -16777216 becomes #ff000000, while
            // 255 becomes #ff and 0 becomes #0.
            String ct = "#" + Integer.toHexString(sclt);

            // Every request stores "battery" under the qs key, whatever the request says.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("qs", "battery");
            editor.apply();

            // Only the exact string batteryx starts FrmActivity; NEW_TASK is needed to start an
            // activity from a service, and CLEAR_TOP removes activities above an existing
            // instance.
            if(request.equals("batteryx")){
                Intent vsInfoActivity = new Intent(UltimateInfoServiceForGear.this.getApplicationContext(), FrmActivity.class);
                vsInfoActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                vsInfoActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(vsInfoActivity);
            }

            // Fields are joined by "|:"; with scrltxt "Hi", every int setting 0 and level 80 the
            // reply is "Hi|:0|:0|:0|:0|:0|:0|:0|:#0|:#0|:80".
            final String msg = sbs + "|:" + sfr + "|:" + shnd + "|:" + sdat + "|:" + sdig + "|:" + sfmt + "|:" + ssec + "|:" + sscd + "|:" + c + "|:" + ct + "|:" + level;
            Log.d(TAG, request +" "+ msg);
            // Looks up this connection's own id. The result is null if the entry was removed, and
            // the reply is then dropped.
            final HelloAccessoryProviderConnection uHandler = mConnectionsMap.get(mConnectionId);

            if(uHandler == null){
                return;
            }

            // The send runs on a new thread, apart from the thread running this callback; an
            // IOException is only logged, and the peer then gets no reply.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uHandler.send(HELLOACCESSORY_CHANNEL_ID, msg.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            if(mConnectionsMap != null){
                // Ids come from a counter that only goes up, so this removes only this socket's
                // own entry.
                mConnectionsMap.remove(mConnectionId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local clients reach the service instance through LocalBinder.getService.
        return mBinder;
    }
    public class LocalBinder extends Binder {
        public UltimateInfoServiceForGear getService() {
            return UltimateInfoServiceForGear.this;
        }
    }
}
