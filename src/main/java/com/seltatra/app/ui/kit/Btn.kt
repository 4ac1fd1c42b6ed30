package com.seltatra.app.ui.kit

/** Button styles. */
enum class Btn { Cta, Dark, Outline, Danger, Soft }
