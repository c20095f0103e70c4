/*
 * Walks the enrolment screens of MainEidActivity as a person would, started from the host with a
 * phone number, enrol level 5 and auto address, and confirms each stage through the stored user's
 * levelEnroll. The helpers pump the main looper in 9 ms rounds until a condition holds, failing
 * after 500 rounds, and click views only once they are enabled. The steps are the OTP, a postal
 * code search, card images picked from a file, the face scan session and a signature stroke; the
 * flow's result code is then handed back to the host.
 */
package com.melvomex.eid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.melvomex.eid.R.id.*
import com.melvomex.eid.common.Config
import com.melvomex.eid.common.Resource
import com.melvomex.eid.model.User
import com.melvomex.eid.stubs.EidServer
import com.melvomex.eid.ui.CaptureViewModel
import com.melvomex.eid.ui.FaceScanSession
import com.melvomex.eid.ui.MainEidActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Enrols a user as a person would, from eidEnroll's intent (past its licence check). */
fun enrol(host: Activity, server: EidServer, phoneNumber: String) {
    // Set before the flow starts; the loop below answers each image-picking activity with a file.
    Config.mSelectImageFromGallery = true
    host.startActivityForResult(Intent(host, MainEidActivity::class.java).putExtra("phoneNumber", phoneNumber)
        .putExtra("enrollLevel", 5).putExtra("autoAddress", true), 1)
    val flow = Robolectric.buildActivity(MainEidActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    // any stops at the first round where done() is true; if none of the 500 rounds succeeds, check
    // throws IllegalStateException.
    fun until(done: () -> Boolean) = check((1..500).any { Thread.sleep(9); shadowOf(Looper.getMainLooper()).idle(); done() })
    fun view(id: Int) = flow.findViewById<TextView>(id)
    // performClick returns true only when a click listener ran, so a click counts only if the view
    // was enabled and handled it.
    fun click(id: Int) = until { view(id).isEnabled && view(id).performClick() }
    fun reached(level: Int) = until { User().apply { load() }.levelEnroll == level }.also { println("enrol: level $level") }
    click(gss_eid_send)
    until { server.otp(phoneNumber) != null }
    view(gss_eid_code).text = server.otp(phoneNumber)
    click(gss_eid_next)
    reached(1)
    view(gss_eid_postal_code).text = "1411713111"
    click(gss_eid_search)
    click(gss_eid_next)
    reached(2)
    val card = File(flow.cacheDir, "card.png").apply { outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, it) } }
    // Not every click opens a picker: when no activity for result was started, continue moves on
    // to the next view.
    for (id in listOf(gss_eid_take1, gss_eid_take2, gss_eid_next, gss_eid_take1, gss_eid_next)) {
        click(id)
        val picker = shadowOf(flow).nextStartedActivityForResult?.intent ?: continue
        shadowOf(flow).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(card)))
    }
    reached(3)
    val model = ViewModelProvider(flow)[CaptureViewModel::class.java]
    // Waits for the face live data to report an error before starting the scan session by hand.
    until { model.faceLiveData.value is Resource.Error }
    runBlocking { FaceScanSession(model, flow, "3d2d").start() }
    reached(4)
    until { flow.findViewById<View?>(gss_eid_pad) != null }
    // One stroke on the pad: a down event at x 20, then an up event at x 140, both at y 30.
    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_UP to 140f))
        flow.findViewById<View>(gss_eid_pad).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 30f, 0))
    click(gss_eid_next)
    println("enrol: ${User().apply { load() }.run { "$state, level $levelEnroll" }}, signature ${File(flow.filesDir, "gss_eid_signature.png").length()} B")
    // Returns the flow's result code to the host as the answer to its request code 1.
    shadowOf(host).receiveResult(flow.intent, shadowOf(flow).resultCode, null)
}
