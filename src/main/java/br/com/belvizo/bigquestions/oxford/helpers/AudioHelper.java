/*
 * Provides the app's sound playback as a lazily created singleton. It preloads a fixed set of
 * short clips into a SoundPool, keyed by raw resource id, and keeps one MediaPlayer for the menu
 * background music. One-shot effects respect the "playFx" preference, while loops and background
 * music respect "playMusic"; both default to on. destroy releases both players and drops the
 * instance, so the next getInstance builds fresh ones.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import br.com.belvizo.bigquestions.R;

public class AudioHelper {

    private static AudioHelper ourInstance;
    /**
     * Maps a raw resource id to its SoundPool sample id; an id not loaded here maps to 0.
     */
    private SparseIntArray audios;
    private MediaPlayer bgMusic;
    private SoundPool soundPool;
    /**
     * Stream id of the most recent loop, used by stopLoop.
     */
    private int currentSound;
    private SharedPreferences sharedPreferences;

    private AudioHelper(Context context) {

        sharedPreferences = context.getSharedPreferences("br.com.belvizo.bigquestions.audios", Context.MODE_PRIVATE);

        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        AudioAttributes.Builder atributos = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        soundPoolBuilder.setAudioAttributes(atributos.build());
        // At most five effect streams play at once.
        soundPoolBuilder.setMaxStreams(5);
        soundPool = soundPoolBuilder.build();


        bgMusic = MediaPlayer.create(context, R.raw.bg_navmenu);

        audios = new SparseIntArray();
        // load returns sample ids right away while decoding continues in the background.
        audios.append(R.raw.achievement, soundPool.load(context, R.raw.achievement, 1));
        audios.append(R.raw.answer_right, soundPool.load(context, R.raw.answer_right, 1));
        audios.append(R.raw.answer_wrong, soundPool.load(context, R.raw.answer_wrong, 1));
        audios.append(R.raw.btn_back, soundPool.load(context, R.raw.btn_back, 1));
        audios.append(R.raw.btn_forward, soundPool.load(context, R.raw.btn_forward, 1));
        audios.append(R.raw.wheel_sound, soundPool.load(context, R.raw.wheel_sound, 1));
        audios.append(R.raw.question_intro, soundPool.load(context, R.raw.question_intro, 1));
        audios.append(R.raw.bg_navmenu_finale1, soundPool.load(context, R.raw.bg_navmenu_finale1, 1));
    }

    /**
     * The context is used only on the first call, which builds the instance.
     */
    public static AudioHelper getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AudioHelper(context);
        }

        return ourInstance;
    }

    public void playAudio(int id) {
        if (sharedPreferences.getBoolean("playFx", true)) {
            // The stream isn't kept: currentSound stays the loop's for stopLoop.
            soundPool.play(audios.get(id), 1, 1, 1, 0, 1f);
        }
    }

    public void playLoop(int id) {
        if (sharedPreferences.getBoolean("playMusic", true)) {
            // A loop count of -1 repeats until stopLoop is called.
            currentSound = soundPool.play(audios.get(id), 1, 1, 1, -1, 1f);
        }
    }

    public void stopLoop() {
        soundPool.stop(currentSound);
    }

    public void playAudioBg() {
        if (sharedPreferences.getBoolean("playMusic", true)) {
            try {
                // Restarts the track from the beginning on every call; any exception from the
                // player is swallowed.
                bgMusic.seekTo(0);
                bgMusic.start();
                bgMusic.setLooping(true);
            } catch (Exception e) {

            }
        }
    }

    public void stopAudioBg() {
        try {
            bgMusic.pause();
        } catch (Exception e) {

        }
    }

    /**
     * References to the old instance that callers still hold point at released players after this
     * call.
     */
    public void destroy() {
        soundPool.release();
        bgMusic.release();
        ourInstance = null;
    }
}
