/*
 * A manual driver that loads one buffered and one streamed audio file from fixed paths and calls
 * the Audio playback and property methods on each in turn, printing the objects only when
 * SimphyFrame.debugMode is true.
 */
package org.dornenor.simphy.audio;

import java.io.File;

import org.dornenor.simphy.audio.impl.AudioLoader;
import org.dornenor.simphy.SimphyFrame;

public class TestSound {
    public static void main(String[] args) {
        AudioLoader loader = new AudioLoader();
        Audio sound = loader.loadBuffered(new File("K:/bell.wav"));
        long id;
        id = sound.play(1);
        sound.stop();
        sound.setPitch(2);
        if (SimphyFrame.debugMode) System.out.println(sound);
        long id2 = sound.play(1);
        sound.setPan(-1);
        sound.setLooping(true);

        // The streamed object goes through the same Audio calls as the buffered one, including
        // play after stop and after pause.
        Audio music = loader.loadStream(new File("K:/128.mp3"));
        if (SimphyFrame.debugMode) System.out.println(music);
        music.setVolume(1);
        music.play();
        music.setLooping(true);
        music.stop();
        music.pause();
        music.play();
        music.isPlaying();
        music.isLooping();
        music.getPosition();

        loader.loadBuffered(new File("K:/rain.wav"));
        if (SimphyFrame.debugMode) System.out.println(music);
    }
}
