package com.seltatra.app.ui

/** Semantic colour. */
enum class Tone { Ok, Warn, Bad, N, Acc }
