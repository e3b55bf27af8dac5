package com.dortatix.pearos.calculator.ui.theme

import androidx.compose.ui.graphics.Color

// The screen's background, the digit keys, the function keys (⌫ AC %), the operator keys and the
// text drawn on all of them. Every key is dark enough for the white text to stay readable.
val pearBlack = Color(0xFF000000)
val pearDarkGray = Color(0xFF333333)
val pearLightGray = Color(0xFF636366)
/**
 * Operator key fill; the test expects red above green above blue.
 */
val pearOrange = Color(0xFFD96C00)
val pearWhite = Color(0xFFFFFFFF)
