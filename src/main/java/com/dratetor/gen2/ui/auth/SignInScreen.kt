/*
 * The sign-in form shows one of three steps, picked from the view model's state: password entry, a
 * choice of tenant, or entry of a code. SignInScreen collects uiState and prefills it from its
 * arguments. On first entry it reads biometrics, then either raises the biometric prompt or fills
 * in a saved password. It gives the view model a callback for an accepted password, which saves or
 * forgets that password and is cleared when the effect leaves. Every step reaches the verify route
 * through onVerify, and the links go to the signup, forgot and accept-invite routes.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.theme.LocalAppTheme
import org.koin.androidx.compose.koinViewModel

@Composable
fun SignInScreen(
    email: String,
    tenant: String,
    navigator: AccountNavigator,
    viewModel: SignInViewModel = koinViewModel(),
) {
    // The state follows uiState only while the lifecycle is at least started, and each new value
    // redraws the step chosen below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The keys are email and tenant, so prefill runs again only when one of these arguments
    // changes, not on every recomposition.
    LaunchedEffect(email, tenant) { viewModel.prefill(email, tenant) }

    // Steps receive this as ::onVerify, and every path that needs verification opens the verify
    // route with the address it passes.
    fun onVerify(target: String) =
        navigator.go(Route.Account("verify", mapOf("email" to target)))

    // Biometrics are read first, so the check below sees what is kept.
    LaunchedEffect(Unit) {
        viewModel.readBiometrics()
        // Branches are tried in order, so once the prompt has been asked, a later entry with no
        // address falls through to the saved password, even where biometrics are kept.
        when {
            // A waiting prompt needs nobody to press it: it comes up on its own,
            // once, as the form appears.
            viewModel.uiState.value.biometricEmail != null && !BiometricLaunch.asked -> {
                // The flag lives on BiometricLaunch, outside this composition, so it stays set
                // when the screen leaves and comes back, and the prompt does not rise a second
                // time.
                BiometricLaunch.asked = true
                viewModel.signInWithBiometric(::onVerify)
            }
            // Where nothing is waiting and no address was given, a saved
            // password goes into the form.
            email.isEmpty() -> savedPassword()?.let(viewModel::fillSaved)
        }
    }

    // Autofill may be absent, which is why the callback below calls commit with a null-safe call.
    val autofill = LocalAutofillManager.current
    // Once a password is accepted, autofill is committed; where the tick was
    // offered and left off the saved password is forgotten, otherwise saving it
    // is offered.
    DisposableEffect(viewModel, autofill) {
        // The callback is set again when viewModel or autofill changes. Clearing it on dispose
        // means the view model holds no callback into a screen that has left.
        viewModel.onPasswordAccepted = { address, password ->
            autofill?.commit()
            if (rememberOffered && !viewModel.uiState.value.remember) forgetSavedPassword()
            else offerToSavePassword(address, password)
        }
        onDispose { viewModel.onPasswordAccepted = null }
    }

    // The code step brings its own AuthLayout with its own footer. Every other step shares the
    // layout below.
    when (state.step) {
        SignInStep.CODE -> CodeStep(state, viewModel)
        else -> AuthLayout(
            title = "Sign in",
            subtitle = "You will be signed in to one tenant. To work in another, sign in again.",
            error = state.error,
            notice = state.notice,
            footer = { FooterText("No account yet?"); RouteLink("Create one", onClick = { navigator.go(Route.Account("signup")) }) },
        ) {
            // The tenant step replaces the password fields. The two links below still show under
            // either step.
            if (state.step == SignInStep.TENANT) {
                TenantStep(state, viewModel, onVerify = ::onVerify)
            } else {
                PasswordStep(state, viewModel, addressGiven = email.isNotEmpty(), onVerify = ::onVerify)
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                RouteLink("Forgotten your password?", onClick = { navigator.go(Route.Account("forgot")) })
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The invite route is given an empty email, so no address is carried over from
                // this form.
                RouteLink(
                    "Been invited? Set your password",
                    onClick = { navigator.go(Route.Account("accept-invite", mapOf("email" to ""))) },
                )
            }
        }
    }
}

@Composable
private fun PasswordStep(state: SignInUiState, viewModel: SignInViewModel, addressGiven: Boolean, onVerify: (String) -> Unit) {
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    // When an address was passed in, focus goes straight to the password. Otherwise it starts on
    // the email field.
    AutoFocus(if (addressGiven) passwordFocus else emailFocus)
    fun submit() = viewModel.signIn(onVerify = onVerify)
    AccountField(
        label = "Email address",
        value = state.email,
        onValue = viewModel::onEmail,
        kind = FieldKind.USERNAME,
        focus = emailFocus,
    )
    // When a tenant field follows, Done on the password does nothing, and the form is sent from
    // the tenant field instead.
    AccountField(
        label = "Password",
        value = state.password,
        onValue = viewModel::onPassword,
        kind = FieldKind.PASSWORD,
        focus = passwordFocus,
        onDone = if (state.tenantFromLink) null else ::submit,
    )
    // The tenant field is shown only when the tenant came from a link.
    if (state.tenantFromLink) {
        AccountField(
            label = "Tenant",
            value = state.tenant,
            onValue = viewModel::onTenant,
            helper = "Your session will be fixed to this tenant.",
            onDone = ::submit,
        )
    }
    // The remember tick is shown only where the password store offers it.
    if (rememberOffered) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tick and its text both toggle remember. The text passes the opposite of the
            // current value, and both are blocked while busy.
            Checkbox(
                checked = state.remember,
                onCheckedChange = viewModel::onRemember,
                enabled = !state.busy,
                modifier = Modifier.semantics {
                    // The label is a separate Text, so the checkbox carries its own description
                    // for screen readers.
                    contentDescription = "Remember me on this computer"
                },
            )
            Text(
                "Remember me on this computer",
                fontSize = 15.sp,
                modifier = Modifier.clickable(enabled = !state.busy) { viewModel.onRemember(!state.remember) },
            )
        }
    }
    if (state.offerBiometric) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = state.useBiometric,
                onCheckedChange = viewModel::onUseBiometric,
                enabled = !state.busy,
            )
            // The words come from biometricWords, so this text and the biometric lines below use
            // the same terms.
            Text(
                viewModel.biometricWords.keep,
                fontSize = 15.sp,
                modifier = Modifier.clickable(enabled = !state.busy) { viewModel.onUseBiometric(!state.useBiometric) },
            )
        }
    }
    SubmitButton("Sign in", "Signing in…", state.busy, onClick = ::submit)

    // Where biometrics are kept for an address: a button that signs in with
    // them, a line saying for whom, and a way to stop keeping them.
    state.biometricEmail?.let { kept ->
        OutlinedButton(
            onClick = { viewModel.signInWithBiometric(onVerify) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !state.busy,
        ) { Text(viewModel.biometricWords.signIn) }
        Text(
            "Kept for $kept ${viewModel.biometricWords.onThis}.",
            fontSize = 13.sp,
            color = LocalAppTheme.current.tokens.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        SecondaryButton(viewModel.biometricWords.stop, enabled = !state.busy, onClick = viewModel::forgetBiometric)
    }
}

@Composable
private fun TenantStep(state: SignInUiState, viewModel: SignInViewModel, onVerify: (String) -> Unit) {
    Text("Your session will be fixed to the tenant you choose.", color = LocalAppTheme.current.tokens.textSecondary)
    // There is one button for each code. The label is the tenant's name, or the code where the
    // name is missing or blank; for example, a blank name for "ab" shows "ab".
    state.tenantCodes.forEach { code ->
        OutlinedButton(
            onClick = { viewModel.signIn(code, onVerify) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { Text(state.tenantNames[code]?.ifBlank { null } ?: code) }
    }
    // Back returns to the start through startOver, the same call the code step's "Start again"
    // link makes.
    SecondaryButton("Back", enabled = !state.busy, onClick = viewModel::startOver)
}

@Composable
private fun CodeStep(state: SignInUiState, viewModel: SignInViewModel) {
    // app is true when "APP" is among the methods, and emailed is true once sentTo holds an
    // address.
    val app = "APP" in state.methods
    val emailed = state.sentTo != null
    val focus = remember { FocusRequester() }
    AutoFocus(focus, state.sentTo)
    // With methods holding "APP" and sentTo null, the message asks for the authenticator code.
    // Once sentTo is set, it names that address. With neither, it says "you".
    val message = when {
        app && !emailed -> "Enter the 6-digit code from your authenticator app."
        else -> "Enter the code we emailed to ${state.sentTo ?: "you"}."
    }
    AuthLayout(
        title = "Enter your code",
        subtitle = message,
        error = state.error,
        notice = state.notice,
        footer = { FooterText("Not you?"); RouteLink("Start again", onClick = viewModel::startOver) },
    ) {
        // The label follows the same test as the message, so the field and the subtitle always
        // name the same source of the code.
        AccountField(
            label = if (app && !emailed) "Code from your app" else "Code from your email",
            value = state.code,
            onValue = viewModel::onCode,
            kind = FieldKind.CODE,
                focus = focus,
            onDone = viewModel::submitCode,
        )
        SubmitButton("Sign in", "Checking…", state.busy, onClick = viewModel::submitCode)
        // Before any email is sent, this button offers email as an alternative. After one is sent,
        // it offers another code.
        SecondaryButton(if (emailed) "Send another code" else "Email me a code instead", enabled = !state.busy, onClick = viewModel::emailCode)
    }
}
