/*
 * Execution runtimes for a project; NONE means no runtime.
 */
package id.garrevan.app.core.data.db

enum class Runtime(val label: String) {
    NODE("Node.js"),
    PYTHON("Python"),
    NONE("-"),
}
