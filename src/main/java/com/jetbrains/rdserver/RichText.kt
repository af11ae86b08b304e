package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

/**
 * This text, drawn with [attributes], as rich text of the UI model.
 */
fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes)
