/*
 * Grades a judged story choice; StoryTrapProgress counts only WRONG as a mistake.
 */
package cn.telnonor.app.data

enum class StoryVerdict { BEST, OKAY, WRONG }
