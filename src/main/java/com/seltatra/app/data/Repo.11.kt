package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Repo {
    // Projects embed their members together with each member's is_manager flag.

    @Serializable data class EngProjectMember(@SerialName("is_manager") val isManager: Boolean = false, @SerialName("membership_id") val membershipId: String)
    /**
     * Absent address, client, items or members decode as null or empty; a missing id or name fails
     * decoding.
     */
    @Serializable data class EngProject(val id: String, val name: String, val address: String? = null, val client: NameRef? = null, val items: List<ItemRow> = emptyList(), val members: List<EngProjectMember> = emptyList())

}
