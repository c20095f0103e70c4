/*
 * Snaps a float point to whole numbers for path encoding. Equality and hashing use the rounded
 * values, and text output is "x,y".
 */
package com.melvomex.eid.ui.view.silkysignature.encoding;

import com.melvomex.eid.ui.view.silkysignature.geometry.TimedPoint;

final class IntPoint
{
    final Integer roundedX;
    final Integer roundedY;

    private IntPoint(int x, int y)
    {
        this.roundedX = x;
        this.roundedY = y;
    }
    /**
     * Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
     */
    public IntPoint(TimedPoint point)
    {
        this.roundedX = Math.round(point.xPos);
        this.roundedY = Math.round(point.yPos);
    }

    /**
     * Gives the relative offset as text, for example (10,5) minus (7,8) gives "3,-3".
     */
    public final String differenceFrom(IntPoint other)
    {
        return new IntPoint(
            this.roundedX - other.roundedX,
            this.roundedY - other.roundedY)
            .toString();
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IntPoint intPoint = (IntPoint) o;
        // Uses Integer.equals so values are compared, not boxed references.
        return roundedX.equals(intPoint.roundedX) && roundedY.equals(intPoint.roundedY);
    }

    @Override
    public final int hashCode()
    {
        return 31 * roundedX.hashCode() + roundedY.hashCode();
    }

    @Override
    public final String toString()
    {
        return roundedX + "," + roundedY;
    }
}
