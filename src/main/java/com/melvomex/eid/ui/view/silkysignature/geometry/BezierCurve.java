/*
 * Stores one cubic Bezier curve as four mutable point references. It can evaluate one coordinate
 * along the curve and estimate the curve's length.
 */
package com.melvomex.eid.ui.view.silkysignature.geometry;

public final class BezierCurve
{
    public TimedPoint startPoint;
    public TimedPoint controlPoint1;
    public TimedPoint controlPoint2;
    public TimedPoint endPoint;

    /**
     * Bernstein form of one coordinate. t = 0 returns start and t = 1 returns end.
     */
    public static double cubicBezier(float t, float start, float control1, float control2, float end)
    {
        return (start * (1.0 - t) * (1.0 - t) * (1.0 - t))
                + (control1 * 3.0 * (1.0 - t) * (1.0 - t) * t)
                + (control2 * 3.0 * (1.0 - t) * t * t)
                + (end * t * t * t);
    }

    /**
     * Samples eleven points at t = 0, 0.1, …, 1.0 and adds the ten chord lengths. A chord path is
     * never longer than the curve. For start (0,0), controls (1,0) and (2,0), and end (3,0), the
     * result is 3.
     */
    public final float arcLength()
    {
        final int approximationSteps = 10;
        float arcLength = 0.0f;
        double prevX = 0.0, prevY = 0.0;
        for (int i=0; i<=approximationSteps; i++)
        {
            final float t = i / (float)approximationSteps;
            final double x = cubicBezier(t, startPoint.xPos, controlPoint1.xPos, controlPoint2.xPos, endPoint.xPos);
            final double y = cubicBezier(t, startPoint.yPos, controlPoint1.yPos, controlPoint2.yPos, endPoint.yPos);
            if (i > 0) {
                arcLength += Math.sqrt(((x - prevX) * (x - prevX)) + ((y - prevY) * (y - prevY)));
            }
            prevX = x;
            prevY = y;
        }
        return arcLength;
    }

    /**
     * Stores the given references rather than copies and returns this, so one instance can be
     * reused for each new curve.
     */
    public final BezierCurve setControlPoints(TimedPoint startPoint, TimedPoint controlPoint1, TimedPoint controlPoint2, TimedPoint endPoint)
    {
        this.startPoint = startPoint;
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.endPoint = endPoint;
        return this;
    }
}
