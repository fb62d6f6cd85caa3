/*
 * Base for Robolectric tests run in landscape that start the app from its menu and sing into a
 * fake microphone. Before each test it empties the static singleton fields of AppData, AdManager
 * and Server by reflection, clears SoundManager and the screen-off flag, sets
 * BaseActivity.TASK_MAX_TIME, and installs an AudioRecord source that synthesises a sine at
 * sungFrequency. Tests open screens with launchMain, openFromMenu or start, change the sung note
 * with sing while the recorder reads on its own thread, and let posted callbacks reach the views
 * with idle, idleFor or waitUntil. After each test the exercise's recorder and the menu's ad
 * manager are ended and the audio source removed.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AdManager;
import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.ScreenReceiver;
import hai.lior.vocaltrainer.Classes.Server;
import hai.lior.vocaltrainer.Classes.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the app as the launcher does, opens exercise screens from its menu, and sings into the
 * microphone: a sine at sungFrequency (0 is silence) fed to AudioRecord in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class AppTestCase {
    protected static final int SAMPLE_RATE = 44100;

    protected ActivityController<MainActivity> main;
    protected ActivityController<? extends BaseActivity> exercise;
    /**
     * Volatile because the test thread writes it and the recorder's reading thread reads it in
     * readInShortArray.
     */
    protected volatile double sungFrequency = 0;
    /**
     * Samples delivered so far, so each buffer continues the sine where the last one stopped.
     */
    private long phase = 0;

    @Before
    public void startProcess() throws Exception {
        // a fresh process: the app's singletons and statics start empty
        for (Class<?> c : new Class<?>[]{AppData.class, AdManager.class, Server.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields typed as their own class are reset, which are the singleton
                // instances; other statics keep their values.
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        SoundManager.clear();
        ScreenReceiver.wasScreenOff = false;
        BaseActivity.TASK_MAX_TIME = 25;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                double f = sungFrequency;
                for (int i = 0; i < size; i++) {
                    // An amplitude of 8000 gives a root mean square near 5657, far above
                    // RecorderThread's silence limit of 300, while frequency 0 writes zeros, which
                    // detectPitch reports as no pitch.
                    buffer[offset + i] = (short) (f == 0 ? 0 : 8000 * Math.sin(2 * Math.PI * f * (phase + i) / SAMPLE_RATE));
                }
                phase += size;
                try {
                    // The pause keeps the reading thread from spinning and gives the test thread a
                    // chance to change the note between buffers.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared, so the recorder thread
                    // can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void endProcess() {
        if (exercise != null) {
            // Ends the exercise's recorder before the audio source is cleared below.
            exercise.get().endRecorder();
        }
        if (main != null) {
            main.get().adManager.onDestroy();
        }
        ShadowAudioRecord.clearSource();
    }

    protected MainActivity launchMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    protected static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Clicks a menu entry and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    protected <T extends BaseActivity> T openFromMenu(int buttonId) throws Exception {
        if (main == null) {
            launchMain();
        }
        main.get().findViewById(buttonId).performClick();
        // The click only records the intent on the shadow; it is popped here and the screen built
        // from it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The class comes from the intent by name, so the returned type rests on the caller's T.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected <T extends BaseActivity> T start(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        exercise = controller;
        idle();
        return controller.get();
    }

    protected void sing(Key key) {
        // A null key means silence.
        sungFrequency = key == null ? 0 : key.frequency;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Real time, not looper time, because the recorder thread reads on the wall clock; each
        // round idles the looper so callbacks it posted reach the views.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting until " + what);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static int resOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    protected static SoundPool soundPool() throws Exception {
        Field f = SoundManager.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        // Reads the private sound pool of the SoundManager singleton.
        return (SoundPool) f.get(SoundManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    protected static boolean played(Key key) throws Exception {
        // The raw resource name comes from the note: "F#2" becomes "f_2".
        return shadowOf(soundPool()).wasResourcePlayed(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(key.note.toLowerCase().replace('#', '_'), "raw", "hai.lior.vocaltrainer"));
    }
}
