/*
 * Turns the phone into a live microphone amplifier. A tap or a volume-down press starts a
 * background thread that copies 16-bit mono PCM from an AudioRecord straight into a streaming
 * AudioTrack, and the same controls stop it. The mRunning flag, the two audio objects and the
 * noisy-audio receiver are shared state, and every stop path (toggle, settings, pause, headphone
 * unplug) tears them down in the same way. Startup loads preferences, shows or hides ads by the
 * saved paid flag, and connects the billing client, whose purchase callbacks set that flag and
 * persist it.
 */
package com.talteno.myapplication;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.BassBoost;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {


    /**
     * Both audio objects are created fresh on each start and released on each stop, so they are
     * only usable while mRunning is true.
     */
    public AudioTrack mPlayer;
    public AudioRecord mRecorder;
    /**
     * Recorder and player share this rate, so samples play back at the rate they were captured,
     * with no resampling.
     */
    final int SAMPLE_RATE = 44100;
    /**
     * Volatile because the copy thread reads it in its loop while the UI thread clears it; without
     * volatile the thread could keep seeing a stale true.
     */
    public volatile boolean mRunning = false;
    private AdView mAdView;

    /**
     * Loaded from the "physicalKey" preference (default false); when true, volume-down toggles the
     * amplifier.
     */
    public boolean physicalKey;
    /**
     * Loaded from "audioCheck" (default true); when true, starting is refused unless isHeadsetOn
     * finds an external output.
     */
    public boolean localSpeaker;

    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Registered only while audio runs, so each stop path must unregister it exactly once;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    public boolean paid = false;

    /**
     * Kept so a new message can cancel the one still on screen instead of queueing behind it.
     */
    public Toast toasty;
    FragmentManager fm = getSupportFragmentManager();

    /**
     * elapsedRealtime in milliseconds of the last accepted purchase tap; the initial zero lets the
     * first tap through.
     */
    private long mLastPurchaseClickTime = 0;

    /**
     * Product ids to look up; filled in onCreate before billing connects.
     */
    private List<String> mSkuList = new ArrayList<>();
    /**
     * Replaced by the details query result and stays empty until that query succeeds, in which
     * case purchase finds nothing to buy.
     */
    private List<SkuDetails> mSkuDetailsList = new ArrayList<>();
    private BillingClient mBillingClient;

    /**
     * Returns true as soon as any output device matches one of the listed external types; a phone
     * with only its built-in speaker and earpiece returns false, since neither type is listed.
     */
    private boolean isHeadsetOn()
    {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        //getDevices is only available from API 23 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Here only wired headsets and Bluetooth A2DP are detected.
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < devices.length; i++) {
                AudioDeviceInfo device = devices[i];
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            device.getType() == AudioDeviceInfo.TYPE_UNKNOWN ||
                            device.getType() == AudioDeviceInfo.TYPE_DOCK ||
                            device.getType() == AudioDeviceInfo.TYPE_LINE_ANALOG ||
                            device.getType() == AudioDeviceInfo.TYPE_LINE_DIGITAL ||
                            device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE ||
                            device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || // 4
                            device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || //3
                            device.getType() == AudioDeviceInfo.TYPE_AUX_LINE || //19
                            device.getType() == AudioDeviceInfo.TYPE_TV_TUNER || //17
                            device.getType() == AudioDeviceInfo.TYPE_IP || //20
                            device.getType() == AudioDeviceInfo.TYPE_HDMI || //9
                            device.getType() == AudioDeviceInfo.TYPE_HDMI_ARC || //10
                            device.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY //12
                    ) {
                        return true;
                    }
            }
        }
        return false;
    }
    /**
     * Asks for RECORD_AUDIO at launch with request code 1; when the permission is already granted
     * it does nothing.
     */
    public void getPermissions() {
        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.RECORD_AUDIO },1);
            return;
        }
    }

    /**
     * Toggle handler for the play button; view is never read, so dispatchKeyEvent can pass null.
     * Checks run in order: permission, then the external-output rule, then start or stop according
     * to mRunning.
     */
    public void initialize(View view) {

            // A tap that triggers the permission request does not start audio; once the permission
            // is granted, a later tap does.
            if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.RECORD_AUDIO },1);
                return;
            } else if(!isHeadsetOn() && localSpeaker) {
                if(toasty!=null) {
                    toasty.cancel();
                }
                toasty = Toast.makeText(getApplicationContext(), getString(R.string.noSpeaker), Toast.LENGTH_LONG);
                toasty.show();
            } else if ((mRunning == true)) {
                mRunning = false;
                ImageView micImage = findViewById(R.id.imageView3);
                micImage.setImageResource(R.drawable.micappoff);
                ImageButton putton = findViewById(R.id.imageButton5);
                putton.setImageResource(android.R.drawable.ic_media_play);
                mRecorder.release();
                mPlayer.release();
                unregisterReceiver(myNoisyAudioStreamReceiver);
            } else {
                mRunning = true;
                ImageView micImage = findViewById(R.id.imageView3);
                micImage.setImageResource(R.drawable.micappon);
                ImageButton putton = findViewById(R.id.imageButton5);
                putton.setImageResource(android.R.drawable.ic_media_pause);
                // Minimum sizes are in bytes, and 16-bit mono uses 2 bytes per sample; a 3584-byte
                // buffer, for example, holds 1792 samples, about 41 ms at 44100 Hz.
                final int mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                final int mBufferSizeplayer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                final byte[] mBuffer = new byte[mBufferSize];

                Log.v("MY AMP", "Buffer size:" + mBufferSize);

                mRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);

                int audioSessionId = mRecorder.getAudioSessionId();

                // Routes hardware volume keys to the music stream the player uses, so volume-up
                // adjusts the amplified output; volume-down may instead be taken by
                // dispatchKeyEvent.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, mBufferSizeplayer, AudioTrack.MODE_STREAM);

                // Effects attach to the recorder's session: echo cancellation and noise
                // suppression are switched on and automatic gain is switched off, each only where
                // the device offers it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if (AcousticEchoCanceler.isAvailable())
                    {
                        AcousticEchoCanceler echoCancel = AcousticEchoCanceler.create(audioSessionId);
                        echoCancel.setEnabled(true);
                        Log.d("Echo","Off");
                    }

                    if (NoiseSuppressor.isAvailable())
                    {
                        NoiseSuppressor noiseSuppress = NoiseSuppressor.create(audioSessionId);
                        noiseSuppress.setEnabled(true);
                        Log.d("Noise","Off");
                    }

                    if (AutomaticGainControl.isAvailable())
                    {
                        AutomaticGainControl gainControl = AutomaticGainControl.create(audioSessionId);
                        gainControl.setEnabled(false);
                        Log.d("Gain","Off");
                    }
                    // Bass boost attaches to the player's session with priority 1; 1000 is the top
                    // of BassBoost's 0 to 1000 strength scale.
                    BassBoost mBass = new BassBoost(1, mPlayer.getAudioSessionId());
                    mBass.setStrength((short)1000);
                }

                // Recording and playback start before the thread does, so its first check finds
                // the recorder in RECORDSTATE_RECORDING; otherwise the loop would exit at once.
                mRecorder.startRecording();
                mPlayer.play();

                // Registered only after a successful start, matching the unregister done on each
                // stop path.
                registerReceiver(myNoisyAudioStreamReceiver, intentFilter);

                // Local copies pin this session's objects to its thread, so a later start that
                // reassigns the fields cannot hand a new recorder to an old thread.
                final AudioRecord recorder = mRecorder;
                final AudioTrack player = mPlayer;
                Thread kickoff = new Thread() {
                    public void run() {
                        // Reads at most one buffer at a time and writes exactly the bytes read; a
                        // zero or negative read (an error code) is skipped rather than written.
                        while (mRunning && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            int read = recorder.read(mBuffer, 0, mBufferSize);
                            if (read > 0) {
                                player.write(mBuffer, 0, read);
                            }
                        }
                    }
                };
                kickoff.start();
            }
    }

    /**
     * Consumes only volume-down presses while physicalKey is set, turning each into a start/stop
     * toggle instead of a volume change; all other keys and key-up events go to the default
     * handling.
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event){
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (action == KeyEvent.ACTION_DOWN) && (physicalKey)) {
                initialize(null);
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
    }

    /**
     * Stops any running audio before opening settings, then passes the current flags under the
     * same keys that loadPrefs reads.
     */
    public void SettingsMenu(View view) {
        if((mRunning)) {
            mRecorder.release();
            mPlayer.release();
            mRunning = false;
            ImageView micImage = findViewById(R.id.imageView3);
            micImage.setImageResource(R.drawable.micappoff);
            ImageButton putton = findViewById(R.id.imageButton5);
            putton.setImageResource(android.R.drawable.ic_media_play);
            unregisterReceiver(myNoisyAudioStreamReceiver);
        }
        Bundle bundle = new Bundle();

        bundle.putBoolean("physicalKey", physicalKey);
        bundle.putBoolean("audioCheck", localSpeaker);

        InfoAndSettings settings = new InfoAndSettings();
        settings.setArguments(bundle);
        settings.show(fm, "Dialog Fragment");
    }

    /**
     * Defaults apply on first run: external-output check on, volume-key toggle off, not paid.
     */
    protected void loadPrefs()
    {
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        localSpeaker = settings.getBoolean("audioCheck",true);
        physicalKey = settings.getBoolean("physicalKey",false);
        paid = settings.getBoolean("paid",false);
    }

    /**
     * Only paid is written here; commit writes synchronously, so the flag is stored before gotPaid
     * returns.
     */
    protected void savePrefs()
    {
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("paid", paid);
        editor.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        if((mRunning)) {
            mRecorder.release();
            mPlayer.release();
            mRunning = false;
            ImageView micImage = findViewById(R.id.imageView3);
            micImage.setImageResource(R.drawable.micappoff);
            ImageButton putton = findViewById(R.id.imageButton5);
            putton.setImageResource(android.R.drawable.ic_media_play);
            unregisterReceiver(myNoisyAudioStreamReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Prefs must load before the ad branch, because that branch depends on paid.
        loadPrefs();

        // When unpaid, a banner is loaded; when paid, both the ad and the purchase button are
        // hidden.
        if (!paid) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
        else
        {
            ImageView cashBut = findViewById(R.id.cashButton);
            cashBut.setVisibility(View.INVISIBLE);
            AdView mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.INVISIBLE);
        }

        getPermissions();
        AppRater.app_launched(this);

        // The id must be in the list before setupBillingClient, because the details query runs
        // inside its connection callback.
        mSkuList.add("unlock");
        setupBillingClient();
        applyUpgrades();
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.purchaseerror, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Only PURCHASED purchases count, and pending ones are ignored here. The unlock is applied
     * before the acknowledgement, whose result arrives in onAcknowledgePurchaseResponse because
     * this activity is passed as the listener.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            applyPurchase(purchase);

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Toast.makeText(getApplicationContext(), R.string.purchasepaid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This activity is the purchase listener, so results of launchBillingFlow reach
     * onPurchasesUpdated.
     */
    private void setupBillingClient() {
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // After a successful connection, product details are fetched asynchronously and
                // owned purchases are read synchronously. Only acknowledged purchases whose first
                // SKU is "unlock" restore paid status, so a purchase still awaiting
                // acknowledgement does not count here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    getAvailableProducts();
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchaseList = purchasesResult.getPurchasesList();

                    if (purchaseList != null) {
                        for (Purchase purchase : purchaseList) {
                            if (purchase.isAcknowledged()) {
                                switch (purchase.getSkus().get(0)) {
                                    case "unlock":
                                        gotPaid();
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Does nothing if the client is not ready; a failed query leaves mSkuDetailsList unchanged.
     */
    private void getAvailableProducts() {
        if (mBillingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(mSkuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mSkuDetailsList = skuDetailsList;
                    }
                }
            });
        }
    }

    public void purchase(final String id) {
        // Prevent users from clicking "buy" too fast
        if (SystemClock.elapsedRealtime() - mLastPurchaseClickTime < 3000) {
            return;
        }
        mLastPurchaseClickTime = SystemClock.elapsedRealtime();

        // Find SkuDetails using id
        SkuDetails productDetails = null;
        // Linear search over the fetched details; if the id was never returned, the method stops
        // without any feedback.
        for (SkuDetails skuDetails : mSkuDetailsList) {
            if (id.equals(skuDetails.getSku())) {
                productDetails = skuDetails;
                break;
            }
        }
        if (productDetails == null) {
            return;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(productDetails)
                .build();

        // The outcome comes back later through onPurchasesUpdated.
        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }

    private void applyUpgrades() {
    }

    /**
     * Only the first SKU of the purchase is checked; ids other than "unlock" have no effect.
     */
    private void applyPurchase(final Purchase purchase) {
        switch (purchase.getSkus().get(0)) {
            case "unlock":
                gotPaid();
                break;
        }
    }

    /**
     * Repeated calls leave the same state: the flag is set, both views are hidden and the flag is
     * saved.
     */
    public void gotPaid()
    {
        paid = true;
        AdView mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.INVISIBLE);
        ImageView cashBut = findViewById(R.id.cashButton);
        cashBut.setVisibility(View.INVISIBLE);
        savePrefs();
    }

    public void cashShop(View view) {
        final Dialog dialog = new Dialog(this);
        // requestFeature must come before setContentView, which otherwise throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cashshopdialog_fragment);
        ImageView imageView = dialog.findViewById(R.id.cashImage);

        LinearLayout.LayoutParams lp;
        // Both sizes derive from screen height, so on a 1920-pixel-high display the image becomes
        // 960 by 480.
        int width = android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels/2;
        int height = android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels/4;

        lp = new LinearLayout.LayoutParams(width,height);
        imageView.setLayoutParams(lp);

        Button unlock = dialog.findViewById(R.id.unlock);
        unlock.setText("$");
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first closes the dialog before the billing screen opens; purchase may
                // still ignore this tap under its 3-second rule.
                dialog.dismiss();
                purchase("unlock");
            }
        });

                dialog.show();
    }

    /**
     * Fires when output is about to become noisy, for example when headphones are unplugged. It is
     * registered only while audio runs, so the audio fields are live when it releases them and
     * unregisters itself.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                mRecorder.release();
                mPlayer.release();
                mRunning = false;
                ImageView micImage = findViewById(R.id.imageView3);
                micImage.setImageResource(R.drawable.micappoff);
                ImageButton putton = findViewById(R.id.imageButton5);
                putton.setImageResource(android.R.drawable.ic_media_play);
                unregisterReceiver(myNoisyAudioStreamReceiver);
                if(toasty!=null) {
                    toasty.cancel();
                }
                toasty = Toast.makeText(getApplicationContext(), context.getString(R.string.speakerDisconnect), Toast.LENGTH_LONG);
                toasty.show();
            }
        }
    }
}
