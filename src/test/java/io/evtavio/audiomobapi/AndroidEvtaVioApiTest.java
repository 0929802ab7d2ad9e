/*
 * Robolectric tests of AndroidEvtaVioApi, each beginning with an API started under the name "Game"
 * and an empty message list. Each test sets up a device condition through Robolectric shadows:
 * settings, focus callbacks, an advertising-ID binder, shared preferences, output devices, network
 * info or the build model. It then checks the API's return values and the exact UnitySendMessage
 * calls recorded. Helpers at the end build devices and network info, register the binder, and run
 * the ID fetch on another thread while the main looper keeps delivering the connection.
 */
package io.evtavio.audiomobapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidEvtaVioApiTest {
    private Activity activity;
    private ShadowAudioManager audio;
    private AndroidEvtaVioApi api;

    @Before
    public void startAsUnityDoes() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Assigned before the API starts, the same order the example uses.
        UnityPlayer.currentActivity = activity;
        audio = shadowOf(activity.getSystemService(AudioManager.class));
        api = new AndroidEvtaVioApi();
        api.Start("Game");
        // The message list is static and outlives each test; clearing it after Start leaves only
        // the messages each test itself causes.
        UnityPlayer.messages.clear();
    }

    // Start, and tell Unity of volume changes.

    @Test
    public void settingsChangeSendsVolumeToUnity() {
        api.SetVolume(0.5f);
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), null);
        // Idling the main looper runs what the notification queued; only then is the VolumeChanged
        // message recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The message carries the volume as GetVolume reads it back (0.53333336 after
        // SetVolume(0.5)), not the 0.5 that was requested.
        assertMessages(new String[] {"Game", "VolumeChanged", "0.53333336"});
    }

    // Read and set the music volume.

    @Test
    public void volumeIsSetAndReadAsRatio() {
        api.SetVolume(0.5f);
        // SetVolume(0.5) reads back as 0.53333336, so the stored level is not the exact requested
        // ratio; 0 reads back as exactly 0.
        assertEquals(0.53333336f, api.GetVolume(), 0);
        api.SetVolume(0);
        assertEquals(0, api.GetVolume(), 0);
    }

    @Test
    public void volumeOutsideRangeIsIgnored() {
        api.SetVolume(0.5f);
        // 1.5 and -0.1 both fall outside 0 to 1 and leave the level from SetVolume(0.5) in place.
        api.SetVolume(1.5f);
        api.SetVolume(-0.1f);
        assertEquals(0.53333336f, api.GetVolume(), 0);
    }

    @Test
    public void volumeAndFocusAreDefaultsBeforeStart() {
        AndroidEvtaVioApi unstarted = new AndroidEvtaVioApi();
        api.SetVolume(0.5f);
        // Before Start, GetVolume reports 1 even though the device volume was just set to about
        // half.
        assertEquals(1, unstarted.GetVolume(), 0);
        unstarted.SetVolume(1);
        unstarted.RequestAudioFocus();
        // Both instances share the device's audio manager. Since api still reads 0.53333336, the
        // SetVolume(1) from unstarted never reached it, and no focus request was made either.
        assertEquals(0.53333336f, api.GetVolume(), 0);
        assertNull(audio.getLastAudioFocusRequest());
    }

    // Audio focus.

    @Test
    public void focusLossWhileHeldTellsUnity() {
        api.RequestAudioFocus();
        // A transient loss is reported too, as AudioFocusLost with an empty message.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertMessages(new String[] {"Game", "AudioFocusLost", ""});
    }

    @Test
    public void focusGainIsIgnoredAndLossAfterAbandoningIsDropped() {
        api.RequestAudioFocus();
        // The listener is kept before abandoning, so it can still be called once focus is
        // released.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        api.AbandonAudioFocus();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // No arguments means no message at all: neither the gain nor the loss after abandoning is
        // reported.
        assertMessages();
    }

    // Advertising ID.

    @Test
    public void advertisingIdIsReturnedOnceAfterFetch() throws Exception {
        AdvertisingIdService service = registerAdvertisingIdService(false);
        fetchAdvertisingId();
        assertTrue(api.GetAdvertisingIdFetchCompleted());
        // The first read after completion returns the binder's ID; the next reads give false and
        // an empty string, so the result is handed out once.
        assertEquals(service.id, api.GetAdvertisingId());
        assertFalse(api.GetAdvertisingIdFetchCompleted());
        assertEquals("", api.GetAdvertisingId());
    }

    @Test
    public void advertisingIdIsEmptyWhenTrackingIsLimited() throws Exception {
        registerAdvertisingIdService(true);
        fetchAdvertisingId();
        assertTrue(api.GetAdvertisingIdFetchCompleted());
        // With tracking limited, the fetch still completes, but the ID comes back empty.
        assertEquals("", api.GetAdvertisingId());
    }

    @Test
    public void advertisingIdIsEmptyWithoutService() throws Exception {
        // Makes bindService return false for the service action, so AdvertisingIdClient throws;
        // the fetch still counts as completed, with an empty ID.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        fetchAdvertisingId();
        assertTrue(api.GetAdvertisingIdFetchCompleted());
        assertEquals("", api.GetAdvertisingId());
    }

    // Shared preferences.

    @Test
    public void sharedPreferenceValuesAreRead() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("player", "Ada").putInt("level", 7).commit();
        assertTrue(api.HasSharedPreferenceValue("player"));
        assertEquals("Ada", api.ReadSharedPreferenceStringValue("player"));
        assertEquals(7, api.ReadSharedPreferenceIntValue("level"));
        // Absent keys give false, null and 0 rather than throwing.
        assertFalse(api.HasSharedPreferenceValue("absent"));
        assertNull(api.ReadSharedPreferenceStringValue("absent"));
        assertEquals(0, api.ReadSharedPreferenceIntValue("absent"));
    }

    @Test
    public void emptyKeyAndNonIntValueGiveDefaults() {
        // Here level holds a string, so the int read must fall back to 0.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("level", "seven").commit();
        // An empty or null key gets the same defaults as an absent one.
        assertFalse(api.HasSharedPreferenceValue(""));
        assertNull(api.ReadSharedPreferenceStringValue(null));
        assertEquals(0, api.ReadSharedPreferenceIntValue(""));
        assertEquals(0, api.ReadSharedPreferenceIntValue("level"));
    }

    // Headphones.

    @Test
    public void headphonesAreConnectedAndVolumeIsSent() {
        api.SetVolume(0.5f);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_USB_HEADSET);
        // Adding a USB headset both sets the headphone state and sends the current volume to
        // Unity.
        audio.addOutputDevice(headset, true);
        assertTrue(api.AreHeadphonesConnected());
        assertMessages(new String[] {"Game", "VolumeChanged", "0.53333336"});
        audio.removeOutputDevice(headset, true);
        assertFalse(api.AreHeadphonesConnected());
        // A wired headset counts as headphones as well; removing it clears the state again.
        AudioDeviceInfo wiredHeadset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        audio.addOutputDevice(wiredHeadset, true);
        assertTrue(api.AreHeadphonesConnected());
        audio.removeOutputDevice(wiredHeadset, true);
        assertFalse(api.AreHeadphonesConnected());
    }

    @Test
    public void otherDevicesLeaveHeadphoneStateAlone() {
        // The built-in speaker does not count as headphones.
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), true);
        assertFalse(api.AreHeadphonesConnected());
        // Bluetooth A2DP counts as headphones. Removing an HDMI device that was never added leaves
        // the state set.
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), true);
        audio.removeOutputDevice(device(AudioDeviceInfo.TYPE_HDMI), true);
        assertTrue(api.AreHeadphonesConnected());
    }

    // Network type and carrier.

    @Test
    public void mobileNetworkGivesGenerationAndCarrier() {
        // LTE maps to "4G", and the operator name is returned as the carrier.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        assertEquals("4G", api.GetNetworkType());
        assertEquals("Carrier", api.GetCarrierName());
    }

    @Test
    public void wifiGivesNoCarrierUntilMobileAgain() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        // On Wi-Fi the carrier is null even though an operator name is set. Switching back to
        // mobile, here NR for "5G", brings the name back.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals("Wi-Fi", api.GetNetworkType());
        assertNull(api.GetCarrierName());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true);
        assertEquals("5G", api.GetNetworkType());
        assertEquals("Carrier", api.GetCarrierName());
    }

    @Test
    public void mobileSubtypesMapToGenerations() {
        // EDGE maps to "2G", HSPA+ to "3G" and an unknown subtype to "Unknown".
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        assertEquals("2G", api.GetNetworkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, true);
        assertEquals("3G", api.GetNetworkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, true);
        assertEquals("Unknown", api.GetNetworkType());
    }

    @Test
    public void disconnectedNetworkAndMissingOperatorGiveUnknown() {
        // A disconnected network gives "Unknown". With the network disconnected and the operator
        // name empty, the carrier is "Unknown", not the null seen on connected Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, false);
        assertEquals("Unknown", api.GetNetworkType());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("");
        assertEquals("Unknown", api.GetCarrierName());
    }

    // Device model.

    @Test
    public void deviceModelIsBuildModel() {
        // ShadowBuild sets the model for this test, and the API returns it unchanged.
        ShadowBuild.setModel("Model X");
        assertEquals("Model X", api.GetDeviceModel());
    }

    private void assertMessages(String[]... expected) {
        // Compares the whole list in order, so a missing, extra or reordered message fails.
        assertArrayEquals(expected, UnityPlayer.messages.toArray());
    }

    private AdvertisingIdService registerAdvertisingIdService(boolean limitAdTracking) {
        AdvertisingIdService service = new AdvertisingIdService(limitAdTracking);
        // Robolectric answers bindService for this component name with this binder, so the client
        // talks to the service made here.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        return service;
    }

    /** Fetches off the main thread, as Unity does, while the main looper delivers the connection. */
    private void fetchAdvertisingId() throws InterruptedException {
        Thread fetch = new Thread(api::FetchAdvertisingIdAsync);
        fetch.start();
        // A plain join would leave the client blocked until its connect timeout, because the
        // connection only arrives when this thread idles the main looper.
        while (fetch.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            fetch.join(10);
        }
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * DetailedState and availability are fixed; only State follows connected, so the disconnected
     * case differs from the others in that value alone.
     */
    private void setNetwork(int type, int subtype, boolean connected) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
