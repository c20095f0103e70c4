package com.melvomex.eid.model

import java.io.Serializable

/**
 * What the host app already knows of the user, handed to the enrolment screens as an extra.
 */
class UserInfo : Serializable
