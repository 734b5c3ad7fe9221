/*
 * Four button variants as enum constants, with no colours attached.
 */
package id.garrevan.app.core.ui.components

enum class BtnStyle { PRIMARY, SECONDARY, GHOST, DANGER }
