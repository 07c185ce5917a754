/*
 * Holds the sleep timer's state in static fields shared by the timer button and the Receiver, so
 * it lasts only as long as the process.
 */
package com.dravevio.quran.ghamdi.util;

/**
 * Sleep-timer flags: timerFired is set when the timer is armed, and the Receiver clears it and
 * sets stopped when the timer goes off.
 */
public class PlayerState {
    public static boolean timerFired = false;
    public static boolean stopped = false;
}
