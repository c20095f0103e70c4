/*
 * Checks that CardScannerUnit reads a card number from a synthetic card image and keeps only
 * numbers that pass its checks. card paints rows of grey digit cells onto a white 640×400 bitmap.
 * scan hands that bitmap to a unit built with two listed IIN prefixes, then pumps the main looper
 * until the unit's callback has stored its result. The result is a number plus its recognition
 * boxes. Every callback is asserted to run on the main thread.
 */
package com.ixnolin.cardscanner

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.ixnolin.cardscanner.models.Recognition
import com.ixnolin.cardscanner.models.RecognitionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardScannerUnitTest {
    private val unit = CardScannerUnit.Builder(RuntimeEnvironment.getApplication())
        .banksIIN(arrayOf("603799", "610433")).build()

    // The stand-in's rule: 16 cells 36 px wide, digit d of darkness (d + 1) / 10; one row of them a number.
    private fun card(vararg numbers: String) = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        numbers.forEachIndexed { row, number ->
            number.forEachIndexed { i, c ->
                val g = 255 - 255 * (c - '0' + 1) / 10
                // Cell i covers x from 32 + 36i up to but not including 68 + 36i, so cell 15 ends
                // at 608, inside the 640 px width. Row r covers y from 160 + 120r to 240 + 120r,
                // so only rows 0 and 1 fit the 400 px height.
                for (x in 32 + 36 * i until 68 + 36 * i) for (y in 160 + 120 * row until 240 + 120 * row) setPixel(x, y, Color.rgb(g, g, g))
            }
        }
    }

    private fun scan(vararg numbers: String): Pair<String, List<Recognition>> {
        var result: Pair<String, List<Recognition>>? = null
        unit.scan(card(*numbers)) { cardNumber, recognitions ->
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            result = cardNumber to recognitions
        }
        // Polls up to 500 times with a 10 ms sleep, about 5 s in all, idling the main looper each
        // time so that a result posted there is delivered. If nothing arrived, result!! throws.
        for (i in 0 until 500) {
            if (result != null) break
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        return result!!
    }

    @Test
    fun readsAValidListedNumber() {
        val (number, recognitions) = scan("6037991234567893")
        assertEquals("6037991234567893", number)
        assertEquals(RecognitionType.NUMBER, recognitions.single().type)
        // A second number box below the valid one leaves it as read.
        val (first, boxes) = scan("6037991234567893", "1234123412341234")
        // The first number comes back unchanged, and both rows count as recognitions.
        assertEquals("6037991234567893" to 2, first to boxes.size)
    }

    @Test
    fun dropsLuhnInvalidAndUnlistedNumbersAndFindsNothingOnABlankCard() {
        assertEquals("", scan("6037991234567894").first)
        assertEquals("", scan("4111111111111111").first)
        // An empty string paints no cells, so the card stays plain white and the unit answers an
        // empty number with no boxes.
        assertEquals("" to emptyList<Recognition>(), scan(""))
    }
}
