package com.dratetor.gen2.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.menu.MenuPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives sign-in — every step's server calls and its screen to show.
 *  The screen renders [uiState] and forwards clicks; it does not decide
 *  what comes next, because the server does (NEXT tells it). */
class SignInViewModel(
    private val auth: AuthApi,
    private val sessions: SessionStore,
    /** The device's own lock, if it has one. `null` where unavailable. */
    private val biometrics: DeviceBiometrics? = deviceBiometrics(),
) : ViewModel() {

    /** The credentials being tried, held only in memory. Cleared once
     *  the sign-in succeeds. */
    private var pending: KeptSignIn? = null
    /** Whether [pending] should be kept behind the device lock once it
     *  signs in. */
    private var keepPending = false
    /** A password just typed, handed to [onPasswordAccepted] once the
     *  server accepts it; dropped when a fingerprint sign-in starts. */
    private var typed: KeptSignIn? = null

    /** Told the email and password just typed once the server has
     *  accepted them; absent where nothing listens. */
    var onPasswordAccepted: ((String, String) -> Unit)? = null

    private val _uiState = MutableStateFlow(SignInUiState())
    val uiState: StateFlow<SignInUiState> = _uiState.asStateFlow()
    val biometricWords: BiometricWords = biometrics?.words ?: BiometricWords()

    /**
     * Must follow [_uiState] and [biometricWords], since [readBiometrics] uses both.
     */
    init {
        readBiometrics()
    }

    /** Pre-fill email and tenant from a recognized link — once per
     *  (email, tenant) pair. The guard keeps fields the user is
     *  editing from snapping back when the screen re-enters
     *  composition, so a later link still overrides. */
    fun prefill(email: String, tenant: String) {
        if (prefilledFor == email to tenant) return
        prefilledFor = email to tenant
        _uiState.update {
            it.copy(
                email = email.ifEmpty { it.email },
                tenant = tenant,
                tenantFromLink = tenant.isNotEmpty(),
            )
        }
    }

    private var prefilledFor: Pair<String, String>? = null

    fun onEmail(email: String) = _uiState.update { it.copy(email = email) }

    /** Fill email and password from a remembered entry — only while the
     *  password step still has both empty, so a value the user is typing
     *  (slowly enough for the asynchronous read to land behind it) is
     *  never written over. */
    fun fillSaved(saved: SavedPassword) = _uiState.update {
        if (it.step == SignInStep.PASSWORD && it.email.isEmpty() && it.password.isEmpty()) {
            // A remembered entry also turns remember on.
            it.copy(email = saved.email, password = saved.password, remember = true)
        } else {
            it
        }
    }

    fun onRemember(remember: Boolean) = _uiState.update { it.copy(remember = remember) }
    fun onPassword(password: String) = _uiState.update { it.copy(password = password) }
    fun onTenant(tenant: String) = _uiState.update { it.copy(tenant = tenant) }
    fun onCode(code: String) =
        _uiState.update { it.copy(code = AccountChecks.codeInput(code)) }

    fun onUseBiometric(use: Boolean) = _uiState.update { it.copy(useBiometric = use) }

    /** Settle what the device lock can do, and what the screen should
     *  offer to do with it. A null [error] keeps the one already shown. */
    fun readBiometrics(error: String? = null) {
        val usable = biometrics?.available() == true
        // A kept email is shown only while the lock is usable. Otherwise the screen offers neither
        // opening nor keeping.
        val kept = biometrics?.keptEmail()?.takeIf { usable }
        _uiState.update {
            it.copy(
                error = error ?: it.error,
                biometricEmail = kept,
                // A usable lock with nothing kept yet offers to keep
                // the next password.
                offerBiometric = usable && kept == null,
                useBiometric = it.useBiometric && usable && kept == null,
            )
        }
    }

    /** Open the stored password with the device lock and sign in with it.
     *  A server that no longer takes the stored password empties the
     *  store and says the password changed; other refusals are handled
     *  as for a typed password; a declined lock does nothing. */
    fun signInWithBiometric(onVerify: (email: String) -> Unit = {}) {
        val biometrics = biometrics ?: return
        // A second tap while a call runs is ignored here, because [run] sets busy before it
        // launches.
        if (_uiState.value.busy) return
        viewModelScope.launch {
            // An empty email is passed when nothing is kept.
            val email = _uiState.value.biometricEmail.orEmpty()
            when (val outcome = biometrics.open(email)) {
                is BiometricOutcome.Opened -> {
                    val kept = outcome.kept
                    pending = kept
                    // A password opened from the device lock is already kept, so success must not
                    // keep it again.
                    keepPending = false
                    // The stored password was not typed, so [onPasswordAccepted] must not hear it.
                    typed = null
                    _uiState.update { it.copy(email = kept.email) }
                    run(
                        onRefused = { e ->
                            if (e.status == 401 && e.message.orEmpty().contains("do not match")) {
                                biometrics.forget()
                                readBiometrics()
                                _uiState.update {
                                    it.copy(busy = false, error = biometricWords.passwordChanged)
                                }
                                true
                            } else {
                                refusedSignIn(e, kept.email, onVerify)
                            }
                        },
                    ) { auth.signIn(kept.email, kept.password, kept.tenant) }
                }
                // The lock reports that what it held is gone. Rereading clears the kept email and
                // shows the changed notice.
                BiometricOutcome.Gone -> readBiometrics(biometricWords.changed)
                BiometricOutcome.Declined -> {}
            }
        }
    }

    /** Forget the stored password. */
    fun forgetBiometric() {
        biometrics?.forget()
        readBiometrics()
    }

    /** Send the password. The first call carries what was typed; the
     *  tenant choice resends the held password rather than the field. */
    fun signIn(tenantCode: String? = null, onVerify: (email: String) -> Unit = {}) {
        val ui = _uiState.value
        // Only a tenant choice resends the held credentials. A first call uses the fields, even
        // when something is still held from before.
        val held = pending.takeIf { tenantCode != null }
        if (held == null && (ui.email.isBlank() || ui.password.isEmpty())) {
            _uiState.update { it.copy(error = "Enter your email and password.", notice = null) }
            return
        }
        val email = held?.email ?: ui.email.trim()
        val password = held?.password ?: ui.password
        val tenant = tenantCode
            ?: ui.tenant.trim().ifEmpty { null }
        pending = KeptSignIn(email, password, tenant)
        // The biometric choice and the typed password are taken only from the first call, so
        // resending for a tenant keeps them as they were.
        if (held == null) {
            keepPending = ui.useBiometric
            typed = pending
        }
        run(onRefused = { e -> refusedSignIn(e, email, onVerify) }) {
            auth.signIn(email, password, tenant)
        }
    }

    /** Claims refusals that typing again cannot fix — `WAIT` (too many
     *  failed sign-ins) and `VERIFY_EMAIL` — so the screen keeps the
     *  step it has. Returns true when it claimed the refusal. */
    private fun refusedSignIn(
        e: ServerException,
        email: String,
        onVerify: (email: String) -> Unit,
    ): Boolean = when (e.next) {
        "WAIT" -> {
            // Spoken as a message, not an error.
            _uiState.update { it.copy(busy = false, error = null, notice = e.message) }
            true
        }
        "VERIFY_EMAIL" -> {
            _uiState.update { it.copy(busy = false, error = e.message) }
            onVerify(email)
            true
        }
        else -> false
    }

    /**
     * A blank code is never sent. It shows an error instead.
     */
    fun submitCode() = _uiState.value.code.takeIf { it.isNotBlank() }?.let { code ->
        // The field clears the moment the code is tried.
        _uiState.update { it.copy(code = "") }
        run(onRefused = ::startAgainWhenOver) { auth.signInCode(code) }
    } ?: _uiState.update { it.copy(error = "Enter the code") }

    fun emailCode() = run(onRefused = ::startAgainWhenOver) { auth.signInEmailCode() }

    /** Back to the password step, fresh — email, tenant, whether the
     *  tenant came from a link and what the device lock offers are kept. */
    fun startOver(error: String? = null) = _uiState.update {
        SignInUiState(
            email = it.email,
            tenant = it.tenant,
            tenantFromLink = it.tenantFromLink,
            biometricEmail = it.biometricEmail,
            offerBiometric = it.offerBiometric,
            error = error,
        )
    }

    /** Starts over when the server has ended this sign-in — a SIGN_IN
     *  next step or a 401 — keyed off those, not the message text. */
    private fun startAgainWhenOver(e: ServerException): Boolean {
        // Returning false leaves the refusal to the generic handling, which shows its message on
        // the current step.
        if (e.next != "SIGN_IN" && e.status != 401) return false
        startOver(e.message)
        return true
    }

    /** Every step is a server call that can be refused or fail: the
     *  screen must never stay busy, and a refusal comes back with the
     *  server's words. CancellationException is rethrown.
     *
     *  [onRefused] claims refusals before the generic handling. */
    private fun run(
        onRefused: (ServerException) -> Boolean = { false },
        call: suspend () -> SignInResult,
    ) {
        // Busy is set before the launch, so a check of busy right after this call already sees it.
        // Old errors and messages are cleared for each attempt.
        _uiState.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                accept(call())
            } catch (refused: ServerException) {
                if (!onRefused(refused)) {
                    _uiState.update { it.copy(busy = false, error = refused.message) }
                }
            } catch (cancelled: CancellationException) {
                // The Java and coroutine CancellationException are the same class on the JVM, so
                // this catches coroutine cancellation. It must come before the Exception catch, or
                // a cancelled call would show the generic error.
                throw cancelled
            } catch (failure: Exception) {
                _uiState.update { it.copy(busy = false, error = "Something went wrong. Try again.") }
            }
        }
    }

    /** Moves to the step the server names; anything else shows the
     *  server's message as an error. */
    private suspend fun accept(result: SignInResult) {
        // The server accepted the typed password — hand it over.
        if (result.authenticated || result.next == "SECOND_FACTOR" || result.tenantCodes.isNotEmpty()) {
            // Handed over once. Clearing [typed] stops the code or tenant step from reporting the
            // same password again.
            typed?.let { onPasswordAccepted?.invoke(it.email, it.password) }
            typed = null
        }
        if (result.authenticated) {
            // Read before [pending] is cleared on the next line. Only a password sent with
            // useBiometric on is kept.
            val earned = if (keepPending) pending else null
            pending = null
            keepPending = false
            earned?.let { biometrics?.keep(it) }
            MenuPreferences.resetForSignIn()
            // Use the returned session when it is signed in; otherwise
            // refresh it from the server.
            val session = result.session
            if (session != null && session.authenticated) {
                sessions.signedIn(session)
            } else {
                sessions.refresh()
            }
            // Clear the form for the next sign-in.
            _uiState.update { SignInUiState() }
        } else if (result.next == "SECOND_FACTOR") {
            _uiState.update {
                it.copy(
                    step = SignInStep.CODE,
                    code = "",
                    methods = result.methods.ifEmpty { listOf("EMAIL") },
                    sentTo = result.sentTo,
                    busy = false,
                    notice = result.message,
                )
            }
        } else if (result.tenantCodes.isNotEmpty()) {
            _uiState.update {
                it.copy(
                    step = SignInStep.TENANT,
                    tenantCodes = result.tenantCodes,
                    tenantNames = result.tenantNames,
                    busy = false,
                    notice = result.message ?: "Choose which tenant to sign in to.",
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    busy = false,
                    error = result.message ?: "That did not sign you in.",
                )
            }
        }
    }
}
