package com.syvoLio.bl;

/**
 * Maximum and integer mean of the speeds of an overspeeding interval. The base speed is the first
 * sample: base 90, then 100 and 110 added, gives max 110 and avg 100.
 */
public class SpeedStatistic {
    private int maxSpeed;
    private long speedSum;
    private int samples;

    public SpeedStatistic(int baseSpeed) {
        maxSpeed = baseSpeed;
        speedSum = baseSpeed;
        samples = 1;
    }

    public void addSpeed(int speed) {
        maxSpeed = Math.max(maxSpeed, speed);
        speedSum += speed;
        samples++;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getAvgSpeed() {
        return (int) (speedSum / samples);
    }
}
