package com.seltatra.app.data

/** The resolved session for the signed-in user. */
data class SessionState(
    val ready: Boolean = false,
    val signedIn: Boolean = false,
    val email: String? = null,
    val active: List<Membership> = emptyList(),
    val invites: List<Membership> = emptyList(),
    val me: Membership? = null,
    val office: Office? = null,
    val loadError: String? = null,
)
