// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound): plays its WAV bytes through
// javax.sound.sampled where the machine has a mixer, and quietly nothing where it has none.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class Sound {

    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;

    private final byte[] data;
    private Clip clip;

    public Sound(byte[] data, int type) {
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    public void play(int loops) {
        try {
            if (clip == null) {
                clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
            }
            clip.setFramePosition(0);
            clip.loop(loops - 1);
        } catch (Throwable noMixer) {
        }
    }

    public void stop() {
        if (clip != null) {
            clip.stop();
        }
    }
}
