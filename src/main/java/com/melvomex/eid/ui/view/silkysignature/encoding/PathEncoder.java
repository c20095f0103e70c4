/*
 * Builds a text path from Bezier curves in the public buffer. Curves that chain on, with the same
 * rounded start point and width, go into one segment. A break in either ends it. addCurve appends
 * a finished segment only when a new one starts, so callers must call flush after the last curve.
 * reset empties the buffer for reuse.
 */
package com.melvomex.eid.ui.view.silkysignature.encoding;

import com.melvomex.eid.ui.view.silkysignature.geometry.BezierCurve;

public final class PathEncoder
{
    public final StringBuilder buffer = new StringBuilder();
    private StrokeSegment current = null;

    private void startSegment(Integer strokeWidth, IntPoint startPoint)
    {
        current = new StrokeSegment(startPoint, strokeWidth);
    }

    public final PathEncoder addCurve(BezierCurve curve, float strokeWidth)
    {
        // Widths are compared after rounding, so 2.4 and 2.6 become 2 and 3 and split the segment.
        final Integer roundedStrokeWidth = Math.round(strokeWidth);
        final IntPoint roundedStartPoint = new IntPoint(curve.startPoint);
        final IntPoint roundedHelpPoint1 = new IntPoint(curve.controlPoint1);
        final IntPoint roundedHelpPoint2 = new IntPoint(curve.controlPoint2);
        final IntPoint roundedEndPoint = new IntPoint(curve.endPoint);
        if (!isActive())
        {
            startSegment(roundedStrokeWidth, roundedStartPoint);
        }

        // The start point is compared with the segment's lastPoint after rounding, so sub-pixel
        // gaps still count as continuous.
        if (!roundedStartPoint.equals(current.lastPoint) || !roundedStrokeWidth.equals(current.strokeWidth))
        {
            flush();
            startSegment(roundedStrokeWidth, roundedStartPoint);
        }

        current.append(roundedHelpPoint1, roundedHelpPoint2, roundedEndPoint);

        return this;
    }

    public final void reset()
    {
        buffer.setLength(0);
        current = null;
    }

    public final void flush()
    {
        // Appends the current segment's string form and does not clear current.
        buffer.append(current);
    }

    public final boolean isActive()
    {
        return current != null;
    }
}
