package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.platform.readerTimeZone
import com.dratetor.gen2.ui.platform.timeZoneIds
import java.util.concurrent.CancellationException
import org.koin.compose.koinInject

@Composable
fun SignUpScreen(navigator: AccountNavigator) {
    val auth: AuthApi = koinInject()
    val legal: LegalLibrary = koinInject()
    val submission = rememberSubmission()

    // The sign-up countries are fetched from the API on entry. A failure shows an error and
    // leaves an empty list.
    val countries = remember { mutableStateOf<List<SignUpCountry>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Keyed on the injected API, so the fetch runs once per composition and again only if a
    // different instance is injected.
    LaunchedEffect(auth) {
        val list =
            try {
                auth.signUpCountries()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the fetch instead of
                // showing the load error. The general catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                loadError.value =
                    "The list of countries could not be loaded. Reload the page to try again."
                // On failure the list becomes empty rather than staying null. Null therefore means
                // the fetch has not finished, and an empty list means there is nothing to offer.
                emptyList()
            }
        countries.value = list
    }

    // The detected time zone is read once and used as the initial choice.
    val detectedZone = remember { readerTimeZone() }
    val zones = remember { zonesWith(timeZoneIds(), detectedZone) }

    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val tenantName = remember { mutableStateOf("") }
    val tenantCode = remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf<List<SignUpCountry>>(emptyList()) }
    val timeZone = remember { mutableStateOf(detectedZone) }
    val agreed = remember { mutableStateOf(false) }
    val tried = remember { mutableStateOf(false) }

    // Read once per recomposition. The submit lambda below is rebuilt each time, so it sees the
    // current list.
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
            // While the countries are still loading, null counts as zero offered.
            AccountChecks.countries(offered?.size ?: 0, chosen.value.size)
        }
    val agreedError = if (!tried.value) null else AccountChecks.agreed(agreed.value, true)

    val submit = {
        submitSignUp(
            offered = offered,
            submission = submission,
            tried = tried,
            firstName = firstName,
            lastName = lastName,
            email = email,
            password = password,
            tenantName = tenantName,
            tenantCode = tenantCode,
            chosen = chosen,
            agreed = agreed,
            legal = legal,
            auth = auth,
            navigator = navigator,
            timeZone = timeZone,
        )
    }

    AuthLayout(
        title = "Create your account",
        subtitle = "We will email you a code to confirm the address before the account can be used.",
        error = submission.error ?: loadError.value,
        footer = { signUpFooter(navigator) },
        content = {
            signUpForm(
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
                firstName = firstName,
                lastName = lastName,
                email = email,
                password = password,
                tenantName = tenantName,
                tenantCode = tenantCode,
                chosen = chosen,
                timeZone = timeZone,
                agreed = agreed,
            )
        },
    )
}
