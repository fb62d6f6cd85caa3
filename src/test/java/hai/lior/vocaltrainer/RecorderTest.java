/*
 * Tests the microphone path. RecorderThread's static noteName and detectPitch are checked on fixed
 * numbers and synthetic buffers, and the recorder thread is checked inside FreeSingingActivity.
 * Other tests cover the RECORD_AUDIO permission flow and the alert shown when no sample rate is
 * accepted. The nested shadow replaces AudioRecord's minimum-buffer lookup for the one test that
 * needs it. Detection runs on the recorder thread, so the activity tests feed a pitch with sing
 * and poll with waitUntil instead of asserting at once.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.RecorderThread;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Random;

public class RecorderTest extends AppTestCase {

    /** A microphone that takes none of the sample rates. */
    @Implements(AudioRecord.class)
    public static class ShadowAudioRecordWithNoRate {
        /**
         * Returning ERROR_BAD_VALUE for every rate means no rate gets a usable buffer size, which
         * is the case that should raise the hardware alert.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    public void sungPitchesShowTheirNoteAndFrequency() throws Exception {
        grantMicrophone();
        final FreeSingingActivity activity = openFromMenu(R.id.actionsFreeSingingActivity);
        // With the permission already granted, the recorder thread is running as soon as the
        // activity opens.
        assertTrue(activity.thread_recorder.isAlive());
        final AppData appData = AppData.getInstance(activity);
        sing(appData.getKeybyNote("A4"));
        waitUntil("A4 is shown", () -> activity.gameInfoFragment.getNoteCircle().getText().toString().equals("A4"));
        // The frequency view shows plain numeric text, which is parsed here and compared within 1
        // Hz of A4.
        assertEquals(440.0, Double.parseDouble(text(activity.gameInfoFragment.getView(), R.id.frequency)), 1.0);

        sing(appData.getKeybyNote("F#2"));
        waitUntil("F#2 is shown", () -> activity.gameInfoFragment.getNoteCircle().getText().toString().equals("F#2"));
        // Equal-tempered F#2 is about 92.50 Hz, so a 0.5 Hz tolerance is enough.
        assertEquals(92.5, Double.parseDouble(text(activity.gameInfoFragment.getView(), R.id.frequency)), 0.5);

        // The thread is kept before pausing so the test can join it and check that it ended, with
        // the note circle reset to "-".
        RecorderThread thread = activity.thread_recorder;
        exercise.pause();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals("-", activity.gameInfoFragment.getNoteCircle().getText().toString());
    }

    @Test
    @Config(shadows = ShadowAudioRecordWithNoRate.class)
    public void noAcceptedSampleRateShowsTheHardwareAlert() throws Exception {
        grantMicrophone();
        openFromMenu(R.id.actionsFreeSingingActivity);
        // waitUntil polls until a dialog exists, because the alert comes from the recorder setup
        // rather than from the opening call itself.
        waitUntil("the alert shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hardware not supported", shadowOf(alert).getTitle().toString());
        assertTrue(alert.isShowing());
    }

    @Test
    public void permissionIsAskedDenialAlertsAndGrantStartsTheRecorder() throws Exception {
        FreeSingingActivity activity = openFromMenu(R.id.actionsFreeSingingActivity);
        // Without grantMicrophone beforehand, opening the activity must request exactly
        // RECORD_AUDIO and mark the activity as asking.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.askingPermission);

        String[] asked = {Manifest.permission.RECORD_AUDIO};
        // The permission result is delivered by calling the callback directly with the activity's
        // own request code.
        activity.onRequestPermissionsResult(BaseActivity.PERMISSIONS_REQUEST_RECORD_AUDIO, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Your recorder is needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A denial must leave no recorder thread.
        assertNull(activity.thread_recorder);
        // the next resume only clears the denial, the one after asks again
        exercise.pause().resume();
        assertFalse(activity.permissionDeclained);
        assertFalse(activity.askingPermission);
        // The second resume after the denial asks for the permission again.
        exercise.pause().resume();
        assertTrue(activity.askingPermission);

        // The permission is granted in the app as well, so any check made while starting the
        // recorder agrees with the granted result passed in.
        grantMicrophone();
        activity.onRequestPermissionsResult(BaseActivity.PERMISSIONS_REQUEST_RECORD_AUDIO, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(activity.thread_recorder);
        assertTrue(activity.thread_recorder.recording);
        assertFalse(activity.askingPermission);
    }

    @Test
    public void notesAreNamedByTheNearestEqualTemperedPitch() {
        // Names follow A4 = 440 Hz, with every other note found by rounding to the nearest
        // semitone.
        assertEquals("A4", RecorderThread.noteName(440));
        assertEquals("E2", RecorderThread.noteName(82.41));
        assertEquals("F#2", RecorderThread.noteName(92.5));
        assertEquals("B3", RecorderThread.noteName(246.94));
        assertEquals("C4", RecorderThread.noteName(261.63));
        assertEquals("C6", RecorderThread.noteName(1046.5));
        // a quarter tone sharp of A4 still rounds to A4, just past it to A#4
        assertEquals("A4", RecorderThread.noteName(452));
        // The boundary is 440 × 2^(1/24) ≈ 452.9 Hz, so 452 stays A4 and 454 becomes A#4.
        assertEquals("A#4", RecorderThread.noteName(454));
    }

    @Test
    public void onlyLoudClearBuffersGiveAPitch() {
        // SAMPLE_RATE / 10 samples is a tenth of a second of audio, and an all-zero buffer must
        // give 0, meaning no pitch.
        short[] buffer = new short[SAMPLE_RATE / 10];
        assertEquals(0, RecorderThread.detectPitch(buffer, buffer.length, SAMPLE_RATE), 0);
        // A 440 Hz tone with amplitude 20 is too quiet to count.
        fillTones(buffer, 20, 440, 0);
        assertEquals(0, RecorderThread.detectPitch(buffer, buffer.length, SAMPLE_RATE), 0);
        // The seed 1 makes the noise repeatable: Gaussian noise with a standard deviation of 6000
        // is loud but not periodic, so no pitch is found.
        Random random = new Random(1);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) (random.nextGaussian() * 6000);
        }
        assertEquals(0, RecorderThread.detectPitch(buffer, buffer.length, SAMPLE_RATE), 0);
        fillTones(buffer, 8000, 440, 0);
        // Passing a length of 500 limits analysis to the first 500 samples, which is too short to
        // give a pitch even for a loud tone.
        assertEquals(0, RecorderThread.detectPitch(buffer, 500, SAMPLE_RATE), 0);
        assertEquals(440, RecorderThread.detectPitch(buffer, buffer.length, SAMPLE_RATE), 1);
        // a strong second harmonic does not lift the pitch an octave
        fillTones(buffer, 4000, 110, 220);
        // fillTones makes the 220 Hz partial 1.5 times as strong (6000) as the 110 Hz fundamental
        // (4000).
        assertEquals(110, RecorderThread.detectPitch(buffer, buffer.length, SAMPLE_RATE), 0.5);
    }

    /**
     * The output is a sine of the given amplitude at the fundamental, plus a sine 1.5 times as
     * strong at the harmonic when that is non-zero. The peak can reach 2.5 × amplitude, which is
     * 10000 for amplitude 4000 and fits in a short before the truncating cast.
     */
    private static void fillTones(short[] buffer, double amplitude, double fundamental, double harmonic) {
        for (int i = 0; i < buffer.length; i++) {
            // t is the phase at sample i for 1 Hz, so multiplying it by a frequency gives that
            // tone's phase.
            double t = 2 * Math.PI * i / SAMPLE_RATE;
            buffer[i] = (short) (amplitude * Math.sin(fundamental * t) + (harmonic == 0 ? 0 : 1.5 * amplitude * Math.sin(harmonic * t)));
        }
    }
}
