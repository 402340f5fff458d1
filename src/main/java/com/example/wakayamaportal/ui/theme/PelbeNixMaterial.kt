/*
 * Wraps the material3 surfaces, buttons, dropdown menu, alert dialog and bottom sheet, and adds a
 * whole-row switch. Each wrapper takes its default colours, shape and border from
 * LocalPelbeNixTheme at the call site. The wrappers pass their parameters to material3 unchanged,
 * so only the defaults differ. The rule that repeats throughout is isDesk. When it is set, shapes
 * are RectangleShape and borders are DeskLine wide in DeskInk. Otherwise corners are rounded and
 * the border is a 1.dp line in theme.border. Kotlin evaluates default arguments only when they are
 * omitted, so a value the caller passes replaces the theme default entirely.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * The app's material components. Each wraps the material3 component of the same name and takes its
 * default colours, shapes and borders from the current PelbeNix theme (desk themes draw square
 * corners with the ink line).
 */

@Composable
private fun themeButtonShape(): Shape = if (LocalPelbeNixTheme.current.isDesk) RectangleShape else RoundedCornerShape(12.dp)

/**
 * The shape defaults to RectangleShape in every theme, unlike the buttons, whose shape depends on
 * isDesk. The colour comes from theme.surface and the content colour from theme.primary. There is
 * no border unless the caller passes one.
 */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    color: Color = LocalPelbeNixTheme.current.surface,
    contentColor: Color = LocalPelbeNixTheme.current.primary,
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    content: @Composable () -> Unit,
) = androidx.compose.material3.Surface(
    modifier = modifier,
    shape = shape,
    color = color,
    contentColor = contentColor,
    tonalElevation = tonalElevation,
    shadowElevation = shadowElevation,
    border = border,
    content = content,
)

/**
 * Clickable overload, chosen by Kotlin whenever onClick is passed. The defaults match the plain
 * Surface above, and enabled is forwarded to material3, which stops clicks when it is false.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    color: Color = LocalPelbeNixTheme.current.surface,
    contentColor: Color = LocalPelbeNixTheme.current.primary,
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    content: @Composable () -> Unit,
) = androidx.compose.material3.Surface(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = shape,
    color = color,
    contentColor = contentColor,
    tonalElevation = tonalElevation,
    shadowElevation = shadowElevation,
    border = border,
    content = content,
)

/** The themed surface under its other name; the same as [Surface]. */
@Composable
fun PelbeNixSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    color: Color = LocalPelbeNixTheme.current.surface,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    content: @Composable () -> Unit,
) = Surface(modifier = modifier, shape = shape, color = color, shadowElevation = shadowElevation, border = border, content = content)

/** A dropdown menu on the theme surface; desk themes draw it square with the ink line. */
@Composable
fun PelbeNixDeskMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The theme is read once, so the shape, container colour and border below all come from the
    // same value.
    val theme = LocalPelbeNixTheme.current
    // A desk theme gets square corners with a DeskLine border in DeskInk. Any other theme gets
    // 12.dp corners, the same radius as themeButtonShape, and a 1.dp border in theme.border.
    // Unlike the button wrappers, shape and colours are not parameters here, so callers cannot
    // change them.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        shape = if (theme.isDesk) RectangleShape else RoundedCornerShape(12.dp),
        containerColor = theme.surface,
        border = if (theme.isDesk) BorderStroke(DeskLine, DeskInk) else BorderStroke(1.dp, theme.border),
        content = content,
    )
}

/**
 * Only the content colour is themed, using semantic.info; the other text-button colours keep their
 * ButtonDefaults values. The shape follows themeButtonShape, so it is square on desk themes and
 * 12.dp rounded otherwise.
 */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = themeButtonShape(),
    colors: ButtonColors = ButtonDefaults.textButtonColors(contentColor = LocalPelbeNixTheme.current.semantic.info),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.TextButton(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = shape,
    colors = colors,
    contentPadding = contentPadding,
    content = content,
)

/**
 * Filled button with an actionSurface container and onActionSurface content. Desk themes add a
 * DeskLine border in DeskInk; other themes have none. A caller who passes colors replaces both
 * colours at once, and the disabled colours then come from whatever that value carries.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = themeButtonShape(),
    colors: ButtonColors = LocalPelbeNixTheme.current.let {
        ButtonDefaults.buttonColors(containerColor = it.actionSurface, contentColor = it.onActionSurface)
    },
    border: BorderStroke? = if (LocalPelbeNixTheme.current.isDesk) BorderStroke(DeskLine, DeskInk) else null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.Button(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = shape,
    colors = colors,
    border = border,
    contentPadding = contentPadding,
    content = content,
)

/**
 * The outline is kept in every theme. A desk theme uses DeskLine in DeskInk, any other a 1.dp line
 * in theme.border. Passing border = null removes the outline, and the content colour defaults to
 * theme.primary.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = themeButtonShape(),
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(contentColor = LocalPelbeNixTheme.current.primary),
    border: BorderStroke? = LocalPelbeNixTheme.current.let {
        if (it.isDesk) BorderStroke(DeskLine, DeskInk) else BorderStroke(1.dp, it.border)
    },
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.OutlinedButton(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = shape,
    colors = colors,
    border = border,
    contentPadding = contentPadding,
    content = content,
)

/**
 * Unlike the buttons, this wrapper fixes the shape and colours rather than exposing them as
 * parameters. A desk theme gets a square dialog, any other 20.dp corners, larger than the 12.dp
 * used by buttons and menus.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    val theme = LocalPelbeNixTheme.current
    // Icons are tinted with theme.accent, while the title and body text both use theme.primary on
    // a theme.surface container.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = text,
        shape = if (theme.isDesk) RectangleShape else RoundedCornerShape(20.dp),
        containerColor = theme.surface,
        iconContentColor = theme.accent,
        titleContentColor = theme.primary,
        textContentColor = theme.primary,
    )
}

/**
 * sheetState defaults to a newly remembered state, so a caller that needs to hide or expand the
 * sheet from code passes its own. The colours can be overridden but the shape cannot: desk themes
 * square it, and the others keep BottomSheetDefaults.ExpandedShape.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    containerColor: Color = LocalPelbeNixTheme.current.surface,
    contentColor: Color = LocalPelbeNixTheme.current.primary,
    contentWindowInsets: @Composable () -> WindowInsets = { BottomSheetDefaults.windowInsets },
    content: @Composable ColumnScope.() -> Unit,
) {
    val theme = LocalPelbeNixTheme.current
    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        shape = if (theme.isDesk) RectangleShape else BottomSheetDefaults.ExpandedShape,
        containerColor = containerColor,
        contentColor = contentColor,
        contentWindowInsets = contentWindowInsets,
        content = content,
    )
}

/**
 * A whole-row switch: the label and the supporting text on the left, the switch on the right. The
 * row toggles as one control.
 */
@Composable
fun PelbeNixSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable () -> Unit,
    supportingText: (@Composable () -> Unit)? = null,
) {
    // toggleable on the whole Row makes a tap anywhere call onCheckedChange with the flipped
    // value, and accessibility services announce a single control with Role.Switch. heightIn keeps
    // the row at least 48.dp tall.
    val theme = LocalPelbeNixTheme.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text all the width left after the switch and the 12.dp gap. A long
        // label therefore wraps instead of pushing the switch off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            label()
            if (supportingText != null) {
                // The supporting text style comes from MaterialTheme typography (bodySmall), not
                // from the PelbeNix theme.
                ProvideTextStyle(MaterialTheme.typography.bodySmall) { supportingText() }
            }
        }
        // onCheckedChange = null makes the Switch display-only, so clicks and semantics stay with
        // the row's toggleable and no second control is nested inside it. When checked, the switch
        // shows an accent track with an onAccent thumb. The unchecked border follows the desk
        // rule.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = theme.onAccent,
                checkedTrackColor = theme.accent,
                uncheckedBorderColor = if (theme.isDesk) DeskInk else theme.border,
            ),
        )
    }
}
