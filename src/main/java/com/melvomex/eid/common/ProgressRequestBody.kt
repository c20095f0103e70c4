/*
 * Wraps an OkHttp request body so that each write to the network sink is counted and passed to the
 * listener, together with the wrapped body's length.
 */
package com.melvomex.eid.common

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * Wraps a request body and reports the bytes written so far against its length.
 */
class ProgressRequestBody(private val body: RequestBody, private val listener: Listener) : RequestBody() {

    fun interface Listener {
        fun onProgress(bytesWritten: Long, contentLength: Long)
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            private var written = 0L
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // written accumulates across writes, so the listener sees a running total, for
                // example 8192 and then 16384 for two 8 KiB writes; the length is -1 when the
                // wrapped body doesn't know it.
                written += byteCount
                listener.onProgress(written, contentLength())
            }
        })
        body.writeTo(counting)
        // Flushing pushes bytes still held in the buffer through the counting sink, so the last
        // report covers the whole body.
        counting.flush()
    }
}
