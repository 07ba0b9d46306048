/*
 * Raises a shared header counter one step at a time.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

internal suspend fun runHeaderSteps(headerStep: MutableIntState) {
  delay(240)
  // Value 3 lands at 340 ms (240 plus two 50 ms gaps), and the function returns at 390 ms.
  for (i in 1..3) {
    headerStep.intValue = i
    delay(50)
  }
}
