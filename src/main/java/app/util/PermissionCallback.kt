package app.util

/**
 * Called when the user accepts a permission rationale.
 */
interface PermissionCallback {
    /**
     * There is no decline method, so a refusal reaches no callback.
     */
    fun onAccepted()
}
