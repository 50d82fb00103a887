/*
 * Plays one-off sounds from a raw resource or a file, each on its own MediaPlayer that releases
 * itself on completion. It also plays queued files one at a time: addToQueue appends, playQueue
 * starts the chain only when no queued file is playing, and each completion starts the next file.
 * The queue and its current player are static state guarded by the class lock. The volume is read
 * from the settings when each sound or queue step starts.
 */
package net.evledex.ultinavi.classes;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;

import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Plays the app's sounds and the voice files of the guidance, at the volume of the settings
 * (volume index 0 is mute). Queued files play one after another.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    private static final ArrayList<String> queue = new ArrayList<String>();
    /**
     * Non-null while a queued file is playing; playQueue tests it so that a second call does not
     * start a parallel chain.
     */
    private static MediaPlayer queuePlayer = null;

    public static void playSound(int rawResId) {
        float volume = UserSettings.getAudioVolumeValue();
        if (volume <= 0) return;
        MediaPlayer player = MediaPlayer.create(sbNaviApplication.getAppContext(), rawResId);
        // MediaPlayer.create gives null when the resource cannot be played, and then nothing
        // happens.
        if (player != null) start(player, volume, null);
    }

    public static void playSound(String filePath) {
        float volume = UserSettings.getAudioVolumeValue();
        if (filePath == null || volume <= 0) return;
        MediaPlayer player = prepared(filePath);
        if (player != null) start(player, volume, null);
    }

    /**
     * Drops only the waiting files; a file already playing runs to its end and then finds the
     * queue empty.
     */
    public static synchronized void emptyQueue() {
        queue.clear();
    }

    public static synchronized void addToQueue(String filePath) {
        if (filePath != null) queue.add(filePath);
    }

    public static synchronized void playQueue() {
        if (queuePlayer == null) playNextInQueue();
    }

    private static synchronized void playNextInQueue() {
        // Cleared first, so that if no file below plays, the next playQueue call can start the
        // chain again.
        queuePlayer = null;
        float volume = UserSettings.getAudioVolumeValue();
        while (!queue.isEmpty()) {
            String filePath = queue.remove(0);
            // When muted, each waiting file is removed without playing, which drains the whole
            // queue.
            if (volume <= 0) continue;
            MediaPlayer player = prepared(filePath);
            // A file that fails to prepare is skipped, and the loop tries the next one.
            if (player != null) {
                queuePlayer = player;
                start(player, volume, new Runnable() {
                    @Override
                    public void run() {
                        playNextInQueue();
                    }
                });
                // Only one file plays at a time; the rest wait for the completion callback.
                return;
            }
        }
    }

    private static MediaPlayer prepared(String filePath) {
        MediaPlayer player = new MediaPlayer();
        // prepare runs synchronously on the calling thread.
        try {
            player.setDataSource(filePath);
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + filePath, e);
            // Released on failure so that no half-set-up player stays open.
            player.release();
            return null;
        }
    }

    private static void start(MediaPlayer player, float volume, final Runnable onDone) {
        player.setVolume(volume, volume);
        // The completion listener releases the player, so a player must not be touched after it
        // completes.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                if (onDone != null) onDone.run();
            }
        });
        player.start();
    }
}
