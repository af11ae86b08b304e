// Stand-in for the client protocol's UI model: the controls that the host describes and the client draws.
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import javax.swing.Icon

open class BeControl {
  val enabled: IProperty<Boolean> = Property(true)
  val tooltip: IProperty<String?> = Property(null)
  var margin: BeMargin? = null
}

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class BeGrid : BeControl() {
  val items: ViewableList<BeControl> = ViewableList()
}

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<BeValidationResult> = Property(BeValidationResult(ValidationStates.validationPassed, null))
}

class BeLabel(val text: String) : BeControl()

class BeIcon(val icon: IPropertyView<Icon>) : BeControl()

class BeLink(val text: String, val url: String?, val action: (() -> Unit)?) : BeControl()

class RichText(val text: String, val attributes: SimpleTextAttributes)

class BeRichText(val text: RichText) : BeControl()

@Suppress("EnumEntryName")
enum class ValidationStates { validationPassed, validationError }

data class BeValidationResult(val state: ValidationStates, val message: String?)
