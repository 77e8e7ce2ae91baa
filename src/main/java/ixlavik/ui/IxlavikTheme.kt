/*
 * Holds the program's fixed sizes, spacings, text styles and colors in one object, and applies
 * them per window. The IxlavikTheme composable multiplies the window's density by the scale factor
 * from the settings. It also provides a slot for one tooltip and draws that tooltip above the
 * content. OutlinedTextField and TextField are extensions on the object, so callers write
 * IxlavikTheme.TextField. Both pass their arguments to DenseTextField, which builds a
 * BasicTextField inside Material's decoration box with smaller padding.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.*
import androidx.compose.material.icons.Icons as MaterialIcons
import ixlavik.IxlavikContext

/**
 * The program's sizes, spacings, text styles and colors.
 */
object IxlavikTheme {
    /** Scales the whole UI; read from the settings' state, so every window redraws when it changes. */
    val uiScaleFactor: Double get() = IxlavikContext.settings.uiScaleFactor.value

    val sizes = Sizes
    val spacing = Spacing
    val textStyles = TextStyles
    val colors = Colors
    /**
     * Callers pick icons from these two styles, so the whole program switches style in one place.
     */
    val iconStyle = MaterialIcons.Outlined
    val autoMirroredIconStyle = MaterialIcons.AutoMirrored.Outlined
    val eveTypeRenderingClip: Shape = RoundedCornerShape(4.dp)

    /**
     * These dp values are turned into pixels with the scaled density, so they grow with
     * uiScaleFactor. Example: a base density of 1 and a scale of 1.25 make the 280dp stats panel
     * 350 pixels wide.
     */
    object Sizes {
        val fitStatsPanelWidth = 280.dp
        val savedFitsPanelWidth = 260.dp
        val itemIcon = 24.dp
        val itemStateIcon = 16.dp
        val defaultSkillSetIcon = 16.dp
        val mainWindowDefaultSize = DpSize(1300.dp, 850.dp)
        val fitWindowDefaultSize = DpSize(1050.dp, 750.dp)
        val marketTreeWindowDefaultSize = DpSize(800.dp, 600.dp)
        val settingsWindowDefaultSize = DpSize(750.dp, 550.dp)
        val graphsWindowDefaultSize = DpSize(1100.dp, 750.dp)
        val tournamentWindowDefaultSize = DpSize(900.dp, 700.dp)
    }

    object Spacing {
        val xxsmall = 2.dp
        val xsmall = 4.dp
        val small = 8.dp
        val medium = 12.dp
        val large = 16.dp
        val larger = 24.dp
        val verticalEdgeMargin = 8.dp
        val horizontalEdgeMargin = 12.dp
        val actionsButtonIconPadding = 4.dp
    }

    /**
     * sp sizes scale too, because the scaled density is also used to turn sp into pixels.
     */
    object TextStyles {
        val largeHeading = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        val mediumHeading = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        val small = TextStyle(fontSize = 12.sp)
    }

    object Colors {
        /**
         * Colors that Material's palette has no slot for.
         */
        class Base(
            val warningContent: Color,
            val successContent: Color,
            val errorContent: Color,
            val errorBackground: Color,
            val selectedBackground: Color,
        )

        /**
         * An alpha of 0x26 is about 15% opacity, so the two backgrounds tint what lies under them
         * instead of hiding it.
         */
        private val light = Base(
            warningContent = Color(0xFFD08000),
            successContent = Color(0xFF2E9E3E),
            errorContent = Color(0xFFB00020),
            errorBackground = Color(0x26B00020),
            selectedBackground = Color(0x266200EE),
        )

        // Not composable, so modifier lambdas can read it too; the colors match lightColors()
        fun base() = light
    }
}

/**
 * Applies the theme and the UI scale. Call it inside each window: a window provides its own
 * density, which would replace a scaled one given from outside.
 */
@Composable
fun IxlavikTheme(content: @Composable () -> Unit) {
    // The window's own density is read before the provider below replaces it, so the scale is
    // applied exactly once.
    val density = LocalDensity.current
    // Each window shows at most one tooltip, drawn here above its content (see Modifier.tooltip)
    val tooltip = remember { mutableStateOf<TooltipRequest?>(null) }
    MaterialTheme(colors = lightColors()) {
        // Example: a window density of 2.0 and a scale of 1.25 give 2.5. fontScale is kept, so
        // text scales through density alone.
        CompositionLocalProvider(
            LocalDensity provides Density((density.density * IxlavikTheme.uiScaleFactor).toFloat(), density.fontScale),
            LocalTooltip provides tooltip,
        ) {
            content()
            // Drawn after content, so the popup sits above it; a null request draws nothing.
            tooltip.value?.let { TooltipPopup(it) }
        }
    }
}

/**
 * Always at least Material's minimum width. Unlike TextField, it passes readOnly and a trailing
 * icon through.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isError: Boolean = false,
    readOnly: Boolean = false,
) = DenseTextField(true, value, onValueChange, modifier.defaultMinSize(TextFieldDefaults.MinWidth), label, singleLine, trailingIcon,
    visualTransformation, isError, readOnly)

/** With [useIntrinsicWidth] the field is as wide as its content, not at least Material's 280dp. */
@Composable
fun IxlavikTheme.TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    useIntrinsicWidth: Boolean = false,
    singleLine: Boolean = true,
) = DenseTextField(false, value, onValueChange, if (useIntrinsicWidth) modifier else modifier.defaultMinSize(TextFieldDefaults.MinWidth),
    label, singleLine, null, visualTransformation, isError, false)

/** A Material text field, denser than Material's 56dp, as a desktop program's fields are. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun DenseTextField(
    outlined: Boolean,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    label: (@Composable () -> Unit)?,
    singleLine: Boolean,
    trailingIcon: (@Composable () -> Unit)?,
    visualTransformation: VisualTransformation,
    isError: Boolean,
    readOnly: Boolean,
) = with(TextFieldDefaults) {
    // One interaction source is shared by the field, its indicator line and the decoration box, so
    // focus and hover state reach all three.
    val interactionSource = remember { MutableInteractionSource() }
    val colors = if (outlined) outlinedTextFieldColors() else textFieldColors()
    // Example: a filled field with a label gets 3dp above and below, leaving room for the label
    // inside it; outlined or unlabeled fields get 8dp.
    val padding = PaddingValues(horizontal = 12.dp, vertical = if (outlined || label == null) 8.dp else 3.dp)
    // The outlined field gets its border from its decoration box. The filled field gets its
    // background and indicator line from these modifiers. Every true passed to colors,
    // indicatorLine and the decoration boxes is the enabled flag, so the field always looks
    // enabled.
    BasicTextField(
        value, onValueChange,
        if (outlined) modifier else modifier.background(colors.backgroundColor(true).value, TextFieldShape)
            .indicatorLine(true, isError, interactionSource, colors),
        readOnly = readOnly,
        textStyle = LocalTextStyle.current.copy(color = colors.textColor(true).value),
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colors.cursorColor(isError).value),
    ) {
        if (outlined) OutlinedTextFieldDecorationBox(
            value, it, true, singleLine, visualTransformation, interactionSource, isError, label,
            trailingIcon = trailingIcon, colors = colors, contentPadding = padding,
        ) else TextFieldDecorationBox(
            value, it, true, singleLine, visualTransformation, interactionSource, isError, label,
            trailingIcon = trailingIcon, colors = colors, contentPadding = padding,
        )
    }
}
