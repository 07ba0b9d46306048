/*
 * Lists the stages a blitz round steps through, from lobby to summary.
 */
package cn.telnonor.app.ui.screens

enum class BlitzPhase { LOBBY, READING, ANSWER, REVEAL, PODIUM, SUMMARY }
