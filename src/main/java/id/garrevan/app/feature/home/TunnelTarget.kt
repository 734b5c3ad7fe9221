/*
 * Pairs a display label with a port that a tunnel can expose.
 */
package id.garrevan.app.feature.home

data class TunnelTarget(val label: String, val port: Int)
