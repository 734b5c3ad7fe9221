/*
 * Names the stages of checking, downloading and installing an update, plus idle and error.
 */
package id.garrevan.app.core.update

enum class UpdatePhase {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    NEED_PERMISSION,
    DOWNLOADING,
    INSTALLING,
    ERROR,
}
