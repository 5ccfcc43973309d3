package com.syvoLio.bl;

/**
 * Maximum and integer mean of the speeds of an overspeeding interval. The maximum starts at the
 * base speed; the mean covers the speeds added, and is the base speed only when none was added:
 * base 90, then 100 and 110 added, gives max 110 and avg 105.
 */
public class SpeedStatistic {
    private final int baseSpeed;
    private int maxSpeed;
    private long speedSum;
    private int samples;

    public SpeedStatistic(int baseSpeed) {
        this.baseSpeed = baseSpeed;
        maxSpeed = baseSpeed;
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
        return samples == 0 ? baseSpeed : (int) (speedSum / samples);
    }
}
