/*
 * Picks one of the account screens (sign-up, email verification, forgotten and reset password,
 * invite activation, email-change confirmation, sign-in) from a route name and builds each one
 * from AccountField inputs, the shared buttons and AuthLayout. Each screen keeps its own
 * remembered MutableState values and a Submission. A submit handler first marks the form as tried,
 * so that field errors from AccountChecks start to show. It then starts a request through
 * submission.run only when its own checks pass. The request helpers receive the MutableState
 * objects themselves, so they read the current text and can write results back, such as the WAIT
 * explanation or the done message.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.readerTimeZone
import com.dratetor.gen2.ui.platform.timeZoneIds
import com.dratetor.gen2.ui.theme.LocalAppTheme
import java.util.concurrent.CancellationException
import org.koin.compose.koinInject

/**
 * Renders the account screen named by [route]; any unknown name falls back to sign-in.
 */
@Composable
fun AccountScreens(route: Route.Account, navigator: AccountNavigator) {
    // Only the exact names listed here pick a dedicated screen. Every other name, including
    // "signin", reaches SignInScreen with its email and tenant parameters.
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
    // A busy submission overrides enabled. With enabled = true and busy = true, the button is
    // disabled and shows the working label. With busy = false, it follows enabled and shows the
    // idle label.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = enabled && !busy,
    ) { Text(if (busy) working else idle) }
}

/**
 * Full-width text button whose label takes its colour from the theme's primaryLight token. It has
 * no busy state of its own, so callers pass !submission.busy as enabled to block it during a
 * request.
 */
@Composable
internal fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text(text, color = LocalAppTheme.current.tokens.primaryLight)
    }
}

/**
 * Sign-up form. It loads the offered countries, keeps every field's state here, and hands that
 * state both to the form content for editing and to submitSignUp for checking and sending.
 */
@Composable
fun SignUpScreen(navigator: AccountNavigator) {
    val auth: AuthApi = koinInject()
    val legal: LegalLibrary = koinInject()
    val submission = rememberSubmission()

    // The sign-up countries are fetched from the API on entry. A failure shows an error and
    // leaves an empty list.
    val countries = remember { mutableStateOf<List<SignUpCountry>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Keyed on the injected AuthApi, so the list is fetched once for as long as that instance
    // stays the same across recompositions.
    LaunchedEffect(auth) {
        val list =
            try {
                auth.signUpCountries()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loadError.value =
                    "The list of countries could not be loaded. Reload the page to try again."
                // On failure the list becomes empty, not null. The picker is then hidden, and the
                // countries check is given 0 offered countries.
                emptyList()
            }
        countries.value = list
    }

    // The detected time zone is read once and used as the initial choice.
    val detectedZone = remember { readerTimeZone() }
    // Remembered, so the zone list is built only once, from the platform zone ids and the detected
    // zone.
    val zones = remember { zonesWith(timeZoneIds(), detectedZone) }

    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val tenantName = remember { mutableStateOf("") }
    val tenantCode = remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf<List<SignUpCountry>>(emptyList()) }
    // Starts as the zone detected on entry, so a user who never opens the picker signs up with the
    // device's zone.
    val timeZone = remember { mutableStateOf(detectedZone) }
    val agreed = remember { mutableStateOf(false) }
    val tried = remember { mutableStateOf(false) }

    // Null while the countries are loading, empty after a failed load or when none are offered,
    // and otherwise the offered countries.
    val offered = countries.value

    // Each error is shown only after the first attempt to submit.
    val nameError = if (!tried.value) null else AccountChecks.name(firstName.value, lastName.value)
    val emailError = if (!tried.value) null else AccountChecks.newEmail(email.value.trim())
    val passwordError = if (!tried.value) null else AccountChecks.newPassword(password.value)
    val tenantNameError =
        if (!tried.value) null else AccountChecks.required(tenantName.value, "A tenant name is required")
    val tenantCodeError = if (!tried.value) null else AccountChecks.tenantCode(tenantCode.value)
    val countriesError =
        if (!tried.value) {
            null
        } else {
            // While loading, 0 is passed as the offered count, because the list is still null.
            AccountChecks.countries(offered?.size ?: 0, chosen.value.size)
        }
    val agreedError = if (!tried.value) null else AccountChecks.agreed(agreed.value, true)

    // Not remembered, so the lambda is rebuilt on each composition and passes the offered list
    // current at that time. The field states are passed as objects and read only when it runs.
    val submit = {
        submitSignUp(
            offered = offered,
            submission = submission,
            triedState = tried,
            firstNameState = firstName,
            lastNameState = lastName,
            emailState = email,
            passwordState = password,
            tenantNameState = tenantName,
            tenantCodeState = tenantCode,
            chosenState = chosen,
            agreedState = agreed,
            legal = legal,
            auth = auth,
            navigator = navigator,
            timeZoneState = timeZone,
        )
    }

    // A submission error is shown in place of the country load error when both exist.
    AuthLayout(
        title = "Create your account",
        subtitle = "We will email you a code to confirm the address before the account can be used.",
        error = submission.error ?: loadError.value,
        footer = { SignUpFooter(navigator) },
        content = {
            SignUpFormContent(
                nameError = nameError,
                emailError = emailError,
                passwordError = passwordError,
                tenantNameError = tenantNameError,
                tenantCodeError = tenantCodeError,
                offered = offered,
                countriesError = countriesError,
                zones = zones,
                agreedError = agreedError,
                navigator = navigator,
                submission = submission,
                submit = submit,
                firstNameState = firstName,
                lastNameState = lastName,
                emailState = email,
                passwordState = password,
                tenantNameState = tenantName,
                tenantCodeState = tenantCode,
                chosenState = chosen,
                timeZoneState = timeZone,
                agreedState = agreed,
            )
        },
    )
}

/**
 * Marks the form as tried so its errors show, runs every sign-up check, and submits only when none
 * of them reports a fault.
 */
private fun submitSignUp(
    offered: List<SignUpCountry>?,
    submission: Submission,
    triedState: MutableState<Boolean>,
    firstNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    tenantNameState: MutableState<String>,
    tenantCodeState: MutableState<String>,
    chosenState: MutableState<List<SignUpCountry>>,
    agreedState: MutableState<Boolean>,
    legal: LegalLibrary,
    auth: AuthApi,
    navigator: AccountNavigator,
    timeZoneState: MutableState<String>,
) {
    // These delegates read the MutableState values when submitSignUp runs, so the checks see the
    // latest text, not values captured at composition.
    var tried by triedState
    val firstName by firstNameState
    val lastName by lastNameState
    val email by emailState
    val password by passwordState
    val tenantName by tenantNameState
    val tenantCode by tenantCodeState
    val chosen by chosenState
    val agreed by agreedState
    val timeZone by timeZoneState

    // Set before the checks so that a blocked submit still makes the screen compute and show every
    // field error on its next composition.
    tried = true
    // The same checks the screen shows as errors. Only whether each result is null counts here, so
    // the empty message given for the tenant name has no effect on this decision.
    val invalid = listOf(
        AccountChecks.name(firstName, lastName),
        AccountChecks.newEmail(email.trim()),
        AccountChecks.newPassword(password),
        AccountChecks.required(tenantName, ""),
        AccountChecks.tenantCode(tenantCode),
        AccountChecks.countries(offered?.size ?: 0, chosen.size),
        AccountChecks.agreed(agreed, true),
    ).any { it != null }
    // One failing check, for example an unticked agreement, blocks the request. No request starts
    // until all seven checks return null.
    if (!invalid) {
        // signUpSubmit reads the agreed legal version when it runs, then signs up and goes on to
        // verify the address.
        submission.run {
            signUpSubmit(legal, auth, navigator, emailState, passwordState, firstNameState, lastNameState,
                tenantNameState, tenantCodeState, chosenState, timeZoneState)
        }
    }
}

@Composable
private fun SignUpFooter(navigator: AccountNavigator) {
    FooterText("Already have an account?")
    // Goes to sign-in with no email or tenant parameter.
    RouteLink("Sign in") { navigator.go(signInRoute()) }
}

@Composable
private fun SignUpFormContent(
    nameError: String?,
    emailError: String?,
    passwordError: String?,
    tenantNameError: String?,
    tenantCodeError: String?,
    offered: List<SignUpCountry>?,
    countriesError: String?,
    zones: List<String>,
    agreedError: String?,
    navigator: AccountNavigator,
    submission: Submission,
    submit: () -> Unit,
    firstNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    tenantNameState: MutableState<String>,
    tenantCodeState: MutableState<String>,
    chosenState: MutableState<List<SignUpCountry>>,
    timeZoneState: MutableState<String>,
    agreedState: MutableState<Boolean>,
) {
    // Writable delegates over the screen's own states, so each onValue below changes the state
    // that SignUpScreen and submitSignUp read.
    var firstName by firstNameState
    var lastName by lastNameState
    var email by emailState
    var password by passwordState
    var tenantName by tenantNameState
    var tenantCode by tenantCodeState
    var chosen by chosenState
    var timeZone by timeZoneState
    var agreed by agreedState

    AccountField(
        label = "First name",
        value = firstName,
        onValue = { value -> firstName = value },
        kind = FieldKind.FIRST_NAME,
        error = nameError,
    )

    // No error is given here. The name check covers both names, and its message appears under the
    // first-name field.
    AccountField(
        label = "Last name",
        value = lastName,
        onValue = { value -> lastName = value },
        kind = FieldKind.LAST_NAME,
    )

    AccountField(
        label = "Email address",
        value = email,
        onValue = { value -> email = value },
        kind = FieldKind.EMAIL,
        required = true,
        error = emailError,
    )

    AccountField(
        label = "Password",
        value = password,
        onValue = { value -> password = value },
        kind = FieldKind.NEW_PASSWORD,
        required = true,
        error = passwordError,
        helper = "At least 10 characters.",
    )

    AccountField(
        label = "Tenant name",
        value = tenantName,
        onValue = { value -> tenantName = value },
        required = true,
        error = tenantNameError,
    )

    AccountField(
        label = "Tenant code",
        value = tenantCode,
        onValue = { value -> tenantCode = value },
        required = true,
        error = tenantCodeError,
        helper = "What your team will use to identify your tenant. Choose something unique.",
    )

    // Hidden only once the countries have loaded and none are offered.
    if (offered == null || offered.isNotEmpty()) {
        // While loading, it gets an empty list with loading set, so the picker can show its
        // loading state before any country exists.
        CountryPicker(
            countries = offered ?: emptyList(),
            value = chosen,
            onChange = { value -> chosen = value },
            loading = offered == null,
            error = countriesError,
            helper = "Where your business works. You can add or remove countries later.",
        )
    }

    TimeZonePicker(
        value = timeZone,
        onChange = { value -> timeZone = value },
        zones = zones,
        helper = "What day your invoices and payments are dated. You can change it later.",
    )

    // founder is true on sign-up, while the invite screen passes false to both TermsAgreement and
    // the agreement check.
    TermsAgreement(
        checked = agreed,
        onChange = { value -> agreed = value },
        error = agreedError,
        founder = true,
        onLegal = SignUpLegalLink(navigator),
    )

    // The button has no enabled condition of its own. It is only disabled while busy, and invalid
    // input is stopped inside submitSignUp.
    SubmitButton(
        idle = "Create account",
        working = "Creating your account…",
        busy = submission.busy,
        onClick = submit,
    )
}

// Asks for the emailed code, checks it, and offers a resend or a way back.
@Composable
fun VerifyScreen(initialEmail: String, navigator: AccountNavigator) {
    // Verifies the emailed code. It switches to a waiting view when the server answers that the
    // account is still being set up.
    val api = koinInject<AuthApi>()
    val submission = rememberSubmission()
    // Keyed on initialEmail, so arriving with a different address replaces what was typed.
    // Otherwise, edits survive recomposition.
    val emailState = remember(initialEmail) { mutableStateOf(initialEmail) }
    var email by emailState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    var attemptedCode by remember { mutableStateOf(false) }

    // Empty until the server answers WAIT; then its explanation.
    val settingUpState = remember { mutableStateOf("") }
    // An empty string stands for "no WAIT answer yet", so any non-empty explanation switches the
    // screen to the waiting view.
    val settingUp = settingUpState.value.ifEmpty { null }
    val firstField = remember { FocusRequester() }

    // While the account is still being prepared, only the waiting message is shown.
    settingUp?.let { explanation ->
        AuthLayout(
            title = "We are setting things up",
            subtitle = "There is nothing more for you to do for now.",
            notice = explanation,
            footer = {
                FooterText("Already have the email?")
                RouteLink("Sign in") { navigator.go(signInRoute(email.trim())) }
            },
        ) { }
        // The early return skips the form, the focus request and the confirm handler while the
        // waiting view is up.
        return
    }

    // Both fields must be non-empty, untrimmed, for a request to start. Only the code field shows
    // an error, and only after the first attempt.
    val confirm = {
        attemptedCode = true
        if (email.isNotEmpty() && code.isNotEmpty()) {
            // A WAIT answer means the account is still being prepared, so the screen switches to
            // the waiting view instead of going to sign-in.
            submission.run { verifyAndContinue(api, navigator, emailState, codeState, settingUpState) }
        }
    }

    // Requested before the layout, so that the code field, which owns firstField, takes focus when
    // the form appears.
    AutoFocus(firstField)
    AuthLayout(
        title = "Check your email",
        subtitle = "Enter the code we sent you. It expires in a few minutes and can be used once.",
        error = submission.error,
        notice = submission.notice,
        footer = {
            FooterText("Wrong address?")
            RouteLink("Start again") { navigator.go(Route.Account("signup")) }
        },
    ) {
        AccountField(
            label = "Email address",
            value = email,
            onValue = { email = it },
            kind = FieldKind.EMAIL,
            true,
        )
        // The keyboard's done action runs the same confirm handler as the button.
        AccountField(
            label = "Verification code",
            value = code,
            onValue = { code = it },
            kind = FieldKind.CODE,
            true,
            error = AccountChecks.required(code, "Enter the code from your email").takeIf { attemptedCode },
            focus = firstField,
            onDone = confirm,
        )
        SubmitButton("Confirm email", "Checking…", submission.busy, onClick = confirm)
        // Disabled while any submission is busy, so a resend cannot overlap a confirm.
        SecondaryButton(
            text = "Send me another code",
            enabled = !submission.busy,
        ) {
            // The server's answer becomes the notice.
            submission.run { resendVerificationCode(submission, api, emailState) }
        }
    }
}

/**
 * Asks for the account address and requests a reset code for it.
 */
@Composable
fun ForgotPasswordScreen(navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    val email = remember { mutableStateOf("") }
    val attempted = remember { mutableStateOf(false) }
    val firstField = remember { FocusRequester() }

    // A local function rebuilt on each composition. It reads email.value when called, so it always
    // sends the current text.
    fun submit() {
        attempted.value = true
        // The check is only for non-empty text. An address made of spaces passes this check and is
        // sent as typed.
        if (email.value.isNotEmpty()) {
            submission.run { forgotPasswordSubmit(auth, navigator, email) }
        }
    }

    AutoFocus(firstField)
    AuthLayout(
        title = "Forgotten your password?",
        subtitle = "Tell us the address on the account and we will send a code to reset it.",
        error = submission.error,
        footer = {
            FooterText("Remembered it?")
            RouteLink("Sign in", onClick = { navigator.go(signInRoute()) })
        },
    ) {
        AccountField(
            label = "Email address",
            value = email.value,
            onValue = { email.value = it },
            kind = FieldKind.EMAIL,
            focus = firstField,
            error = AccountChecks.required(email.value, "An email address is required").takeIf { attempted.value },
            onDone = ::submit,
        )
        // The button and the field's done action both refer to the same submit.
        SubmitButton("Send reset code", "Sending…", busy = submission.busy, onClick = ::submit)
    }
}

/**
 * Sets a new password from the emailed reset code. It also lets the user ask for another code.
 */
@Composable
fun ResetPasswordScreen(
    initialEmail: String,
    navigator: AccountNavigator,
) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    // Keyed on initialEmail like the verify screen, so a new address from the route replaces the
    // field.
    val resetEmail = remember(initialEmail) { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val attempted = remember { mutableStateOf(false) }
    val firstField = remember { FocusRequester() }

    AutoFocus(firstField)
    AuthLayout(
        title = "Choose a new password",
        subtitle = "Enter the code we emailed you along with the password you want to use.",
        error = submission.error,
        notice = submission.notice,
        footer = {
            FooterText(text = "Have a code from your email?")
            RouteLink(text = "Sign in", onClick = {
                navigator.go(signInRoute())
            })
        },
    ) {
        // The third argument is the submit handler. The other states are passed through so that
        // the form and the handler share them.
        resetPasswordForm(resetEmail, firstField, {
            // Set first, so every field shows its error from the first submit on. The request only
            // goes out when email and code are filled in and the new password passes its check.
            attempted.value = true
            // All three conditions must hold. For example, a filled email and code with a password
            // that fails the new-password check sends nothing, but that password's error now
            // shows.
            if (resetEmail.value.isNotEmpty() && code.value.isNotEmpty() &&
                AccountChecks.newPassword(password.value) == null
            ) {
                submission.run { resetPasswordSubmit(auth, navigator, resetEmail, code, password) }
            }
        }, submission, auth, code, attempted, password)
    }
}

/**
 * The reset form: address, the emailed code, the new password, and a way to have another code
 * sent. [submit] checks the fields and sends them.
 */
@Composable
private fun resetPasswordForm(
    email: MutableState<String>,
    focus: FocusRequester,
    submit: () -> Unit,
    submission: Submission,
    auth: AuthApi,
    code: MutableState<String>,
    attempted: MutableState<Boolean>,
    password: MutableState<String>,
) {
    // Read once per composition and used to decide whether the code and password errors are
    // computed.
    val tried = attempted.value
    // The email field never shows an error. An empty address still blocks submit in the caller.
    AccountField("Email address", email.value, { email.value = it }, FieldKind.EMAIL, true)
    AccountField("Reset code", code.value, { code.value = it }, FieldKind.CODE, true,
        error = if (tried) AccountChecks.required(code.value, "Enter the code from your email") else null,
        focus = focus)
    // Done on the last field submits the form.
    AccountField("New password", password.value, { password.value = it }, FieldKind.NEW_PASSWORD, true,
        onDone = submit,
        error = if (tried) AccountChecks.newPassword(password.value) else null,
        helper = "At least 10 characters.")
    SubmitButton("Change password", "Saving…", submission.busy, onClick = submit)
    // The button is disabled while a submission is busy; the server's answer becomes the notice.
    SecondaryButton("Send me another code", enabled = !submission.busy) {
        // Uses the address in the email field at the time of the tap, not the one the screen
        // arrived with.
        submission.run { resetPasswordRequestNotice(submission, auth, email) }
    }
}

/**
 * Activates an invited account with an invite code, a chosen password and agreement to the terms.
 */
@Composable
fun AcceptInviteScreen(initialEmail: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val legal = koinInject<LegalLibrary>()
    val submission = rememberSubmission()

    // Keyed on initialEmail, so a new invite address resets the field.
    val emailState = remember(initialEmail) { mutableStateOf(initialEmail) }
    val codeState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    // Delegated, so the name holds the Boolean itself. Assigning it writes to the remembered
    // state.
    var agreedState by remember { mutableStateOf(false) }
    var triedState by remember { mutableStateOf(false) }
    val codeFocus = remember { FocusRequester() }

    // Plain values read for this composition. activate is redefined on each composition, so it
    // sees the latest of them.
    val email = emailState.value
    val invite = codeState.value
    val password = passwordState.value
    val agreed = agreedState
    val tried = triedState

    // Marks the form as tried and submits only once every field passes its check.
    fun activate() {
        // Set first so that the errors appear even when the checks below stop the request.
        triedState = true
        val filled = email.isNotEmpty() && invite.isNotEmpty()
        val failedChecks = AccountChecks.newPassword(password) != null || !agreed
        // For example, a filled email and code with a passing password but an unticked box returns
        // here. tried is already true, so the agreement error shows.
        if (!filled || failedChecks) return
        // The agreed legal version is read when the invite is accepted; a failure stays on this
        // form.
        submission.run { acceptInviteSubmit(legal, auth, navigator, emailState, codeState, passwordState) }
    }

    AuthLayout(
        title = "Activate your account",
        subtitle = "Use the code from the email an administrator sent you. " +
            "You choose the password you keep.",
        error = submission.error,
        footer = {
            FooterText("Already active?")
            RouteLink(text = "Sign in", onClick = { navigator.go(signInRoute()) })
        },
    ) {
        AccountField(
            label = "Email address",
            value = email,
            onValue = { emailState.value = it },
            kind = FieldKind.EMAIL,
            true,
        )
        AccountField(
            label = "Invite code",
            value = invite,
            onValue = { codeState.value = it },
            kind = FieldKind.CODE,
            true,
            error = AccountChecks.required(invite, "Enter the code from your email").takeIf { tried },
            focus = codeFocus,
        )
        AccountField(
            label = "Choose a password",
            value = password,
            onValue = { passwordState.value = it },
            kind = FieldKind.NEW_PASSWORD,
            true,
            error = AccountChecks.newPassword(password).takeIf { tried },
            helper = "At least 10 characters.",
        )
        TermsAgreement(
            checked = agreed,
            onChange = { agreedState = it },
            error = AccountChecks.agreed(agreed, founder = false).takeIf { tried },
            founder = false,
            onLegal = AcceptInviteLegalLink(navigator),
        )
        // The button is disabled only while busy. Incomplete input is stopped inside activate.
        SubmitButton(
            idle = "Activate account",
            working = "Activating your account…",
            busy = submission.busy,
            onClick = ::activate,
        )
    }
}

// Confirming a new email address with the code sent to it.
@Composable
fun ConfirmEmailScreen(account: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()

    val codeState = remember { mutableStateOf("") }
    // A delegated local. The remembered submit lambda writes through it, so the flag reaches the
    // remembered state.
    var triedState by remember { mutableStateOf(false) }
    // Shown on the done screen. Null while still on the form, set once the
    // change has landed.
    val doneState = remember { mutableStateOf<String?>(null) }
    val codeFocus = remember { FocusRequester() }

    val code = codeState.value
    val tried = triedState
    val done = doneState.value

    // Any non-null message replaces the form with the done view and uses the message as the
    // notice.
    done?.let {
        AuthLayout(
            title = "Your email address is changed",
            notice = it,
            footer = { RouteLink(text = "Sign in", onClick = { navigator.go(signInRoute()) }) },
        ) {
            AuthAlert(
                text = "If you stay signed in anywhere, you will sign in again with this address.",
                tone = AlertTone.SUCCESS,
            )
        }
        // Returning here also skips remembering submit and the focus request while the done view
        // is up.
        return
    }

    // Kept across recompositions; it reads codeState itself rather than the captured code, so it
    // sees the latest text.
    val submit = remember(account, submission, auth) {
        {
            triedState = true
            // Only emptiness is checked here. Whether the code is accepted is left to the request.
            val failedChecks = AccountChecks.required(codeState.value, "Enter the code from your email") != null
            if (!failedChecks) {
                submission.run {
                    // Setting done triggers the early-return branch above on the next composition,
                    // with the server's message shown as the notice.
                    // The server drops the pending change only when the code is accepted, so a
                    // rejected code leaves it in place.
                    confirmEmailSubmit(auth, account, codeState, doneState)
                }
            }
        }
    }

    // Focus the code field on arrival.
    AutoFocus(codeFocus)

    // No footer links are shown while the form is up. Sign-in is offered only from the done view.
    AuthLayout(
        title = "Confirm your new email address",
        subtitle = "An administrator gave your account this address. " +
            "Enter the code we sent to it.",
        error = submission.error,
        footer = {},
    ) {
        // The error stays hidden until the first submit. After that it follows the code text on
        // each composition.
        AccountField(
            label = "Confirmation code",
            value = code,
            onValue = { codeState.value = it },
            kind = FieldKind.CODE,
            true,
            error = AccountChecks.required(code, "Enter the code from your email").takeIf { tried },
            helper = "Paste the code; the spaces are optional.",
            focus = codeFocus,
        )

        // Uses the remembered handler, which is rebuilt only when the account, submission or API
        // changes.
        SubmitButton(
            idle = "Confirm",
            working = "Confirming…",
            busy = submission.busy,
            onClick = submit,
        )
    }
}
