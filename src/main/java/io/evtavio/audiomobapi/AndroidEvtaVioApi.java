/*
 * Bridges Android audio and device state to a Unity scene through UnitySendMessage. Start must run
 * first: it caches the AudioManager and the music stream's maximum, creates the focus listener,
 * registers the device callback and the settings observer, and sets the flag the public volume and
 * focus methods check. Volume is exposed as a 0..1 fraction of the music stream, and each observed
 * settings change or audio device add/remove pushes the current fraction to the named Unity
 * object. Focus loss is reported the same way, but only while focus is held. The rest reads
 * default shared preferences, a one-shot advertising ID, network type, carrier and device model.
 */
package io.evtavio.audiomobapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Handles volume change events and makes them available to C#.
 */
public class AndroidEvtaVioApi implements OnSettingsChangeCallback {
    private static final String TAG = "EvtaVio";
    private static final String VOL_CHANGE_CALLBACK_MESSAGE = "VolumeChanged";
    private static final String LOST_AUDIO_FOCUS_CALLBACK_MESSAGE = "AudioFocusLost";
    /**
     * Passed as the flags argument of setStreamVolume; 0 sets no flags.
     */
    private static final int SET_VOL_SHOW_UI_FLAG = 0;

    private AudioManager audioManager = null;
    private AudioFocusRequest request = null;

    private AudioManager.OnAudioFocusChangeListener changeListener = null;

    private AudioDeviceCallback audioDeviceCallback;

    /**
     * False until the last step of Start, so a Start that throws partway leaves the volume and
     * focus methods inert.
     */
    private boolean setup = false;
    /**
     * Music stream maximum index, read once in Start; the divisor for GetVolume and the multiplier
     * for SetVolume.
     */
    private int maxVolume = 0;

    /**
     * Target object name for every UnitySendMessage call.
     */
    private String delegateClassName = "";

    /**
     * True between RequestAudioFocus and AbandonAudioFocus; focus callbacks outside that window
     * are ignored.
     */
    private boolean hasAudioFocus = false;
    /**
     * Written only by the device callback: a headphone-type device added sets it, and any
     * headphone-type device removed clears it.
     */
    private boolean isHeadphonesConnected = false;

    /**
     * Poll flag for FetchAdvertisingIdAsync, cleared again by the first successful
     * GetAdvertisingId read.
     */
    private boolean advertisingIdFetchCompleted;
    private String adId; // nullable, non-empty string if ID found.

    /**
     * Must be called before the volume and focus methods; until it completes they return 1 or do
     * nothing.
     */
    public void Start(String delegateClassName) throws Exception
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // The callback is built before it is registered; both steps need API 23 or later, where
        // AudioDeviceCallback exists.
        SetupAudioDeviceCallback();
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 )
        {
            // A null handler makes the platform deliver device callbacks on the main Looper.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }

        this.delegateClassName = delegateClassName;
        // Observes all system settings and their descendants, so any change, not only volume,
        // posts the current volume. new Handler() binds to the calling thread's Looper, so that
        // thread must have one.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
            new SettingsObserver(context, this, new Handler()));

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Routes platform focus changes into OnAudioFocusChange; the same instance is later passed
        // to request and abandon.
        changeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                OnAudioFocusChange(focusChange);
            }
        };
        setup = true;
    }

    @Override
    public void Callback() {
        // Invoked by SettingsObserver on each settings change.
        PostVolume();
    }

    /**
     * The lookup runs on the calling thread inside this call; success and failure both end with
     * the completed flag set.
     */
    public void FetchAdvertisingIdAsync()
    {
        // Cleared first so a poller sees "not done" while this fetch is in progress.
        advertisingIdFetchCompleted = false;

        try
        {
            AdvertisingIdClient.AdInfo info = AdvertisingIdClient.getAdvertisingIdInfo(
                UnityPlayer.currentActivity.getApplicationContext());
            // With ad tracking limited the ID is reported as empty, the same as when no ID is
            // found.
            adId = info.isLimitAdTrackingEnabled() ? "" : info.getId();
            advertisingIdFetchCompleted = true;
        }
        catch (Exception e)
        {
            // Any failure also yields an empty string rather than null.
            adId = "";
            advertisingIdFetchCompleted = true;
        }
    }

    public boolean GetAdvertisingIdFetchCompleted()
    {
        return advertisingIdFetchCompleted;
    }

    /**
     * One-shot read: returns "" until a fetch completes, then the ID once; a second call returns
     * "" until the next fetch finishes.
     */
    public String GetAdvertisingId()
    {
        if (!advertisingIdFetchCompleted)
        {
            return "";
        }

        advertisingIdFetchCompleted = false;
        return adId;
    }

    private int GetDeviceVolume()
    {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void SetDeviceVolume(int volume)
    {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, SET_VOL_SHOW_UI_FLAG);
    }

    /**
     * Example: with a maximum of 15 and a stream level of 5 this returns 5/15 ≈ 0.333.
     */
    public float GetVolume()
    {
        if (!setup)
            return 1;
        return (float) GetDeviceVolume() / maxVolume;
    }

    public void SetVolume(float volume)
    {
        if (!setup)
            return;

        // Out-of-range values are ignored, not clamped.
        if (volume < 0 || volume > 1)
        {
            return;
        }

        // Rounds up: 0.5 × 15 = 7.5 becomes level 8, which GetVolume then reads back as 8/15 ≈
        // 0.533; any fraction above 0 gives at least level 1.
        SetDeviceVolume((int) Math.ceil((double) volume*maxVolume));
    }

    public void RequestAudioFocus() {
        if (!setup)
            return;

        // Set before the request so a focus change delivered during the request is already
        // handled.
        hasAudioFocus = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Requests transient focus and keeps the request object, because
            // abandonAudioFocusRequest needs that same object.
            request =  new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener(changeListener).build();
            audioManager.requestAudioFocus(request);
        } else {
            // Older API levels use the listener-based requestAudioFocus.
            audioManager.requestAudioFocus(changeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

    }

    public void AbandonAudioFocus() {
        if (!setup)
            return;

        // Cleared first, so any focus change arriving afterwards is ignored.
        hasAudioFocus = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No request has been made on this path yet, so there is nothing to abandon.
            if (request == null) return;
            audioManager.abandonAudioFocusRequest(request);
        } else {
            // Older API levels use the listener-based abandonAudioFocus.
            if (changeListener == null) return;
            audioManager.abandonAudioFocus(changeListener);
        }

    }

    /**
     * Only the three loss kinds reach Unity, all as the same message; gains and any unlisted value
     * do nothing.
     */
    private void OnAudioFocusChange(int focusChange) {
        if (!hasAudioFocus) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_NONE:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                UnityPlayer.UnitySendMessage(delegateClassName, LOST_AUDIO_FOCUS_CALLBACK_MESSAGE, "");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;
        }
    }

    /**
     * Returns false for a null or empty key and on any exception, so false does not always mean
     * the key is absent.
     */
    public boolean HasSharedPreferenceValue(String persistentName){
        try {

            if (persistentName == null || persistentName.isEmpty()) {
                Log.i(TAG, "Can't check shared preference string, key is null or empty.");
                return false;
            }

            SharedPreferences sharedPref = GetSharedPreferences();
            return sharedPref.contains(persistentName);

        } catch (Exception e) {
            Log.i(TAG, "Failed to check if SharedPreference key exists: " + e.getMessage());
            return false;
        }
    }

    public String ReadSharedPreferenceStringValue(String persistentName){
        try {

            if (persistentName == null || persistentName.isEmpty()) {
                Log.i(TAG, "Can't read shared preference string, key is null or empty.");
                return null;
            }

            SharedPreferences sharedPref = GetSharedPreferences();
            // A missing key yields null; a stored non-string value makes getString throw, which
            // the catch turns into null.
            return sharedPref.getString(persistentName, null);

        } catch (Exception e) {
            Log.i(TAG, "Failed to read SharedPreference string: " + e.getMessage());
            return null;
        }
    }
    
    public int ReadSharedPreferenceIntValue(String persistentName){
        try {
        	
            if (persistentName == null || persistentName.isEmpty()) {
                Log.i(TAG, "Can't read shared preference string, key is null or empty.");
                return 0;
            }

            SharedPreferences sharedPref = GetSharedPreferences();
            // A missing key and a stored 0 both return 0; HasSharedPreferenceValue tells them
            // apart.
            if (!sharedPref.contains(persistentName)) {
                return 0;
            }

            // A stored non-int value throws ClassCastException, caught below and returned as 0.
            return sharedPref.getInt(persistentName, 0);

        } catch (Exception e) {
            Log.i(TAG, "Failed to read SharedPreference int: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Both branches open the same default preferences file; the name-based lookup needs API 24,
     * hence the version check.
     */
    private SharedPreferences GetSharedPreferences() {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
        }else {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Only builds the callback; Start registers it. Below API 23 the field stays null.
     */
    private void SetupAudioDeviceCallback(){
        try{
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 )
            {
                audioDeviceCallback = new AudioDeviceCallback() {
                    @Override
                    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                        try {
                            // Volume is posted before the scan, so Unity gets it even if
                            // inspecting a device throws.
                            PostVolume();
                            for (final AudioDeviceInfo device: addedDevices){
                                // Speakers and other device types leave the flag unchanged.
                                if (
                                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                    || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                                )
                                {
                                    isHeadphonesConnected = true;
                                }
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Failed to add an audio device: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                        try {
                            PostVolume();
                            for (final AudioDeviceInfo device: removedDevices){
                                if (
                                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                    || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                                )
                                {
                                    isHeadphonesConnected = false;
                                }
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Failed to remove an audio device: " + e.getMessage());
                        }
                    }

                };
            }
        }catch (Exception e){
            Log.i(TAG, "Failed to find an audio device: " + e.getMessage());
        }
    }

    /**
     * False until a headphone-type device has been reported as added.
     */
    public boolean AreHeadphonesConnected() {
        return isHeadphonesConnected;
    }

    /**
     * NetworkUtils already maps its own failures to "Unknown"; null here means the call itself
     * threw.
     */
    public String GetNetworkType() {
        try {
            return NetworkUtils.getNetworkType(UnityPlayer.currentActivity.getApplicationContext());
        } catch (Exception e) {
            Log.i(TAG, "Failed to retrieve the network information: " + e.getMessage());
            return null;
        }
    }

    /**
     * Depends on NetworkUtils' shared Wi-Fi flag, so the result follows the most recent
     * GetNetworkType call: null after a Wi-Fi result.
     */
    public String GetCarrierName() {
        try {
            return NetworkUtils.getCarrierName(UnityPlayer.currentActivity.getApplicationContext());
        } catch (Exception e) {
            Log.i(TAG, "Failed to retrieve the carrier name: " + e.getMessage());
            return null;
        }
    }

    public String GetDeviceModel() {
        try {
            return android.os.Build.MODEL;
        } catch (Exception e) {
            Log.i(TAG, "Failed to retrieve the device model: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the fraction as text, for example "0.33333334"; before Start GetVolume gives 1, sent
     * as "1.0".
     */
    private void PostVolume()
    {
        UnityPlayer.UnitySendMessage(delegateClassName, VOL_CHANGE_CALLBACK_MESSAGE, Float.toString(GetVolume()));
    }
}
