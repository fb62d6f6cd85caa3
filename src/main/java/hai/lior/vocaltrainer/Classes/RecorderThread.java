package hai.lior.vocaltrainer.Classes;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import hai.lior.vocaltrainer.Interfaces.RecorderListener;

/**
 * Reads the microphone and reports the pitch of each loud, clear buffer as the nearest
 * equal-tempered note (A4 = 440 Hz), spelt like keys.json ("E2", "F#2" ... "C6"). Callbacks come
 * on this thread. The thread runs while recording is true; clearing it stops and releases the
 * microphone.
 */
public class RecorderThread extends Thread {

    private static final int[] SAMPLE_RATES = {44100, 22050, 16000, 11025, 8000};
    private static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    // A little around the keyboard's E2 (82 Hz) .. C6 (1047 Hz)
    private static final double MIN_FREQUENCY = 70;
    private static final double MAX_FREQUENCY = 1200;
    // Root mean square of 16-bit samples below which a buffer is silence
    private static final double MIN_LOUDNESS = 300;
    // Normalized autocorrelation a period must reach for the buffer to count as a clear pitch
    private static final double MIN_CLARITY = 0.8;

    public volatile boolean recording = false;
    private RecorderListener recorderCallback;

    public RecorderThread(Context context) {
        try {
            recorderCallback = (RecorderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RecorderListener");
        }
    }

    @Override
    public void run() {
        AudioRecord audioRecord = null;
        int sampleRate = 0;
        for (int rate : SAMPLE_RATES) {
            int minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize <= 0) {
                continue;
            }
            AudioRecord candidate = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, rate / 5));
            if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord = candidate;
                sampleRate = rate;
                break;
            }
            candidate.release();
        }

        // no recording configuration matches the hardware
        if (audioRecord == null) {
            recorderCallback.onRecordedError(-1);
            return;
        }

        // A tenth of a second, long enough for two periods of the lowest pitch
        short[] buffer = new short[Math.max(sampleRate / 10, 2 * (int) (sampleRate / MIN_FREQUENCY) + 2)];
        audioRecord.startRecording();
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            double frequency = detectPitch(buffer, read, sampleRate);
            if (frequency > 0) {
                recorderCallback.onRecorderMessage(noteName(frequency), Math.round(frequency * 10) / 10.0);
            }
        }
        audioRecord.stop();
        audioRecord.release();
    }

    /**
     * The fundamental frequency of the first count samples, or 0 for silence, noise or too few
     * samples. It takes the shortest lag whose normalized autocorrelation is a peak near the best
     * one, so a note's octaves above are not taken for it.
     */
    public static double detectPitch(short[] samples, int count, int sampleRate) {
        int minLag = (int) (sampleRate / MAX_FREQUENCY);
        int maxLag = (int) (sampleRate / MIN_FREQUENCY) + 1;
        if (count < 2 * maxLag) {
            return 0;
        }

        double energy = 0;
        for (int i = 0; i < count; i++) {
            energy += (double) samples[i] * samples[i];
        }
        if (Math.sqrt(energy / count) < MIN_LOUDNESS) {
            return 0;
        }

        int window = count - maxLag - 1;
        double head = 0;
        for (int i = 0; i < window; i++) {
            head += (double) samples[i] * samples[i];
        }
        double[] correlation = new double[maxLag + 2];
        double best = 0;
        for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
            double sum = 0, tail = 0;
            for (int i = 0; i < window; i++) {
                sum += (double) samples[i] * samples[i + lag];
                tail += (double) samples[i + lag] * samples[i + lag];
            }
            correlation[lag] = (head > 0 && tail > 0) ? sum / Math.sqrt(head * tail) : 0;
            if (lag >= minLag && lag <= maxLag) {
                best = Math.max(best, correlation[lag]);
            }
        }
        if (best < MIN_CLARITY) {
            return 0;
        }

        for (int lag = minLag; lag <= maxLag; lag++) {
            double c = correlation[lag];
            if (c >= 0.9 * best && c >= correlation[lag - 1] && c >= correlation[lag + 1]) {
                // parabola through the peak and its neighbours for a lag between samples
                double left = correlation[lag - 1], right = correlation[lag + 1];
                double curve = left - 2 * c + right;
                double shift = curve == 0 ? 0 : 0.5 * (left - right) / curve;
                return sampleRate / (lag + shift);
            }
        }
        return 0;
    }

    /**
     * The nearest equal-tempered note, A4 = 440 Hz: 440 gives "A4", 92.5 gives "F#2".
     */
    public static String noteName(double frequency) {
        int midi = (int) Math.round(69 + 12 * Math.log(frequency / 440.0) / Math.log(2));
        return NOTE_NAMES[midi % 12] + (midi / 12 - 1);
    }
}
