package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.dratetor.gen2.ui.legal.LegalLibrary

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

    // Set before the checks so the field errors show even when this attempt is rejected.
    tried = true
    // listOf builds every result before any() looks at them, so all checks run on each attempt.
    // Only a list of nothing but nulls lets the form submit. While countries are still loading,
    // offered is null and counts as zero offered.
    val invalid = listOf(
        AccountChecks.name(firstName, lastName),
        AccountChecks.newEmail(email.trim()),
        AccountChecks.newPassword(password),
        AccountChecks.required(tenantName, ""),
        AccountChecks.tenantCode(tenantCode),
        AccountChecks.countries(offered?.size ?: 0, chosen.size),
        AccountChecks.agreed(agreed, true),
    ).any { it != null }
    if (!invalid) {
        // The accepted terms and privacy versions are read from legal when the body is built
        // inside this block.
        submission.run {
            // Signs up, then sends the user on to sign in with the new account.
            val body =
                SignUpBody(
                    email = email.trim(),
                    password = password,
                    firstName = firstName.trim(),
                    lastName = lastName.trim(),
                    tenantName = tenantName.trim(),
                    tenantCode = tenantCode.trim(),
                    countries = chosen.map { it.countryCode },
                    timeZone = timeZone,
                    acceptedTermsVersions =
                        AgreedVersions(legal.termsOfUse().version, legal.privacyNotice().version),
                )
            // If signUp throws, the navigation below is skipped and the user stays on the form.
            auth.signUp(body)
            // body.email is the trimmed address, so the sign-in form gets the same value that was
            // registered.
            navigator.go(signInRoute(body.email, "Your account is ready. Sign in to get started."))
        }
    }
}

@Composable
private fun SignUpFooter(navigator: AccountNavigator) {
    FooterText("Already have an account?")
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
    // These delegates write straight into the caller's states, so submitSignUp reads what was
    // typed here.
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
        onChange = { value -> firstName = value },
        kind = FieldKind.FIRST_NAME,
        error = nameError,
    )

    // No error here: AccountChecks.name covers both names, and its message is shown on the
    // first-name field.
    AccountField(
        label = "Last name",
        value = lastName,
        onChange = { value -> lastName = value },
        kind = FieldKind.LAST_NAME,
    )

    AccountField(
        label = "Email address",
        value = email,
        onChange = { value -> email = value },
        kind = FieldKind.EMAIL,
        required = true,
        error = emailError,
    )

    AccountField(
        label = "Password",
        value = password,
        onChange = { value -> password = value },
        kind = FieldKind.NEW_PASSWORD,
        required = true,
        error = passwordError,
        hint = "At least 10 characters.",
    )

    AccountField(
        label = "Tenant name",
        value = tenantName,
        onChange = { value -> tenantName = value },
        required = true,
        error = tenantNameError,
    )

    AccountField(
        label = "Tenant code",
        value = tenantCode,
        onChange = { value -> tenantCode = value },
        required = true,
        error = tenantCodeError,
        hint = "What your team will use to identify your tenant. Choose something unique.",
    )

    // Hidden only once the countries have loaded and none are offered.
    if (offered == null || offered.isNotEmpty()) {
        // While offered is null the picker gets an empty list and shows its loading state.
        CountryPicker(
            offered = offered ?: emptyList(),
            selected = chosen,
            onChange = { value -> chosen = value },
            loading = offered == null,
            error = countriesError,
            hint = "Where your business works. You can add or remove countries later.",
        )
    }

    TimeZonePicker(
        value = timeZone,
        onChange = { value -> timeZone = value },
        zones = zones,
        hint = "What day your invoices and payments are dated. You can change it later.",
    )

    TermsAgreement(
        checked = agreed,
        onChecked = { value -> agreed = value },
        error = agreedError,
        signUp = true,
        navigateTo = navigator::go,
    )

    // submission.busy drives the working label while a submit is running.
    SubmitButton(
        idle = "Create account",
        working = "Creating your account…",
        busy = submission.busy,
        onClick = submit,
    )
}
