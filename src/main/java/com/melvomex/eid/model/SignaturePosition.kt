package com.melvomex.eid.model

/**
 * Where a visible PDF signature goes: the page (from 0) and its rectangle in PDF points, from the
 * page's lower left corner.
 */
data class SignaturePosition(val page: Int, val x: Float, val y: Float, val width: Float, val height: Float)
