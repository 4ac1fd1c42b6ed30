package com.seltatra.app.data

import kotlinx.serialization.Serializable

/** ما يراه فريق التنفيذ من المشروع */
@Serializable
data class TeamProjectRef(val name: String = "", val status: String = "active")
