/*
 * Loads one piano sample per key into a SoundPool and plays them by key index, scaled to the
 * current music volume. A single instance is shared through getInstance and torn down by clear,
 * after which the next getInstance builds a fresh pool and reloads every sample. Loading runs in
 * the background: each load-complete callback bumps numLoaded, and loaded turns true once that
 * count reaches appData.numKeys. The map ties key indexes 0 to 44 to the sound ids that SoundPool
 * hands back.
 */
package hai.lior.vocaltrainer.Classes;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import hai.lior.vocaltrainer.R;

/**
 * SoundPool class
 * Load all the piano sounds, responsible to play all the sounds
 */
public class SoundManager {
	private SoundPool soundPool;
	private SparseArray<Integer> soundPoolMap;
	private AudioManager audioManager;
	/**
	 * Counts load-complete callbacks whatever their status, since the listener does not check it.
	 */
	protected int numLoaded = 0;
	/**
	 * Static, so muting applies to whichever instance exists and stays set across clear().
	 */
	public static boolean soundOff = false;
	private static SoundManager soundManager = null;
	protected AppData appData;
	/**
	 * Set only from the load listener; playSound does not consult it.
	 */
	protected boolean loaded = false;
	
	@SuppressWarnings("deprecation")
	public SoundManager(Context context) {
		// AppData comes first because numKeys both caps the pool's streams and defines when
		// loading is complete.
		appData = AppData.getInstance(context);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // check build
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib);
            // numKeys sets how many streams can sound at once; when more are requested, SoundPool
            // stops an existing stream to make room.
            builder.setMaxStreams(appData.numKeys);
            soundPool = builder.build();
        } else {
            // Both paths let up to numKeys sounds play at once.
            soundPool = new SoundPool(appData.numKeys, AudioManager.STREAM_MUSIC, 0);
        }

		soundPoolMap = new SparseArray<Integer>();
		// The listener is registered before any load call so no completion is missed.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){

			@Override
			public void onLoadComplete(SoundPool soundPool,
					int sampleId, int status) {
				numLoaded++;
				// when all sound loaded
				if(numLoaded == appData.numKeys) {
					loaded = true;
				}
			}
		});
		
		// Keys 0 to 44 map to samples in rising pitch order starting from the e2 resource; the
		// stored value is the sound id returned by load, not the resource id.
		soundPoolMap.put(0, soundPool.load(context, R.raw.e2, 1));
		soundPoolMap.put(1, soundPool.load(context, R.raw.f2, 1));
		soundPoolMap.put(2, soundPool.load(context, R.raw.f_2, 1));
		soundPoolMap.put(3, soundPool.load(context, R.raw.g2, 1));
		soundPoolMap.put(4, soundPool.load(context, R.raw.g_2, 1));
		soundPoolMap.put(5, soundPool.load(context, R.raw.a2, 1));
		soundPoolMap.put(6, soundPool.load(context, R.raw.a_2, 1));
		soundPoolMap.put(7, soundPool.load(context, R.raw.b2, 1));
		soundPoolMap.put(8, soundPool.load(context, R.raw.c3, 1));
		soundPoolMap.put(9, soundPool.load(context, R.raw.c_3, 1));
		soundPoolMap.put(10, soundPool.load(context, R.raw.d3, 1));
		soundPoolMap.put(11, soundPool.load(context, R.raw.d_3, 1));
		soundPoolMap.put(12, soundPool.load(context, R.raw.e3, 1));
		soundPoolMap.put(13, soundPool.load(context, R.raw.f3, 1));
		soundPoolMap.put(14, soundPool.load(context, R.raw.f_3, 1));
		soundPoolMap.put(15, soundPool.load(context, R.raw.g3, 1));
		soundPoolMap.put(16, soundPool.load(context, R.raw.g_3, 1));
		soundPoolMap.put(17, soundPool.load(context, R.raw.a3, 1));
		soundPoolMap.put(18, soundPool.load(context, R.raw.a_3, 1));
		soundPoolMap.put(19, soundPool.load(context, R.raw.b3, 1));
		soundPoolMap.put(20, soundPool.load(context, R.raw.c4, 1));
		soundPoolMap.put(21, soundPool.load(context, R.raw.c_4, 1));
		soundPoolMap.put(22, soundPool.load(context, R.raw.d4, 1));
		soundPoolMap.put(23, soundPool.load(context, R.raw.d_4, 1));
		soundPoolMap.put(24, soundPool.load(context, R.raw.e4, 1));
		soundPoolMap.put(25, soundPool.load(context, R.raw.f4, 1));
		soundPoolMap.put(26, soundPool.load(context, R.raw.f_4, 1));
		soundPoolMap.put(27, soundPool.load(context, R.raw.g4, 1));
		soundPoolMap.put(28, soundPool.load(context, R.raw.g_4, 1));
		soundPoolMap.put(29, soundPool.load(context, R.raw.a4, 1));
		soundPoolMap.put(30, soundPool.load(context, R.raw.a_4, 1));
		soundPoolMap.put(31, soundPool.load(context, R.raw.b4, 1));
		soundPoolMap.put(32, soundPool.load(context, R.raw.c5, 1));
		soundPoolMap.put(33, soundPool.load(context, R.raw.c_5, 1));
		soundPoolMap.put(34, soundPool.load(context, R.raw.d5, 1));
		soundPoolMap.put(35, soundPool.load(context, R.raw.d_5, 1));
		soundPoolMap.put(36, soundPool.load(context, R.raw.e5, 1));
		soundPoolMap.put(37, soundPool.load(context, R.raw.f5, 1));
		soundPoolMap.put(38, soundPool.load(context, R.raw.f_5, 1));
		soundPoolMap.put(39, soundPool.load(context, R.raw.g5, 1));
		soundPoolMap.put(40, soundPool.load(context, R.raw.g_5, 1));
		soundPoolMap.put(41, soundPool.load(context, R.raw.a5, 1));
		soundPoolMap.put(42, soundPool.load(context, R.raw.a_5, 1));
		soundPoolMap.put(43, soundPool.load(context, R.raw.b5, 1));
		soundPoolMap.put(44, soundPool.load(context, R.raw.c6, 1));

	}

	// get instance
	public static SoundManager getInstance(Context context) {
		if(soundManager == null) {
			soundManager = new SoundManager(context);
		}
		return soundManager;
	}
	
	// play the indexed sound
	public void playSound(int index) {
		if(!soundOff) {
			// Divides as float, so the result is the music stream level as a fraction of its
			// maximum; for example, 10 of 15 gives about 0.67, used for both channels.
			float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Priority 1, no looping and normal rate; an index missing from the map makes get
			// return null, which throws when unboxed to int.
			soundPool.play(soundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1.0f);
		}
	}

    // clear all
	public static void clear() {
        // Releases the pool's native resources and nulls the fields so the old instance holds
        // nothing; the next getInstance then constructs and reloads everything.
        if(soundManager != null) {
            soundManager.soundPool.release();
            soundManager.soundPool = null;
            soundManager.audioManager = null;
            soundManager.soundPoolMap = null;
        }

        soundManager = null;
	}
}
