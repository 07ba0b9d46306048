/*
 * Reveals body steps one by one by raising a shared counter.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

internal suspend fun runBodySteps(bodyStep: MutableIntState) {
  delay(360)
  // Value 4 lands at 540 ms (360 plus three 60 ms gaps), and the function returns at 600 ms.
  for (i in 1..4) {
    bodyStep.intValue = i
    delay(60)
  }
}
