/*
 * Enumerates user roles serialized as lowercase strings; isStaff and isField group them, and
 * Client belongs to neither.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    @SerialName("owner") Owner,
    @SerialName("accountant") Accountant,
    @SerialName("engineer") Engineer,
    @SerialName("supervisor") Supervisor,
    @SerialName("client") Client;

    val isStaff: Boolean get() = this == Owner || this == Accountant
    val isField: Boolean get() = this == Engineer || this == Supervisor
    /**
     * Matches each SerialName, e.g. Accountant gives "accountant".
     */
    val key: String get() = name.lowercase()
}
