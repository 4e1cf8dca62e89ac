/*
 * Plays a short beep from a raw resource when a barcode is scanned. The MediaPlayer is built and
 * prepared only if the ringer is in normal mode. If any setup step throws, player is reset to
 * null, so play() does nothing in silent or vibrate mode and after a failed setup.
 */
package com.welviro.oetouch.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welviro.oetouch.R;

/**
 * Plays a beep sound to indicate barcode scan success
 */
public class BeepPlayer {

    private MediaPlayer player;

    public BeepPlayer(Activity activity) {
        if (isRingerOn(activity)) {
            setupPlayer(activity);
        }
    }

    public void play() {
        if (player != null) {
            player.start();
        }
    }

    private boolean isRingerOn(Context context) {
        AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private void setupPlayer(Activity activity) {
        // While this activity is in front, the hardware volume keys control the music stream,
        // which is the stream the beep plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Rewinding when playback completes lets the next start() replay the beep from its
                // beginning.
                player.seekTo(0);
            }
        });


        AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
        try {
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            // The beep plays at one tenth of the stream volume on both channels.
            player.setVolume(0.1f, 0.1f);
            player.prepare();
        } catch (Exception e) {
            player = null;
        }
    }
}
