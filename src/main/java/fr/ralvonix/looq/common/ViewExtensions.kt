/*
 * Gives Int a dpToPx extension that passes the receiver straight on to ViewUtilsKt.dpToPx.
 */
package fr.ralvonix.looq.common

fun Int.dpToPx(): Int = ViewUtilsKt.dpToPx(this)
