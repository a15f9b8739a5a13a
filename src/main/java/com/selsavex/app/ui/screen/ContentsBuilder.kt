package com.selsavex.app.ui.screen

import android.content.Context
import android.net.Uri
import com.google.ai.edge.litertlm.Content

internal class ContentsBuilder(
    private val context: Context,
    private val currentInput: String,
    private val currentImage: Uri?,
    private val currentAudio: Uri?
) {
    /**
     * Inputs are fixed at construction; build() passes them to buildContents unchanged.
     */
    fun build(): List<Content> = buildContents(context, currentInput, currentImage, currentAudio)
}
