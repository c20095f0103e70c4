/*
 * Checks how PathEncoder groups cubic Bézier curves, each with a stroke width, into SVG path
 * elements with relative c segments.
 */
package com.melvomex.eid.ui.view.silkysignature.encoding

import com.melvomex.eid.ui.view.silkysignature.geometry.BezierCurve
import com.melvomex.eid.ui.view.silkysignature.geometry.TimedPoint
import org.junit.Assert.assertEquals
import org.junit.Test

class PathEncoderTest {
    /**
     * Reads its eight numbers as four x,y control points in order: start, two controls, end.
     */
    private fun curve(vararg xy: Float) = BezierCurve().setControlPoints(
        TimedPoint().moveTo(xy[0], xy[1]), TimedPoint().moveTo(xy[2], xy[3]),
        TimedPoint().moveTo(xy[4], xy[5]), TimedPoint().moveTo(xy[6], xy[7]))

    @Test
    fun encodesCurvesAsRelativePathsPerJoinAndWidth() {
        // The first two curves meet at 50,50 and their widths 2.4 and 1.6 both give 2, so they
        // share one path, with the end 90.3,49.6 written as 40,0 from 50,50. The third curve
        // starts elsewhere, and the fourth has width 5 even though it is joined, so each of them
        // opens its own path.
        val encoder = PathEncoder()
            .addCurve(curve(10f, 50f, 20f, 10f, 40f, 10f, 50f, 50f), 2.4f)
            .addCurve(curve(50f, 50f, 60f, 90f, 80f, 90f, 90.3f, 49.6f), 1.6f)
            .addCurve(curve(10f, 120f, 40f, 100f, 60f, 140f, 90f, 120f), 2f)
            .addCurve(curve(90f, 120f, 100f, 110f, 110f, 130f, 120f, 120f), 5f)
        encoder.flush()
        assertEquals("<path stroke-width=\"2\" d=\"M10,50 c 10,-40 30,-40 40,0 10,40 30,40 40,0\"/>" +
            "<path stroke-width=\"2\" d=\"M10,120 c 30,-20 50,20 80,0\"/>" +
            "<path stroke-width=\"5\" d=\"M90,120 c 10,-10 20,10 30,0\"/>", encoder.buffer.toString())
    }
}
