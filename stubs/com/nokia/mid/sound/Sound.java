package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API's Sound, the phone's sound device: it plays nothing and only
 * keeps whether it plays.
 */
public class Sound {

    public boolean playing;

    public Sound(byte[] data, int type) {
    }

    /**
     * Ignores loops, unlike the Nokia Sound.
     */
    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
