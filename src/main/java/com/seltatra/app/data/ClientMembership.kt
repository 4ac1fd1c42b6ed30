/*
 * Serializable membership record whose status defaults to empty when the key is absent.
 */
package com.seltatra.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientMembership(val status: String = "")
