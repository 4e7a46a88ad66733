package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.theme.LocalAppTheme

/**
 * Renders the account screen named by [route]; any unknown name falls back to sign-in.
 */
@Composable
fun AccountScreens(route: Route.Account, navigator: AccountNavigator) {
    when (route.name) {
        "signup" -> SignUpScreen(navigator)
        "forgot" -> ForgotPasswordScreen(navigator)
        "reset" -> ResetPasswordScreen(route.param("email"), navigator)
        "confirm-email" -> ConfirmEmailScreen(route.param("account"), navigator)
        "verify" -> VerifyScreen(route.param("email"), navigator)
        "accept-invite" -> AcceptInviteScreen(route.param("email"), navigator)
        else -> SignInScreen(route.param("email"), route.param("tenant"), navigator)
    }
}

/** Builds the sign-in route, adding only the parameters that are not empty. */
internal fun signInRoute(email: String = "", tenant: String = ""): Route.Account {
    // Empty values leave their key out entirely, so signInRoute() yields "signin" with no
    // parameters rather than keys mapped to "".
    val params = buildMap {
        if (email.isNotEmpty()) put("email", email)
        if (tenant.isNotEmpty()) put("tenant", tenant)
    }
    return Route.Account("signin", params)
}

/** Route named [name] that carries [email] as its "email" parameter. */
internal fun emailRoute(name: String, email: String): Route.Account = Route.Account(name, mapOf("email" to email))

/** Shared submit button: full-width 48dp filled, disabled while busy and then showing [working]. */
@Composable
internal fun SubmitButton(idle: String, working: String, busy: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Busy overrides enabled, so taps are ignored until the caller clears busy, even when enabled
    // is true.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = enabled && !busy,
    ) { Text(if (busy) working else idle) }
}

/**
 * Full-width text button in the theme's primaryLight color; it has no busy state, so callers fold
 * that into enabled.
 */
@Composable
internal fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text(text, color = LocalAppTheme.current.tokens.primaryLight)
    }
}
