// Stand-in for the host platform's UI model builders.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeValidationResult
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.Icon

fun icon(lifetime: Lifetime, icon: IPropertyView<Icon>): BeIcon = BeIcon(icon)

fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

fun label(text: String): BeLabel = BeLabel(text)

fun richText(text: RichText): BeRichText = BeRichText(text)

fun horizontalGrid(init: BeGrid.() -> Unit): BeGrid = BeGrid().apply(init)

/** Makes [control] the grid's only element. */
fun BeGrid.setElement(control: BeControl) {
  items.clear()
  items.add(control)
}

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin = margin }

/** Checks the text with [rule] whenever it changes and keeps the outcome in the text box's validation result. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) {
    val result = rule(it)
    validationResult.set(BeValidationResult(result.states, result.message))
  }
}
