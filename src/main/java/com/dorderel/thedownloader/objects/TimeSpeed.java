package com.dorderel.thedownloader.objects;

/**
 * One speed sample in KB/s and when it was taken. A sample counts for the average only while it
 * is younger than MAX_AGE.
 */
public class TimeSpeed {
    private static final long MAX_AGE = 5000;
    private final int speed;
    private final long time;

    public TimeSpeed(int speed) {
        this.speed = speed;
        this.time = System.currentTimeMillis();
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isOk() {
        return System.currentTimeMillis() - time <= MAX_AGE;
    }
}
