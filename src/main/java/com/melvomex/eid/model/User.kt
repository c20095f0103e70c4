/*
 * Keeps the enrolled user's progress in Hawk under one key. load copies a stored record into this
 * instance, and save writes this instance whole.
 */
package com.melvomex.eid.model

import com.orhanobut.hawk.Hawk

enum class UserState { Registered }

/**
 * The enrolled user, kept in Hawk (which must be built first) under "gss_eid_user".
 */
class User {
    var state: UserState? = null
    var levelEnroll: Int? = null
    var traceId: String? = null
    var phoneNumber: String? = null

    fun load() {
        // With no stored record, all fields stay as they were, which is null for a new User.
        val stored = Hawk.get<User>(KEY) ?: return
        state = stored.state
        levelEnroll = stored.levelEnroll
        traceId = stored.traceId
        phoneNumber = stored.phoneNumber
    }

    fun save() {
        // Overwrites the whole record, so callers load first to keep the fields they don't set, as
        // the enrolment screens do.
        Hawk.put(KEY, this)
    }

    fun clear() {
        Hawk.delete(KEY)
    }

    private companion object {
        const val KEY = "gss_eid_user"
    }
}
