// Stand-in for the handset's tone player, a device: it plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }
}
