/*
 * Resets the selected platform to null first, then runs the logout use case.
 */
package de.vallador.shared.domain

class CleanupPlatformInfoAndLoginTokens(
    private val logoutUsecase: LogoutUsecase,
    private val selectPlatformUsecase: SelectPlatformUsecase
) {

    suspend operator fun invoke() {
        selectPlatformUsecase.invoke(null)
        logoutUsecase.invoke()
    }

}
