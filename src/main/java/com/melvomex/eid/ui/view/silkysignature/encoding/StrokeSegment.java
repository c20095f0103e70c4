package com.melvomex.eid.ui.view.silkysignature.encoding;

/**
 * Joined curves of one stroke width, as one SVG path element: a move to the start, then a relative
 * cubic curve for each appended curve, each relative to the end of the one before.
 */
final class StrokeSegment
{
    final IntPoint startPoint;
    final Integer strokeWidth;
    IntPoint lastPoint;
    private final StringBuilder curves = new StringBuilder();

    StrokeSegment(IntPoint startPoint, Integer strokeWidth)
    {
        this.startPoint = startPoint;
        this.strokeWidth = strokeWidth;
        this.lastPoint = startPoint;
    }

    void append(IntPoint controlPoint1, IntPoint controlPoint2, IntPoint endPoint)
    {
        curves.append(' ').append(controlPoint1.differenceFrom(lastPoint))
            .append(' ').append(controlPoint2.differenceFrom(lastPoint))
            .append(' ').append(endPoint.differenceFrom(lastPoint));
        lastPoint = endPoint;
    }

    @Override
    public String toString()
    {
        return "<path stroke-width=\"" + strokeWidth + "\" d=\"M" + startPoint + " c" + curves + "\"/>";
    }
}
