/*
 * Five semantic tones as plain enum constants, from neutral to brand.
 */
package id.garrevan.app.core.ui.components

enum class Tone { NEUTRAL, OK, WARN, ERROR, BRAND }
