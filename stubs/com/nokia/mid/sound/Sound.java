/*
 * Stand-in for the Nokia UI API (com.nokia.mid.sound), written for this project.
 * It holds only the members that the game calls, and hands WAV data on to MMAPI.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    /** The type of WAV data, as the game passes it to the constructor and to init. */
    public static final int FORMAT_WAV = 5;

    private byte[] data;
    private Player player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /** Replaces the sound with new data; a playing sound is stopped first. */
    public void init(byte[] data, int type) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                // Closing a player that failed is of no consequence.
            }
            player = null;
        }
        this.data = data;
    }

    /**
     * Plays the sound loop times, 0 for ever. Hosts without sound output make MMAPI throw:
     * the sound then stays silent and the game goes on.
     */
    public void play(int loop) {
        try {
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                player.realize();
            }
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            player = null;
        }
    }
}
