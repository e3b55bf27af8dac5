/*
 * Robolectric tests that drive MainActivity's Compose calculator the way a user would. They find
 * keys by their text label, click them, and compare the text lines above the keypad and the keys'
 * positions with what each step should produce. The helpers build on each other: key locates a
 * clickable node, press clicks a space-separated sequence, screen reads every non-clickable text
 * node, and assertKeypad checks the row and column order and the key count. The tests are grouped
 * by job, from layout and entry through arithmetic, percent, sign, backspace, rotation, previews
 * and the lighten colour helper.
 */
package com.dortatix.pearos.calculator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw produce real pixels, which the start test samples for
 * colours.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalculatorTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each string is one keypad row from top to bottom, with labels separated by single spaces, so
     * no label may contain a space.
     */
    private val portrait = arrayOf("⌫ AC % ÷", "7 8 9 ×", "4 5 6 -", "1 2 3 +", "+/- 0 . =")
    private val wide = arrayOf("7 8 9 ⌫ ÷", "4 5 6 % ×", "1 2 3 AC -", "+/- 0 . = +")

    private fun key(label: String) = rule.onNode(hasText(label) and hasClickAction())

    /**
     * Keys are clicked in order, one click per label, and an unknown label fails in key().
     */
    private fun press(keys: String) = keys.split(" ").forEach { key(it).performClick() }

    /** The text lines above the keypad: the history line, if any, then the display. */
    private fun screen(vararg lines: String) {
        // Excluding clickable nodes keeps key labels out, so only the history and display lines
        // remain, in tree order.
        val texts = rule.onAllNodes(!hasClickAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(lines.toList(), texts)
    }

    private fun assertKeypad(rows: Array<String>) {
        // Matching tops within a row prove a single line, and sorted lefts prove left-to-right
        // order; sorted first-key tops then prove the rows run top-down.
        val bounds = rows.map { row -> row.split(" ").map { key(it).fetchSemanticsNode().boundsInRoot } }
        bounds.forEach { row ->
            assertEquals(1, row.map { it.top }.distinct().size)
            assertEquals(row.map { it.left }.sorted(), row.map { it.left })
        }
        assertEquals(bounds.map { it[0].top }.sorted(), bounds.map { it[0].top })
        // The total count of clickable nodes must equal the number of labels, so no extra key can
        // appear unnoticed.
        rule.onAllNodes(hasClickAction()).assertCountEquals(rows.sumOf { it.split(" ").size })
    }

    // Job 1
    @Test
    fun startShowsPortraitKeypadOnBlack() {
        screen("0")
        assertKeypad(portrait)
        val equals = key("=").fetchSemanticsNode().boundsInRoot
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assertEquals(android.graphics.Color.BLACK, bitmap.getPixel(1, 1))
        // Sampling 10 px below the centre of "=" avoids its glyph, and the red > green > blue
        // check accepts any orange-like shade.
        val orange = bitmap.getPixel(equals.center.x.toInt(), equals.center.y.toInt() + 10)
        assertTrue(Color(orange).let { it.red > it.green && it.green > it.blue })
    }

    // Job 2
    @Test
    fun digitsAndPointMakeANumber() {
        press("1 2 . 5")
        screen("12.5")
        // Both extra points are ignored because the operand already has one, so "1 . . 5" becomes
        // 1.5 and 12.5 + 1.5 gives 14.
        press(". + 1 . . 5 =")
        screen("12.5 + 1.5 =", "14")
    }

    @Test
    fun digitAfterResultStartsNewNumberAndClearsHistory() {
        press("1 + 2 =")
        screen("1 + 2 =", "3")
        press("4")
        screen("4")
    }

    @Test
    fun longNumberStaysOnOneLineShowingNewestDigits() {
        // Twenty digits overflow the width: a negative x shows the start clipped off the left,
        // while the right edge stays within the root.
        val digits = "1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0"
        press(digits)
        val node = rule.onNode(hasText(digits.replace(" ", ""))).fetchSemanticsNode()
        val rootWidth = rule.onRoot().fetchSemanticsNode().size.width
        assertTrue(node.positionInRoot.x < 0)
        assertTrue(node.positionInRoot.x + node.size.width <= rootWidth)
    }

    // Job 3
    @Test
    fun arithmeticShowsResultAndHistory() {
        press("1 2 + 7 =")
        screen("12 + 7 =", "19")
        press("7 ÷ 2 =")
        screen("7 ÷ 2 =", "3.5")
    }

    @Test
    fun divisionByZeroShowsNaN() {
        press("5 ÷ 0 =")
        screen("5 ÷ 0 =", "NaN")
    }

    @Test
    fun secondOperatorReplacesTheFirst() {
        press("5 + ×")
        screen("5 ×")
        press("2 =")
        screen("5 × 2 =", "10")
    }

    @Test
    fun chainingWorksOutThePendingStepFirst() {
        press("2 + 3 ×")
        screen("5 ×")
        press("4 =")
        screen("5 × 4 =", "20")
    }

    @Test
    fun equalsWithoutSecondOperandKeepsTheFirst() {
        press("5 + =")
        screen("5 + =", "5")
    }

    // Job 4
    @Test
    fun percentMakesAFraction() {
        press("5 0 % =")
        screen("50% =", "0.5")
        // Percent divides its own operand by 100 rather than scaling by the first, so 10% becomes
        // 0.1 and 200 + 0.1 = 200.1.
        press("2 0 0 + 1 0 % =")
        screen("200 + 10% =", "200.1")
    }

    @Test
    fun percentNotOnZeroAndOncePerOperand() {
        // Percent on 0, a second percent, and percent with no second operand are all ignored.
        press("%")
        screen("0")
        press("5 % %")
        screen("5%")
        press("+ %")
        screen("5% +")
    }

    // Job 5
    @Test
    fun signNegatesDisplayOrSecondOperand() {
        press("5 +/-")
        screen("-5")
        press("AC 1 2 + 7 +/-")
        screen("12 + -7")
        press("=")
        screen("12 + -7 =", "5")
    }

    @Test
    fun signWithoutSecondOperandChangesNothing() {
        press("5 + +/-")
        screen("5 +")
    }

    // Job 6
    @Test
    fun backspaceAndClear() {
        press("1 2 3 ⌫")
        screen("12")
        press("⌫ ⌫")
        screen("0")
        press("1 2 + ⌫")
        // Removing the operator leaves the first operand with a trailing space.
        screen("12 ")
        press("⌫ 3 =")
        screen("123")
        press("AC")
        screen("0")
        press("4 =")
        screen("4")
        press("+ 3 ⌫ ⌫")
        screen("4")
    }

    @Test
    fun backspaceAfterPercentTrimsTheSecondOperand() {
        // The first backspace removes only the % mark, so 10 is used in full: 200 + 10 = 210.
        press("2 0 0 + 1 0 % ⌫")
        screen("200 + 10")
        press("=")
        screen("200 + 10 =", "210")
    }

    // Job 7
    @Test
    fun entrySurvivesRotationToTheWideKeypad() {
        press("1 2 × 3")
        // Adding the land qualifier and then recreating the activity simulates a rotation, and the
        // pending 12 × 3 must survive it.
        RuntimeEnvironment.setQualifiers("+land")
        rule.activityRule.scenario.recreate()
        assertKeypad(wide)
        press("=")
        screen("12 × 3 =", "36")
    }

    @Test
    @Config(qualifiers = "w700dp-h900dp")
    fun wideScreenUsesTheWideKeypad() {
        assertKeypad(wide)
    }

    @Test
    fun previewsShowTheThemedScreen() {
        for (preview in listOf<@Composable () -> Unit>({ CalculatorPreview() }, { CalculatorLandscapePreview() })) {
            rule.runOnUiThread { rule.activity.setContent(content = preview) }
            screen("0")
            assertKeypad(portrait)
        }
    }

    // Job 8
    @Test
    fun lightenAddsToEachChannelClampedAndKeepsAlpha() {
        // lighten adds the amount to red, green and blue, clamping each to 0..1 and leaving alpha
        // as it is: 0.9+0.2 clamps to 1, 0.5 becomes 0.7 and 0 becomes 0.2, while -1 clamps every
        // channel to 0.
        assertEquals(Color(1f, 0.7f, 0.2f, 0.5f), Color(0.9f, 0.5f, 0f, 0.5f).lighten(0.2f))
        assertEquals(Color(0f, 0f, 0f, 0.5f), Color(0.9f, 0.5f, 0f, 0.5f).lighten(-1f))
    }
}
