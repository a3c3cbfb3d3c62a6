package com.torvono;

import org.junit.Test;

import java.nio.file.Files;

/**
 * Starts the game (README: mvn -q test -Dtest=Launcher): MagicWingdomActivity launched with the
 * store stand-in bound and window focus, a few frames of the GL thread's part, then what reached
 * the native game.
 */
public class Launcher extends GameTest
{
    @Test
    public void start() throws Exception
    {
        playFrames(startGame().get(), 3);
        System.out.println("Native game log (" + NDK_LOG + "):");
        Files.readAllLines(NDK_LOG).forEach(System.out::println);
    }
}
