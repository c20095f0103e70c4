/*
 * Runs a card scanner unit over four drawn card bitmaps under Robolectric with native graphics,
 * printing what was drawn, what came back and whether the callback ran on the main thread. One
 * unit is built with two listed IIN prefixes, each number is painted as grey cells, and the main
 * looper is pumped until the callback sets a flag.
 */
package com.ixnolin.cardscanner

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardScannerExample {
    // Draws a card as the interpreter stand-in reads it: 16 cells 36 px wide, digit d of darkness (d + 1) / 10.
    private fun card(number: String) = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        number.forEachIndexed { i, c ->
            val g = 255 - 255 * (c - '0' + 1) / 10
            for (x in 32 + 36 * i until 68 + 36 * i) for (y in 160 until 240) setPixel(x, y, Color.rgb(g, g, g))
        }
    }

    @Test
    fun scan() {
        val unit = CardScannerUnit.Builder(RuntimeEnvironment.getApplication())
            .banksIIN(arrayOf("603799", "610433")).build()
        for ((what, number) in listOf("Luhn-valid, listed IIN" to "6037991234567893", "Luhn-invalid" to "6037991234567894",
            "IIN not listed" to "4111111111111111", "blank card" to "")) {
            var done = false
            unit.scan(card(number)) { cardNumber, recognitions ->
                println("$what: drew \"$number\", read \"$cardNumber\", recognitions $recognitions, " +
                    "on the main thread: ${Looper.myLooper() == Looper.getMainLooper()}")
                done = true
            }
            // Waits at most 500 rounds of 10 ms, about 5 s, idling the main looper each round so a
            // callback posted there can run; a scan that never answers just runs out the rounds
            // and the next card starts.
            for (i in 0 until 500) {
                if (done) break
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
            }
        }
    }
}
