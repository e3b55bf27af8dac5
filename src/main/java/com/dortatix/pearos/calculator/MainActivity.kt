/*
 * Runs a single-screen calculator in Jetpack Compose. The activity hosts CalculatorScreen, which
 * keeps all calculator state in six saveable MutableState holders and draws a display above a grid
 * of round buttons. Each press goes through onButtonClick, which picks one handler by the button
 * label. The handlers read and write those shared holders directly, and Compose redraws from the
 * new values. displayText holds the whole visible expression, such as "12 + 3", while operand1,
 * operator and lastOperand keep the parsed first operand, the pending symbol and the raw text of
 * the second operand.
 */
package com.dortatix.pearos.calculator

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortatix.pearos.calculator.ui.theme.CalculatorTheme
import com.dortatix.pearos.calculator.ui.theme.pearBlack
import com.dortatix.pearos.calculator.ui.theme.pearDarkGray
import com.dortatix.pearos.calculator.ui.theme.pearLightGray
import com.dortatix.pearos.calculator.ui.theme.pearOrange
import com.dortatix.pearos.calculator.ui.theme.pearWhite
import kotlin.math.abs

/**
 * The activity only sets the Compose content under the theme; every piece of calculator state
 * lives inside CalculatorScreen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CalculatorTheme {
                CalculatorScreen()
            }
        }
    }
}

/**
 * Composable function to display the calculator screen.
 */
@Composable
fun CalculatorScreen() {
    // rememberSaveable keeps an expression in progress across recreation, such as a rotation,
    // which here also swaps the button layout. operand1 is set when an operator is pressed and
    // reset to null by "=" and "AC". isNewNumber tells the handlers whether the next digit starts
    // a new number or extends the current one.
    val operand1 = rememberSaveable { mutableStateOf<Double?>(null) }
    val operator = rememberSaveable { mutableStateOf<String?>(null) }
    val isNewNumber = rememberSaveable { mutableStateOf(true) }
    val lastOperand = rememberSaveable { mutableStateOf("") }

    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Wide mode applies in landscape or when the screen is wider than 600 dp, whichever holds.
    val isDesktopWidth = configuration.screenWidthDp > 600
    val isWide = isLandscape || isDesktopWidth

    // Each pair gives a label and its background color. The portrait grid is five rows of four and
    // the wide grid is four rows of five. Both hold the same twenty labels in different places, so
    // onButtonClick handles them alike.
    val rowsPortrait = listOf(
        listOf("⌫" to pearLightGray, "AC" to pearLightGray, "%" to pearLightGray, "÷" to pearOrange),
        listOf("7" to pearDarkGray, "8" to pearDarkGray, "9" to pearDarkGray, "×" to pearOrange),
        listOf("4" to pearDarkGray, "5" to pearDarkGray, "6" to pearDarkGray, "-" to pearOrange),
        listOf("1" to pearDarkGray, "2" to pearDarkGray, "3" to pearDarkGray, "+" to pearOrange),
        listOf("+/-" to pearDarkGray, "0" to pearDarkGray, "." to pearDarkGray, "=" to pearOrange)
    )

    val rowsWide = listOf(
        listOf("7" to pearDarkGray, "8" to pearDarkGray, "9" to pearDarkGray, "⌫" to pearLightGray, "÷" to pearOrange),
        listOf("4" to pearDarkGray, "5" to pearDarkGray, "6" to pearDarkGray, "%" to pearLightGray, "×" to pearOrange),
        listOf("1" to pearDarkGray, "2" to pearDarkGray, "3" to pearDarkGray, "AC" to pearLightGray, "-" to pearOrange),
        listOf("+/-" to pearDarkGray, "0" to pearDarkGray, "." to pearDarkGray, "=" to pearOrange, "+" to pearOrange)
    )

    // Wide mode uses tighter rows and a 12 dp bottom margin instead of 48 dp, since its buttons
    // are a fixed 54 dp tall rather than square.
    val rows = if (isWide) rowsWide else rowsPortrait
    val rowSpacing = if (isWide) 10.dp else 14.dp
    val rowPadding = if (isWide) 4.dp else 6.dp
    val buttonsBottomPadding = if (isWide) 12.dp else 48.dp

    // displayText starts at "0", which onNumberClick replaces rather than extends and which
    // onPercentClick and onBackClick leave untouched. historyDisplay holds the last finished
    // equation and is hidden while empty.
    val displayText = rememberSaveable { mutableStateOf("0") }
    val historyDisplay = rememberSaveable { mutableStateOf("") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pearBlack)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopStart
    ) {
        // The display section's weight(1f) takes all the height the button grid leaves, so the
        // grid sits at the bottom and the text sits just above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // Expression Display Section
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.End
            ) {
                // History Display
                if (historyDisplay.value.isNotEmpty()) {
                    // The finished equation is one line, ellipsized and faded to 40 percent alpha,
                    // so it reads as secondary to the main display.
                    Text(
                        text = historyDisplay.value,
                        color = pearWhite.copy(alpha = 0.4f),
                        fontSize = if (isWide) 18.sp else 24.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The main display scrolls sideways instead of wrapping, so a long expression
                // never pushes the grid down.
                ScrollableDisplayText(displayText.value, fontSize = if (isWide) 48.sp else 84.sp, isWide = isWide)
            }

            // Button Grid Section
            Column(
                modifier = Modifier
                    .fillMaxWidth(if (isWide) 0.8f else 1f)
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = buttonsBottomPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each button gets weight(1f), so the buttons in a row share its width equally
                // after the spacing. Every click passes the same state holders to onButtonClick.
                rows.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = rowPadding),
                        horizontalArrangement = Arrangement.spacedBy(rowSpacing),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { (label, bg) ->
                            CalculatorButton(
                                label = label,
                                backgroundColor = bg,
                                onClick = {
                                    onButtonClick(
                                        label,
                                        displayText,
                                        historyDisplay,
                                        operand1,
                                        operator,
                                        lastOperand,
                                        isNewNumber
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                isWide = isWide
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun onButtonClick(
    label: String,
    displayText: MutableState<String>,
    historyDisplay: MutableState<String>,
    operand1: MutableState<Double?>,
    operator: MutableState<String?>,
    lastOperand: MutableState<String>,
    isNewNumber: MutableState<Boolean>
) {
    // Any label not matched above is a digit or ".", since the grids hold no other labels, and
    // goes to onNumberClick.
    when (label) {
        "AC" -> onClearClick(displayText, historyDisplay, operand1, operator, lastOperand, isNewNumber)
        "⌫" -> onBackClick(displayText, operator, isNewNumber, lastOperand)
        "+/-" -> onPlusMinusClick(operator, displayText, lastOperand)
        "%" -> onPercentClick(displayText, operator, lastOperand, historyDisplay)
        "+", "-", "×", "÷" -> onOperatorClick(operator, displayText, operand1, isNewNumber, lastOperand, label)
        "=" -> onEqualClick(operand1, operator, lastOperand, displayText, historyDisplay, isNewNumber)
        else -> onNumberClick(isNewNumber, operator, displayText, lastOperand, historyDisplay, label)
    }
}

private fun onClearClick(
    displayText: MutableState<String>,
    historyDisplay: MutableState<String>,
    operand1: MutableState<Double?>,
    operator: MutableState<String?>,
    lastOperand: MutableState<String>,
    isNewNumber: MutableState<Boolean>
) {
    // Clear puts every holder back to the value CalculatorScreen starts it with.
    displayText.value = "0"
    historyDisplay.value = ""
    operand1.value = null
    operator.value = null
    lastOperand.value = ""
    isNewNumber.value = true
}

private fun onEqualClick(
    operand1: MutableState<Double?>,
    operator: MutableState<String?>,
    lastOperand: MutableState<String>,
    displayText: MutableState<String>,
    historyDisplay: MutableState<String>,
    isNewNumber: MutableState<Boolean>
) {
    // An equation is only evaluated with both a first operand and an operator. Without them, a
    // lone percentage such as "50%" is resolved, and anything else is ignored.
    if (operand1.value != null && operator.value != null) {
        // The second operand comes from lastOperand. With none typed, the code falls back to the
        // text after the last space, so "12 +" yields "+", which parseDisplayValue turns into 0.0.
        val opStr = if (lastOperand.value.isNotEmpty()) lastOperand.value else displayText.value.substringAfterLast(" ", displayText.value)
        val operand2 = parseDisplayValue(opStr)
        
        // This uses the same arithmetic as the chained branch in onOperatorClick, and division by
        // zero yields NaN. Example: operand1 12, operator "+" and lastOperand "3" give 15.0,
        // history "12 + 3 =" and display "15".
        val res = when (operator.value) {
            "+" -> operand1.value!! + operand2
            "-" -> operand1.value!! - operand2
            "×" -> operand1.value!! * operand2
            "÷" -> if (operand2 != 0.0) operand1.value!! / operand2 else Double.NaN
            else -> 0.0
        }
        
        // Show current equation in history
        historyDisplay.value = displayText.value + " ="
        
        // With operand1, operator and lastOperand cleared and isNewNumber true, the result becomes
        // a fresh first operand. A digit replaces it, while an operator press parses it into
        // operand1 and builds on it.
        val resultStr = formatResult(res)
        displayText.value = resultStr
        operand1.value = null
        operator.value = null
        lastOperand.value = ""
        isNewNumber.value = true
    } else if (displayText.value.endsWith("%")) {
        // "50%" parses to 0.5, so history shows "50% =" and the display "0.5". A whole result such
        // as "200%" shows "2".
        val value = parseDisplayValue(displayText.value)
        historyDisplay.value = displayText.value + " ="
        val resultStr = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        displayText.value = resultStr
        isNewNumber.value = true
    }
}

private fun onPercentClick(
    displayText: MutableState<String>,
    operator: MutableState<String?>,
    lastOperand: MutableState<String>,
    historyDisplay: MutableState<String>
) {
    // A percent is added only once per operand. It is not added to "0", and not while an operator
    // still waits for its second operand.
    if (!displayText.value.endsWith("%") && displayText.value != "0") {
        if (operator.value == null || lastOperand.value.isNotEmpty()) {
            displayText.value += "%"
            // With an operator pending, the sign also goes onto lastOperand, where
            // parseDisplayValue divides the number by 100. So "12 + 3%" evaluates as 12 + 0.03.
            if (operator.value != null) {
                lastOperand.value += "%"
            }
            historyDisplay.value = "" // Clear history when transforming on same line
        }
    }
}

private fun onPlusMinusClick(
    operator: MutableState<String?>,
    displayText: MutableState<String>,
    lastOperand: MutableState<String>
) {
    // With no operator, the sign toggles on the whole display, so "0" becomes "-0" and a result
    // "15" becomes "-15". With an operator pending but no second operand typed yet, nothing
    // changes.
    if (operator.value == null) {
        displayText.value = if (displayText.value.startsWith("-")) displayText.value.substring(1) else "-" + displayText.value
    } else if (lastOperand.value.isNotEmpty()) {
        // Example: "12 + 3" with lastOperand "3" becomes "12 + -3". Pressing again cuts the last
        // "-3" and restores "12 + 3".
        val oldLast = lastOperand.value
        val newLast = if (oldLast.startsWith("-")) oldLast.substring(1) else "-" + oldLast
        // Replace the last part of displayText
        displayText.value = displayText.value.substringBeforeLast(oldLast) + newLast
        lastOperand.value = newLast
    }
}

private fun onBackClick(
    displayText: MutableState<String>,
    operator: MutableState<String?>,
    isNewNumber: MutableState<Boolean>,
    lastOperand: MutableState<String>
) {
    // A display of "0" counts as empty, so backspace on it does nothing.
    if (displayText.value.isNotEmpty() && displayText.value != "0") {
        // If we are removing an operator with spaces, its symbol goes with it
        if (displayText.value.endsWith(" ")) {
            // The display ends in a space only after the last character of an operand or the
            // operator symbol has been erased. "12 + 3" takes one press to become "12 + " and
            // another to become "12". That second press also drops the operator, so further digits
            // extend the first operand again.
            displayText.value = displayText.value.trimEnd().substringBeforeLast(" ")
            operator.value = null 
            isNewNumber.value = false // Continue typing the first operand
            return
        }

        // The last character, a digit or the percent sign, is removed from the display and, with an
        // operator pending, from lastOperand too.
        displayText.value = displayText.value.dropLast(1)
        // When the second operand's text runs out, isNewNumber turns true, so the next operator
        // press swaps the symbol instead of chaining.
        if (operator.value != null) {
            lastOperand.value = lastOperand.value.dropLast(1)
            if (lastOperand.value.isEmpty()) isNewNumber.value = true
        }
        // A lone "-" left after erasing the digits of a negative number also resets to "0".
        // Outside an operator, isNewNumber is otherwise left as it was. So after a result "15",
        // backspace gives "1" and the next digit still replaces it.
        if (displayText.value.isEmpty() || displayText.value == "-") {
            displayText.value = "0"
            isNewNumber.value = true
        }
    }
}

private fun onOperatorClick(
    operator: MutableState<String?>,
    displayText: MutableState<String>,
    operand1: MutableState<Double?>,
    isNewNumber: MutableState<Boolean>,
    lastOperand: MutableState<String>,
    op: String
) {
    // There are three cases. The first operator stores the display as operand1. A second operator
    // press before any digit swaps the symbol. A press after a second operand evaluates the
    // pending step and chains.
    if (operator.value == null) {
        // First time setting an operator
        operand1.value = parseDisplayValue(displayText.value)
        displayText.value = displayText.value + " " + op
    } else if (isNewNumber.value) {
        // Operator changed before typing second operand
        val baseStr = displayText.value.substringBeforeLast(" ")
        displayText.value = "$baseStr $op"
    } else {
        // Chain operations: perform the previous one
        val operand2 = parseDisplayValue(lastOperand.value)
        
        if (operand1.value != null) {
            val res = when (operator.value) {
                "+" -> operand1.value!! + operand2
                "-" -> operand1.value!! - operand2
                "×" -> operand1.value!! * operand2
                "÷" -> if (operand2 != 0.0) operand1.value!! / operand2 else Double.NaN
                else -> 0.0
            }
            
            val intermediateResultStr = formatResult(res)
            operand1.value = res
            displayText.value = "$intermediateResultStr $op"
        }
    }

    // Every path ends with the new symbol pending and no second operand, so the next digit starts
    // lastOperand after a space.
    operator.value = op
    isNewNumber.value = true
    lastOperand.value = ""
}

private fun onNumberClick(
    isNewNumber: MutableState<Boolean>,
    operator: MutableState<String?>,
    displayText: MutableState<String>,
    lastOperand: MutableState<String>,
    historyDisplay: MutableState<String>,
    number: String
) {
    // A digit after an operator is added with a leading space and starts lastOperand. With no
    // operator, it replaces the display, for example a previous result. A number takes one point.
    if (isNewNumber.value) {
        if (operator.value == null) {
            displayText.value = number
        } else {
            displayText.value += " " + number
            lastOperand.value = number
        }
        isNewNumber.value = false
    } else {
        // A display of "0" is replaced rather than extended, so typing "7" gives "7" and not "07".
        if (displayText.value == "0") {
            displayText.value = number
        } else if (!displayText.value.endsWith("%") && !(number == "." && "." in displayText.value.substringAfterLast(" "))) {
            displayText.value += number
            if (operator.value != null) {
                lastOperand.value += number
            }
        }
    }
    // Any digit or point clears the last finished equation from the history line.
    historyDisplay.value = ""
}

/**
 * A trailing "%" divides the number by 100, so "50%" gives 0.5. Text that does not parse, such as
 * "+", gives 0.0.
 */
private fun parseDisplayValue(text: String): Double {
    return when {
        text.endsWith("%") -> {
            val base = text.dropLast(1).toDoubleOrNull() ?: 0.0
            base / 100.0
        }
        else -> text.toDoubleOrNull() ?: 0.0
    }
}

/**
 * Whole-number results drop the ".0", so 8.0 shows as "8" and 2.5 stays "2.5". NaN and infinity
 * give a nonzero remainder, so they keep the Double text form, as do results beyond the Long range.
 */
private fun formatResult(res: Double): String =
    if (res % 1.0 == 0.0 && abs(res) < Long.MAX_VALUE) res.toLong().toString() else res.toString()

/**
 * This keeps the end of a long expression in view. softWrap is off, so the text grows sideways
 * inside a horizontal scroll.
 */
@Composable
fun ScrollableDisplayText(text: String, fontSize: TextUnit, isWide: Boolean) {
    val scrollState = rememberScrollState()
    
    // The effect is keyed on text, so it restarts on each change and scrolls to the far end.
    LaunchedEffect(text) {
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(vertical = if (isWide) 4.dp else 16.dp),
            color = pearWhite,
            fontSize = fontSize,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.End,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Draws one round button whose press state drives both its size and its color.
 */
@Composable
fun CalculatorButton(
    label: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isWide: Boolean = false
) {
    // The same interaction source is passed to clickable below, so the pressed state read here
    // belongs to this button. Setting indication to null drops the default ripple in favor of
    // these animations.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The button grows to 1.15 times its size while held and animates back on release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 1.15f else 1.0f,
        label = "scale"
    )
    
    // When pressed, the color is lightened by 0.2 per channel, so the pale keys move toward white.
    val animatedBackground by animateColorAsState(
        targetValue = if (isPressed) backgroundColor.copy(alpha = 0.7f).lighten(0.2f) else backgroundColor,
        label = "color"
    )

    // The gradient runs from a color 0.1 lighter at the top down to the base color at the bottom.
    val glassColor = animatedBackground.copy(alpha = 0.9f)

    // Glass effect gradient
    val glassGradient = Brush.verticalGradient(
        colors = listOf(
            glassColor.lighten(0.1f),
            glassColor
        )
    )

    // The modifier order matters. scale comes before clip, so the whole circle grows, and clip
    // comes before background, so the gradient is cut to the circle. Wide buttons have a fixed 54
    // dp height with width from the row weight, while portrait buttons are square.
    Box(
        modifier = modifier
            .then(if (isWide) Modifier.height(54.dp) else Modifier.aspectRatio(1.0f))
            .scale(scale)
            .clip(CircleShape)
            .background(glassGradient)
            .border(0.5.dp, pearWhite.copy(alpha = 0.15f), CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // In portrait, only "AC" gets 22 sp. "⌫" has length 1 and "+/-" is excluded, so both use
        // 32 sp like the digits.
        Text(
            text = label,
            color = pearWhite,
            fontSize = if (isWide) 18.sp else (if (label.length > 1 && label != "+/-") 22.sp else 32.sp),
            fontWeight = FontWeight.Medium
        )
    }
}

// Extension function for a simple lightening effect
fun Color.lighten(factor: Float): Color {
    // The same amount is added to each color channel and clamped to 0..1, with alpha unchanged. A
    // red of 0.5 with factor 0.2 gives 0.7, while 0.9 gives 1.0.
    return Color(
        red = (this.red + factor).coerceIn(0f, 1f),
        green = (this.green + factor).coerceIn(0f, 1f),
        blue = (this.blue + factor).coerceIn(0f, 1f),
        alpha = this.alpha
    )
}

@Preview(showBackground = true)
@Composable
fun CalculatorPreview() {
    CalculatorTheme {
        CalculatorScreen()
    }
}

/**
 * At 640 dp wide, screenWidthDp exceeds 600, so this preview shows the five-column wide layout.
 */
@Preview(showBackground = true, widthDp = 640, heightDp = 360)
@Composable
fun CalculatorLandscapePreview() {
    CalculatorTheme {
        CalculatorScreen()
    }
}
