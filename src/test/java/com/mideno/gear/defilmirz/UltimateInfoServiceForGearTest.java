/*
 * Tests drive UltimateInfoServiceForGear under Robolectric. An SAPeerAgent acts as the watch: it
 * asks the service for a connection, sends requests on the channel and collects the replies from a
 * per-channel queue. Each test starts the service after a sticky battery broadcast with level 57,
 * so every check on the level or on a reply's last field rests on that number. The shared
 * preferences file "MyPrefsFile" links the service and FrmActivity: requests write "qs", and the
 * screen reads it.
 */
package com.mideno.gear.defilmirz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.samsung.android.sdk.accessory.ForegroundStarter;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAForegroundWorker;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UltimateInfoServiceForGearTest {
    /**
     * Sends and receives both use the service's own channel id, so replies are polled from the
     * queue that the service's socket delivers to.
     */
    private static final int CHANNEL = UltimateInfoServiceForGear.HELLOACCESSORY_CHANNEL_ID;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file that FrmActivity reads; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);

    private UltimateInfoServiceForGear startService() {
        // The broadcast is sticky and sent before create, so level 57 is already available when
        // the service starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        // Only onCreate runs here; onStartCommand is never called.
        return Robolectric.buildService(UltimateInfoServiceForGear.class).create().get();
    }

    /**
     * The returned watch's getSocket is null when the service refused the connection.
     */
    private static SAPeerAgent connect(UltimateInfoServiceForGear service, int type, byte[] key) {
        SAPeerAgent watch = new SAPeerAgent(new SAAuthenticationToken(type, key));
        watch.requestServiceConnection(service);
        return watch;
    }

    private static SAPeerAgent connectWithoutAuthentication(UltimateInfoServiceForGear service) {
        // With this flag set to true, a token of type 0 with a null key still gets a connection,
        // as the next test checks.
        service.isAuthentication = true;
        return connect(service, 0, null);
    }

    private static String reply(SAPeerAgent watch) throws InterruptedException {
        // Waits up to five seconds and yields null when nothing came, so a missing reply can be
        // asserted as null.
        byte[] bytes = watch.receive(CHANNEL, 5000);
        return bytes == null ? null : new String(bytes);
    }

    private static String shownText(FrmActivity screen) {
        // setContentView puts the activity's TextView as the only child of the content frame.
        ViewGroup content = screen.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void serviceStartsInForegroundWithBatteryLevelAndKeepsRunningWithoutFramework() {
        UltimateInfoServiceForGear service = startService();
        assertEquals("sample_channel_01", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(57, UltimateInfoServiceForGear.level);
        // The test environment has no accessory framework installed, yet the service must not stop
        // itself.
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.onDestroy();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 12));
        // Running the main looper delivers the broadcast to any receiver still registered, so an
        // unchanged 57 shows that updates stop after onDestroy.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57, UltimateInfoServiceForGear.level);
    }

    @Test
    public void watchIsAcceptedAtOnceWhenAuthenticationIsSkipped() {
        SAPeerAgent watch = connectWithoutAuthentication(startService());
        assertTrue(watch.getSocket() instanceof UltimateInfoServiceForGear.HelloAccessoryProviderConnection);
    }

    @Test
    public void requestGetsSettingsAndBatteryAndStartsNothing() throws InterruptedException {
        UltimateInfoServiceForGear service = startService();
        // Worked example of the reply: fields are joined by "|:", each colour int becomes "#" plus
        // eight hex digits (0xffff0000 gives "#ffff0000"), and the battery level comes last.
        prefs.edit().putString("scrltxt", "hi").putInt("frames", 1).putInt("hands", 2).putInt("dates", 3)
                .putInt("digis", 4).putInt("format", 5).putInt("secs", 6).putInt("secds", 7)
                .putInt("colors", 0xffff0000).putInt("colors2", 0xff00ff00).commit();
        SAPeerAgent watch = connectWithoutAuthentication(service);
        watch.send(CHANNEL, "info".getBytes());
        assertEquals("hi|:1|:2|:3|:4|:5|:6|:7|:#ffff0000|:#ff00ff00|:57", reply(watch));
        // An "info" request also records "battery" as the asked-for section but opens no screen.
        assertEquals("battery", prefs.getString("qs", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void batteryxOpensScreenShowingBatteryLevel() {
        connectWithoutAuthentication(startService()).send(CHANNEL, "batteryx".getBytes());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FrmActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking checks that both flags are set and allows any others.
        assertEquals(flags, started.getFlags() & flags);
        // The screen reads "battery" from the preferences and the level 57, giving "Battery 57%".
        assertEquals("Battery 57%", shownText(Robolectric.buildActivity(FrmActivity.class, started).setup().get()));
    }

    @Test
    public void screenShowsNoLevelForAnotherSection() {
        prefs.edit().putString("qs", "weather").commit();
        // For any section other than "battery", the TextView stays empty.
        assertEquals("", shownText(Robolectric.buildActivity(FrmActivity.class).setup().get()));
    }

    @Test
    public void lostConnectionAloneIsRemovedAndGetsNoReply() throws InterruptedException {
        UltimateInfoServiceForGear service = startService();
        SAPeerAgent watch = connectWithoutAuthentication(service);
        for (int i = 0; i < 256; i++) {
            connectWithoutAuthentication(service); // more watches than a byte has values
        }
        // The socket is kept first, because disconnect clears the watch's socket before telling
        // the socket it was lost.
        SASocket socket = watch.getSocket();
        watch.disconnect(0);
        // 257 connections were made; only the lost one is removed from the map.
        assertEquals(256, service.mConnectionsMap.size());
        // The lost socket has no peer, so any send on it throws instead of delivering, and no
        // bytes arrive within 300 ms.
        socket.onReceive(CHANNEL, "info".getBytes());
        assertNull(watch.receive(CHANNEL, 300));
    }

    @Test
    public void watchIsAcceptedOnlyWithTheAppSigningKey() throws Exception {
        byte[] der = getClass().getResourceAsStream("/app-cert.der").readAllBytes();
        // Makes the test certificate the package's signing certificate, so the service can compare
        // a watch's key with it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(der)};
        byte[] key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey().getEncoded();
        UltimateInfoServiceForGear service = startService();

        // Type 1548 with the matching public key is accepted and answers requests.
        SAPeerAgent watch = connect(service, 1548, key);
        watch.send(CHANNEL, "info".getBytes());
        assertTrue(reply(watch).endsWith("|:57"));

        byte[] changed = key.clone();
        // Flipping the lowest bit of the last byte is enough to make the service refuse the key.
        changed[changed.length - 1] ^= 1;
        assertNull(connect(service, 1548, changed).getSocket());
        // The right key with another type is refused too.
        assertNull(connect(service, 1549, key).getSocket());
    }

    @Test
    public void bindingGivesTheService() {
        UltimateInfoServiceForGear service = startService();
        assertSame(service, ((UltimateInfoServiceForGear.LocalBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void workerStartsTheAgentService() throws Exception {
        Data input = new Data.Builder()
                .putString(ForegroundStarter.AGENT, UltimateInfoServiceForGear.class.getName()).build();
        // Runnable::run is the background executor, so any work handed to it runs at once on the
        // test thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                null, 0, 0, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new SAForegroundWorker(app, params).startWork().get());
        // The worker starts the class that its input data names under the AGENT key.
        assertEquals(UltimateInfoServiceForGear.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
