package com.seltatra.app.ui.screens

import android.graphics.Bitmap

// Attachment bytes plus an optional preview bitmap.
internal class Receipt(
    val bytes: ByteArray,
    val isPdf: Boolean,
    val preview: Bitmap?
)
