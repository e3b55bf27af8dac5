package com.dortatix.pearos.calculator.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The Material 3 theme around the calculator. The screen draws its own background and text
 * colours, so the defaults serve.
 */
@Composable
fun CalculatorTheme(content: @Composable () -> Unit) {
    // No colour scheme is passed, so Material 3 defaults apply throughout.
    MaterialTheme(content = content)
}
