/*
 * Drives MainEidActivity through each enrolment level against EidServer. enroll starts the flow
 * from a Host activity with the extras the SDK sets, then builds the flow from the intent
 * Robolectric captured. result waits until the flow is finishing and hands its result code back to
 * Host. signedIn stores a token and a user at a chosen level, so a test can begin past the earlier
 * levels. Waits go through until, which idles the main looper between polls while server answers
 * arrive. tearDown resets Hawk, the server, Koin and the gallery flag.
 */
package com.melvomex.eid.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.facetec.sdk.FaceTecFaceScanResultCallback
import com.facetec.sdk.FaceTecSessionResult
import com.facetec.sdk.FaceTecSessionStatus
import com.melvomex.eid.R
import com.melvomex.eid.common.Config
import com.melvomex.eid.koin.KoinApplicationHolder
import com.melvomex.eid.koin.KoinInitializer
import com.melvomex.eid.model.SendOtpRequest
import com.melvomex.eid.model.User
import com.melvomex.eid.model.UserInfo
import com.melvomex.eid.model.UserState
import com.melvomex.eid.model.ValidationRequest
import com.melvomex.eid.sdk.KoinApiServiceHolder
import com.melvomex.eid.stubs.AndroidKeyStoreProvider
import com.melvomex.eid.stubs.EidServer
import com.melvomex.eid.ui.view.silkysignature.SignaturePad
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class EnrolmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = "09121234567"
    private lateinit var host: Host
    private lateinit var flow: MainEidActivity
    private lateinit var request: Intent

    class Host : Activity() {
        /**
         * Only the result code is kept, and it stays null until result() delivers it.
         */
        var result: Int? = null
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            result = resultCode
        }
    }

    @Before
    fun setUp() {
        EidServer.start()
        Hawk.init(app).build()
    }

    @After
    fun tearDown() {
        Hawk.deleteAll()
        EidServer.shutdown()
        KoinApplicationHolder.koinApplication?.close()
        KoinApplicationHolder.koinApplication = null
        // The gallery flag is global, and cardPhotosFromTheGallery turns it on, so it is reset
        // here.
        Config.mSelectImageFromGallery = false
    }

    // The caller starts the flow with the intent EidSDK.eidEnroll builds after its licence check.
    private fun enroll(level: Int = 5, auto: Boolean = false, face: Boolean = false, phoneNumber: String? = phone) {
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        val intent = Intent(host, MainEidActivity::class.java)
        // A null phone number also sets the "editPhoneNumber" action, so the flow asks for the
        // phone, as otpLevel shows.
        if (phoneNumber == null) intent.putExtra("action", "editPhoneNumber")
        intent.putExtra("theme", R.style.gss_eid_theme).putExtra("phoneNumber", phoneNumber).putExtra("nationalId", null as String?)
            .putExtra("enrollLevel", level).putExtra("faceAuthenticate", face).putExtra("autoAddress", auto)
            .putExtra("vocalGuidance", false).putExtra("userInfo", null as UserInfo?).putExtra("forceAllLevel", false)
        host.startActivityForResult(intent, 7)
        // Robolectric does not launch the started activity. The captured intent is used to build
        // the flow and is kept so that result() can answer it.
        request = shadowOf(host).nextStartedActivityForResult.intent
        flow = Robolectric.buildActivity(MainEidActivity::class.java, request).setup().get()
        idle()
    }

    // Waits for the server's answers, then hands the flow's result to the caller.
    private fun result(): Int? {
        until { flow.isFinishing }
        // The flow's own result code is relayed to Host, as the system would do when the flow
        // finishes.
        shadowOf(host).receiveResult(request, shadowOf(flow).resultCode, null)
        return host.result
    }

    private fun signedIn(level: Int, state: UserState? = null) = runBlocking {
        KoinInitializer.start(app)
        val api = KoinApiServiceHolder().apiService.value
        api.sendOtp(SendOtpRequest(phone, null))
        Hawk.put("gss_eid_token", api.validationV2(ValidationRequest(phone, EidServer.otp(phone)!!, null)))
        User().apply { levelEnroll = level; phoneNumber = phone; this.state = state }.save()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun until(done: () -> Boolean) {
        // Up to 500 rounds of 20 ms, about 10 s. The looper is idled before each check so that
        // posted updates are visible.
        repeat(500) { idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun type(id: Int, text: String) = flow.findViewById<TextView>(id).setText(text)

    /**
     * performClick returns true only when a click listener ran, so the view must be both enabled
     * and wired.
     */
    private fun click(id: Int) = flow.findViewById<TextView>(id).run { assertTrue(isEnabled && performClick()) }

    private fun message() = flow.findViewById<TextView>(R.id.gss_eid_message).text.toString()

    private fun user() = User().apply { load() }

    @Test
    fun otpLevel() {
        enroll(1, phoneNumber = null)
        type(R.id.gss_eid_phone, phone)
        type(R.id.gss_eid_national_id, "0012345678")
        click(R.id.gss_eid_send)
        until { EidServer.otp(phone) != null }
        // Picks a code the server did not issue: "000000", or "111111" if "000000" happens to be
        // the real code.
        type(R.id.gss_eid_code, "000000".takeIf { it != EidServer.otp(phone) } ?: "111111")
        click(R.id.gss_eid_next)
        until { message() == "کد تایید اشتباه است" }
        type(R.id.gss_eid_code, EidServer.otp(phone)!!)
        click(R.id.gss_eid_next)
        assertEquals(Activity.RESULT_OK, result())
        assertEquals(1, user().levelEnroll)
        assertEquals(phone, user().phoneNumber)
    }

    @Test
    fun addressLevelBothWays() {
        signedIn(1)
        enroll(2, auto = true)
        // This first postal code returns the not-found message, and the second returns an address.
        // Both go through the autoAddress lookup.
        type(R.id.gss_eid_postal_code, "1234567890")
        click(R.id.gss_eid_search)
        until { message() == "کد پستی یافت نشد" }
        type(R.id.gss_eid_postal_code, "1411713111")
        click(R.id.gss_eid_search)
        until { message().contains("انقلاب") }
        click(R.id.gss_eid_next)
        assertEquals(Activity.RESULT_OK, result())

        signedIn(1)
        enroll(2)
        // Without autoAddress the flow shows the state and city spinners. The wait lasts until the
        // three states have loaded.
        until { flow.findViewById<Spinner>(R.id.gss_eid_states).count == 3 }
        flow.findViewById<Spinner>(R.id.gss_eid_states).setSelection(2)
        until { flow.findViewById<Spinner>(R.id.gss_eid_cities).selectedItem == "شیراز" }
        click(R.id.gss_eid_next)
        assertEquals(Activity.RESULT_OK, result())
        assertEquals(2, user().levelEnroll)
    }

    @Test
    fun cardPhotosFromTheGallery() {
        signedIn(2)
        Config.mSelectImageFromGallery = true
        enroll(3)
        val image = File(app.cacheDir, "card.png")
        image.outputStream().use { Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Buttons that start no picker give a null peek and are skipped. Each picker that opens
        // must be ACTION_GET_CONTENT, and it is answered with the same PNG.
        for (button in listOf(R.id.gss_eid_take1, R.id.gss_eid_take2, R.id.gss_eid_next, R.id.gss_eid_take1)) {
            click(button)
            idle()
            val picker = shadowOf(flow).peekNextStartedActivityForResult() ?: continue
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            // nextStartedActivity consumes the started intent, so the next peek sees only a newer
            // request.
            shadowOf(flow).receiveResult(shadowOf(flow).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            idle()
        }
        click(R.id.gss_eid_next)
        assertEquals(Activity.RESULT_OK, result())
        assertEquals(3, user().levelEnroll)
        val viewModel = ViewModelProvider(flow)[CaptureViewModel::class.java]
        listOf(viewModel.frontPhotoPath, viewModel.rearPhotoPath, viewModel.identityPhotoPath)
            .forEach { assertEquals(80, BitmapFactory.decodeFile(it).width) }
    }

    @Test
    fun cameraScreenOpensWithItsLayout() {
        signedIn(2)
        enroll(3)
        click(R.id.gss_eid_take2)
        idle()
        assertEquals(flow.getString(R.string.gss_eid_barcode_national_card_capture_message),
            flow.findViewById<TextView>(R.id.gss_eid_title).text.toString())
        // The first back press closes the camera screen. The second cancels the flow.
        flow.onBackPressedDispatcher.onBackPressed()
        idle()
        flow.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, result())
    }

    private fun faceScan(type: String) {
        // The face SDK cannot initialise here, so the test waits for the flow's failure message
        // before starting a FaceScanSession directly.
        until { message() == "راه اندازی تشخیص چهره با خطا مواجه شد" }
        // Behind the face SDK's licence check, as its successful initialisation goes on.
        runBlocking { FaceScanSession(ViewModelProvider(flow)[CaptureViewModel::class.java], flow, type).start() }
    }

    @Test
    fun faceLevel() {
        signedIn(3)
        enroll(4)
        faceScan("3d2d")
        assertEquals(Activity.RESULT_OK, result())
        assertEquals(4, user().levelEnroll)

        var retried = false
        var cancelled = false
        val callback = object : FaceTecFaceScanResultCallback {
            override fun cancel() { cancelled = true }
            override fun retry() { retried = true }
            override fun uploadProgress(progress: Float) {}
        }
        // A completed session result under the session id "not-issued". With the server reachable,
        // it is answered with retry.
        val notIssued = FaceTecSessionResult(FaceTecSessionStatus.SESSION_COMPLETED_SUCCESSFULLY, "not-issued", "c2Nhbg==", arrayOf("YQ=="), arrayOf("Yg=="))
        FaceScanSession.handleSessionResult(ViewModelProvider(flow)[CaptureViewModel::class.java], "3d2d", notIssued, callback)
        until { retried }
        // A match upload that can't reach the server ends the capture session.
        EidServer.shutdown()
        FaceScanSession.handleSessionResult(ViewModelProvider(flow)[CaptureViewModel::class.java], "3d2d", notIssued, callback)
        until { cancelled }
    }

    // Backing out of the signature leaves level 4, so the next enrolment issues the certificate again.
    @Test
    fun certificateThenSignature() {
        AndroidKeyStoreProvider.install()
        signedIn(4)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Two passes: the first backs out at the signature screen, the second goes on to sign.
        for (backOut in listOf(true, false)) {
            enroll()
            until { flow.findViewById<SignaturePad?>(R.id.gss_eid_pad) != null }
            // At the signature pad the certificate exists, but the user is still not registered
            // and stays at level 4.
            assertEquals(null, user().state)
            assertEquals(4, user().levelEnroll)
            (keyStore.getCertificate("gss_eid") as X509Certificate).verify(EidServer.caCertificate.publicKey)
            // Deleting the entry means the next pass can verify only a certificate issued again.
            keyStore.deleteEntry("gss_eid")
            if (backOut) {
                flow.onBackPressedDispatcher.onBackPressed()
                assertEquals(Activity.RESULT_CANCELED, result())
            }
        }
        val pad = flow.findViewById<SignaturePad>(R.id.gss_eid_pad)
        sign(pad)
        click(R.id.gss_eid_next)
        assertEquals(Activity.RESULT_OK, result())
        assertEquals(UserState.Registered, user().state)
        assertEquals(5, user().levelEnroll)
        // The saved signature PNG keeps the pad's width.
        assertEquals(pad.width, BitmapFactory.decodeFile(File(flow.filesDir, "gss_eid_signature.png").path).width)
    }

    // A stroke through (20,10), (60,30), (100,50) and (140,70).
    private fun sign(pad: SignaturePad) {
        val t = SystemClock.uptimeMillis()
        // All four events share one down time and event time t, and each y is x / 2.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 140f)
            .forEach { (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, x / 2, 0)) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun signaturePadDrawsTheStroke() {
        val pad = SignaturePad(app, null)
        // Laying out 200×100 gives the pad a size, so that its bitmap exists before the stroke is
        // drawn.
        pad.layout(0, 0, 200, 100)
        sign(pad)
        assertEquals(Color.BLACK, pad.bitmap.getPixel(60, 30))
        // (60, 80) lies off the stroke, so it stays transparent.
        assertEquals(Color.TRANSPARENT, pad.bitmap.getPixel(60, 80))
    }

    @Test
    fun faceAuthenticateRuns3d3d() {
        signedIn(5, UserState.Registered)
        // The user is already registered at level 5, so with faceAuthenticate the flow runs the
        // "3d3d" face check, and the level stays 5.
        enroll(face = true)
        faceScan("3d3d")
        assertEquals(Activity.RESULT_OK, result())
        assertEquals(5, user().levelEnroll)
    }
}
