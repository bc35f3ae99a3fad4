/*
 * Robolectric tests that run MainActivity through its lifecycle and check pass-through, settings,
 * purchases and rating through views, public fields, shared preferences, toasts and dialogs.
 * Helpers grant the microphone permission, fake wired headphones through the shadow AudioManager,
 * and check the running state by both mRunning and the mic image. Preferences written by one
 * started activity are read by the next within a test, which proves that choices persist.
 */
package com.talteno.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same "Settings" file the dialog writes; tests preset keys here before starting an activity
     * so it reads them at creation.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);

    /**
     * setup() drives a new activity from creation to resume, so each call also counts one launch
     * for the rater.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startWithMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return start();
    }

    private static void plugHeadphones(MainActivity activity, boolean plugged) {
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Replaces the whole output list, so false leaves no device at all.
        shadowOf(audioManager).setOutputDevices(plugged ? Collections.singletonList(headphones) : Collections.emptyList());
    }

    private static void assertRunning(MainActivity activity, boolean running) {
        assertEquals(running, activity.mRunning);
        ImageView mic = activity.findViewById(R.id.imageView3);
        // Checks the image was created from the matching drawable, so field and UI must agree.
        assertEquals(running ? R.drawable.micappon : R.drawable.micappoff, shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    private static boolean volumeDown(MainActivity activity) {
        // Sends only a key-down event and returns whether the activity consumed it.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private void assertToast(int id) {
        // Runs posted main-thread work so the toast is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsAsLauncherUnpaidAndAsksForTheMicrophone() {
        // The launcher intent must resolve to MainActivity. A fresh, unpaid start shows the ad and
        // the cash button, has localSpeaker on and physicalKey off, asks for RECORD_AUDIO and
        // counts one launch.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cashButton).getVisibility());
        assertTrue(activity.localSpeaker);
        assertFalse(activity.physicalKey);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));
    }

    @Test
    public void playButtonNeedsMicrophoneAndHeadphonesThenTogglesPassThrough() {
        // Without the permission the play button starts nothing. With the permission but no
        // headphones it refuses with the noSpeaker toast.
        MainActivity denied = start();
        denied.findViewById(R.id.imageButton5).performClick();
        assertRunning(denied, false);

        MainActivity activity = startWithMicrophone();
        activity.findViewById(R.id.imageButton5).performClick();
        assertRunning(activity, false);
        assertToast(R.string.noSpeaker);

        plugHeadphones(activity, true);
        activity.findViewById(R.id.imageButton5).performClick();
        assertRunning(activity, true);
        activity.findViewById(R.id.imageButton5).performClick();
        assertRunning(activity, false);
    }

    @Test
    public void stopAndRestartWhileTheMicrophoneIsReadEndsTheOldWorker() throws Exception {
        // The fake source holds the first reading thread inside its read until released. The test
        // stops and restarts while that worker is blocked, then requires it to end once freed
        // while the new session keeps running.
        final AtomicReference<Thread> firstWorker = new AtomicReference<>();
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch readDone = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // compareAndSet lets only the first reading thread block; every later read,
                // including the restarted worker's, returns a full buffer at once.
                if (firstWorker.compareAndSet(null, Thread.currentThread())) {
                    reading.countDown();
                    try {
                        readDone.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return sizeInBytes;
            }
        });
        try {
            MainActivity activity = startWithMicrophone();
            plugHeadphones(activity, true);
            View play = activity.findViewById(R.id.imageButton5);
            play.performClick();
            // Waits up to five seconds until the first worker is inside the read.
            assertTrue(reading.await(5, TimeUnit.SECONDS));
            // Stop, then restart, both while the first worker is still blocked.
            play.performClick();
            play.performClick();
            readDone.countDown();
            // The join is bounded, so a worker that never ends fails the next assertion instead of
            // hanging.
            firstWorker.get().join(5000);
            assertFalse(firstWorker.get().isAlive());
            assertRunning(activity, true);
            // Stops the second worker so no reading thread outlives the test.
            play.performClick();
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void volumeDownTogglesOnlyWithPhysicalKeySetting() {
        // No headphones are plugged in this test, and with audioCheck off none are needed. Without
        // physicalKey the key is ignored and nothing starts.
        settings.edit().putBoolean("audioCheck", false).commit();
        MainActivity activity = startWithMicrophone();
        volumeDown(activity);
        assertRunning(activity, false);

        settings.edit().putBoolean("physicalKey", true).commit();
        activity = startWithMicrophone();
        // Once physicalKey is saved, the key is consumed and toggles pass-through.
        assertTrue(volumeDown(activity));
        assertRunning(activity, true);
        volumeDown(activity);
        assertRunning(activity, false);
    }

    @Test
    public void settingsDialogStopsPassThroughAndItsChangesActAndStay() {
        MainActivity activity = startWithMicrophone();
        plugHeadphones(activity, true);
        activity.findViewById(R.id.imageButton5).performClick();
        // Opening settings must stop the session; idling runs the pending fragment transaction so
        // the dialog can be found by its tag.
        activity.findViewById(R.id.settingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRunning(activity, false);

        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).getDialog();
        android.widget.CheckBox physicalKey = dialog.findViewById(R.id.physicalKey);
        android.widget.CheckBox audioCheck = dialog.findViewById(R.id.audioCheck);
        // Defaults shown are physicalKey off and audioCheck on; each click flips one.
        assertFalse(physicalKey.isChecked());
        assertTrue(audioCheck.isChecked());
        physicalKey.performClick();
        audioCheck.performClick();

        // With the headphones gone, the volume key still toggles, so both flipped settings act on
        // the live activity at once.
        plugHeadphones(activity, false);
        volumeDown(activity);
        assertRunning(activity, true);
        volumeDown(activity);
        assertRunning(activity, false);

        MainActivity restarted = start();
        assertTrue(restarted.physicalKey);
        assertFalse(restarted.localSpeaker);
    }

    @Test
    public void unpluggingHeadphonesOrLeavingStopsPassThrough() {
        MainActivity activity = startWithMicrophone();
        plugHeadphones(activity, true);
        activity.findViewById(R.id.imageButton5).performClick();
        // The audio-becoming-noisy broadcast must stop the session and show the speakerDisconnect
        // toast.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertToast(R.string.speakerDisconnect);
        assertRunning(activity, false);

        // Keeps the controller so the test can drive pause, which must also stop the session.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        plugHeadphones(controller.get(), true);
        controller.get().findViewById(R.id.imageButton5).performClick();
        controller.pause();
        assertRunning(controller.get(), false);
    }

    @Test
    public void cashShopUnlockButtonClosesDialog() {
        MainActivity activity = start();
        activity.findViewById(R.id.cashButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.cashImage).isShown());
        // Unlock closes the dialog; paid stays false because no purchase result has arrived.
        dialog.findViewById(R.id.unlock).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.paid);
    }

    @Test
    public void purchaseResultsUnlockOrToast() throws Exception {
        MainActivity activity = start();
        // An error result shows the purchaseerror toast and leaves the ad in place.
        BillingResult error = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();
        activity.onPurchasesUpdated(error, null);
        assertToast(R.string.purchaseerror);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A purchase for the product id unlock, given with an OK result, hides the ad and cash
        // button and saves paid.
        Purchase unlock = new Purchase("{\"productId\":\"unlock\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "signature");
        activity.onPurchasesUpdated(ok, Collections.singletonList(unlock));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cashButton).getVisibility());
        assertTrue(settings.getBoolean("paid", false));

        // Acknowledgement is a separate callback; an OK result shows the purchasepaid toast.
        activity.onAcknowledgePurchaseResponse(ok);
        assertToast(R.string.purchasepaid);

        MainActivity restarted = start();
        assertEquals(View.INVISIBLE, restarted.findViewById(R.id.adView).getVisibility());
        assertEquals(View.INVISIBLE, restarted.findViewById(R.id.cashButton).getVisibility());
    }

    @Test
    public void ratePromptComesAfterEnoughLaunchesAndDaysUntilNever() {
        SharedPreferences rater = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Six starts count launches one to six, under the seven needed, so none prompts despite
        // the old stamp.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L;
        rater.edit().putLong("date_firstlaunch", fourDaysAgo).commit();
        for (int i = 0; i < 6; i++) {
            start();
        }
        // The seventh launch meets the count, but a fresh stamp fails the three-day rule, so no
        // dialog has been shown at all.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis()).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        rater.edit().putLong("date_firstlaunch", fourDaysAgo).commit();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Choosing never, then idling so the click runs, writes the flag.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reset clears the last dialog, so a null result proves the ninth launch showed none.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateOpensTheStorePage() {
        // A stored count of six makes this start the seventh, and a stamp of one millisecond is
        // long past three days, so the dialog shows at once.
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1).commit();
        MainActivity activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate must open a view intent on the market URI for this package.
        assertEquals("market://details?id=com.talteno.myapplication", store.getDataString());
    }
}
