package com.dratetor.gen2.ui.auth

/**
 * A security setting task.
 */
sealed interface SecurityTask {
    /**
     * A single shared instance that carries no data.
     */
    data object None : SecurityTask
    /**
     * Only codeSentTo may be null; address and password must always be given.
     */
    data class Email(
        val address: String,
        val password: String,
        val codeSentTo: String?,
    ) : SecurityTask

    /** A confirmation step, given [why], that leads on to [then]. */
    data class Confirm(
        val why: String,
        val then: SecurityTask,
    ) : SecurityTask

    data object Remove : SecurityTask
    data class Scan(val start: AuthenticatorStart) : SecurityTask
}
