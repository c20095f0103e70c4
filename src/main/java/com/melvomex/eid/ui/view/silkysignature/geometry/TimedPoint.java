/*
 * A mutable point with a millisecond timestamp, used to measure drawing speed between samples.
 */
package com.melvomex.eid.ui.view.silkysignature.geometry;

public final class TimedPoint
{
    public float xPos;
    public float yPos;
    public long timestamp;

    private float distanceTo(TimedPoint other)
    {
        return (float)Math.sqrt(Math.pow(other.xPos - xPos, 2) + Math.pow(other.yPos - yPos, 2));
    }

    public final float speedTo(TimedPoint other)
    {
        // Divides by this timestamp minus the other's, so it is negative when the other point is
        // newer.
        final float speed = distanceTo(other) / (timestamp - other.timestamp);
        // NaN is the only value not equal to itself.
        return speed != speed ? 0 : speed; //0/0 == NaN
    }

    public final TimedPoint moveTo(float x, float y)
    {
        this.xPos = x;
        this.yPos = y;
        this.timestamp = System.currentTimeMillis();
        return this;
    }
}
