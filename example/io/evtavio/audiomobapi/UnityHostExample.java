/*
 * Runs the plug-in once inside Robolectric, acting as Unity would. It assigns the current activity
 * and starts the API under the name "AudioMob". It then calls each API method and raises the
 * device events around those calls, printing every result. After events whose callbacks may be
 * queued on the main looper, it idles that looper so their effects land before the next read. At
 * the end it lists every UnitySendMessage call that was recorded, in the order sent.
 */
package io.evtavio.audiomobapi;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Unity's part once, with Robolectric as the phone: starts the plug-in, drives every job,
 * raises the device events a phone would, and prints each result and what Unity was sent.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnitysPart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the API is created and started; the test setup keeps the same order.
        UnityPlayer.currentActivity = activity;
        AndroidEvtaVioApi api = new AndroidEvtaVioApi();
        api.Start("AudioMob");
        // Shadow of the activity's audio manager; it exposes the last focus request, so the
        // example can call that request's listener itself.
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));

        // Volume.
        print("GetVolume()", api.GetVolume());
        api.SetVolume(0.5f);
        print("SetVolume(0.5); GetVolume()", api.GetVolume());

        // A system setting changes: the plug-in posts the volume.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), null);
        // Drains the main looper so any callback the notification queued runs now rather than
        // during a later idle.
        shadowOf(Looper.getMainLooper()).idle();

        // Audio focus: the system takes focus away while it is held.
        api.RequestAudioFocus();
        // Calls the listener the plug-in registered directly, as the system would on a permanent
        // focus loss while focus is held.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        api.AbandonAudioFocus();

        // Advertising ID, from the stand-in for Google Play services, fetched off the main thread.
        AdvertisingIdService adService = new AdvertisingIdService(false);
        // Maps this component name to adService, so a bindService call made by the plug-in
        // connects to this binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("com.google.android.gms", "AdvertisingIdService"), adService);
        // The fetch thread blocks until its connection arrives, and Robolectric delivers that
        // connection on the main looper. This thread therefore keeps idling that looper between 10
        // ms joins until the fetch ends. A plain join would leave the fetch waiting out its whole
        // connect timeout.
        Thread fetch = new Thread(api::FetchAdvertisingIdAsync);
        fetch.start();
        while (fetch.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            fetch.join(10);
        }
        // Read in this order: the tests show the ID is handed out once, after which both the flag
        // and the ID reset.
        print("GetAdvertisingIdFetchCompleted()", api.GetAdvertisingIdFetchCompleted());
        print("GetAdvertisingId()", api.GetAdvertisingId());

        // Shared preferences the game wrote.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("player", "Ada").putInt("level", 7).commit();
        print("HasSharedPreferenceValue(\"player\")", api.HasSharedPreferenceValue("player"));
        print("ReadSharedPreferenceStringValue(\"player\")", api.ReadSharedPreferenceStringValue("player"));
        print("ReadSharedPreferenceIntValue(\"level\")", api.ReadSharedPreferenceIntValue("level"));

        // Wired headphones are plugged in.
        audio.addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        // Lets any callback queued by adding the output device run before the headphone state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        print("AreHeadphonesConnected()", api.AreHeadphonesConnected());

        // On an LTE network of a named operator.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Example Mobile");
        print("GetNetworkType()", api.GetNetworkType());
        print("GetCarrierName()", api.GetCarrierName());

        // Device model.
        ShadowBuild.setModel("Example Phone");
        print("GetDeviceModel()", api.GetDeviceModel());

        // Entries appear in the order the plug-in sent them, each as game object, method and
        // message.
        System.out.println("Unity received:");
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  UnitySendMessage(" + message[0] + ", " + message[1] + ", \"" + message[2] + "\")");
        }
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
