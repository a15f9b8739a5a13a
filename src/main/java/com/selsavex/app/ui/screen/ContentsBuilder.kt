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

/**
 * The picked image and audio as bytes, then the text; what cannot be read is left out.
 */
fun buildContents(context: Context, text: String, image: Uri?, audio: Uri?): List<Content> {
    fun read(uri: Uri?) = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
    return listOfNotNull(
        read(image)?.let { Content.ImageBytes(it) },
        read(audio)?.let { Content.AudioBytes(it) },
        text.takeIf { it.isNotBlank() }?.let { Content.Text(it) },
    )
}
