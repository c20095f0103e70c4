/*
 * Plain request and response bodies exchanged through ApiService, one class per call shape.
 */
package com.melvomex.eid.model

data class SendOtpRequest(val phoneNumber: String, val nationalId: String?)

data class ValidationRequest(val phoneNumber: String, val otp: String, val udId: String?)

/**
 * accessToken is var, unlike the others, so it can be replaced after parsing; shahkarToken
 * defaults to null.
 */
data class ValidationResponse(var accessToken: String?, val refreshToken: String?, val shahkarToken: String? = null)

data class RevokeRequest(val traceId: String?)

data class State(val id: Int, val name: String)

data class City(val id: Int, val name: String)

data class AddressResponse(val postalCode: String, val state: String?, val city: String?, val address: String?)

data class SessionResponse(val sessionToken: String)

data class LicenseTextResponse(val licenseText: String?)

data class Match3d2dRequest(val auditTrail: String, val lowQualityAuditTrail: String, val sessionId: String, val faceScan: String)

data class CertificateRequest(val csr: String)

/**
 * traceId is stored in User by CertificateFragment after the certificate is loaded.
 */
data class CertificateResponse(val certificate: String, val traceId: String)
