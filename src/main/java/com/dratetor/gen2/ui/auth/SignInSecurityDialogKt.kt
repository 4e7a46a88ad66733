package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.platform.CoversPage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setSignInSecurity(state: androidx.compose.runtime.MutableState<SignInSecurity?>, security: SignInSecurity?) { state.value = security }

private fun getTask(state: androidx.compose.runtime.MutableState<SecurityTask?>): SecurityTask? = state.value

private fun setTask(state: androidx.compose.runtime.MutableState<SecurityTask?>, task: SecurityTask?) { state.value = task }

private fun getError(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun setError(state: androidx.compose.runtime.MutableState<String?>, error: String?) { state.value = error }

private fun getDone(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun setDone(state: androidx.compose.runtime.MutableState<String?>, done: String?) { state.value = done }

private fun getBusy(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: androidx.compose.runtime.MutableState<Boolean>, busy: Boolean) { state.value = busy }

private fun getCode(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun setCode(state: androidx.compose.runtime.MutableState<String?>, code: String?) { state.value = code }

private suspend fun loadSignInSecurity(
    auth: AuthApi, securityState: androidx.compose.runtime.MutableState<SignInSecurity?>, errorState: androidx.compose.runtime.MutableState<String?>,
) {
    // On any failure the security state keeps its previous value and only the error is set;
    // cancellation is rethrown rather than shown.
    try { setSignInSecurity(securityState, auth.signInSecurity()) }
    catch (caught: CancellationException) { throw caught }
    catch (error: ServerException) { setError(errorState, error.message ?: "Sign-in security could not be read.") }
    catch (failure: Exception) { setError(errorState, "Sign-in security could not be read.") }
}

private fun runStep(
    scope: CoroutineScope,
    error: androidx.compose.runtime.MutableState<String?>,
    done: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    task: androidx.compose.runtime.MutableState<SecurityTask?>,
    retry: SecurityTask? = null,
    why: String? = null,
    action: suspend () -> Unit,
) {
    // Cleared and marked busy before launching, so a stale message never shows beside a new
    // attempt and the busy state applies before the coroutine starts.
    setError(error, null); setDone(done, null); setBusy(busy, true)
    scope.launch {
        // Cancellation is rethrown so that leaving the scope is not reported as an error; the
        // finally still clears busy in that case.
        try { action() }
        catch (caught: CancellationException) { throw caught }
        catch (needed: ServerException) {
            // The server may ask for confirmation before the step can be retried
            if (needed.next == "CONFIRM" && retry != null) setTask(task, SecurityTask.Confirm(why ?: needed.message.orEmpty(), retry))
            else setError(error, needed.message ?: "Something went wrong. Try again.")
        } catch (failure: Exception) { setError(error, "Something went wrong. Try again.") }
        finally { setBusy(busy, false) }
    }
}

private fun onSecurityTaskChosen(
    beginScan: () -> Unit,
    remove: () -> Unit,
    sendEmailChange: (String, String) -> Unit,
    task: androidx.compose.runtime.MutableState<SecurityTask?>,
    then: SecurityTask,
) {
    // Cleared before dispatching, so a task set by the chosen action is not overwritten. Choices
    // with no action just close the task.
    setTask(task, SecurityTask.None)
    when (then) {
        is SecurityTask.Scan -> beginScan()
        SecurityTask.Remove -> remove()
        is SecurityTask.Email -> sendEmailChange(then.address, then.password)
        else -> Unit
    }
}

@Composable
private fun signInSecurityDialogBody(
    resume: (ResumePoint) -> Unit,
    state: androidx.compose.runtime.MutableState<SignInSecurity?>,
    error: androidx.compose.runtime.MutableState<String?>,
    sendEmailChange: (String, String) -> Unit,

    finishEmail: () -> Unit,
    task: androidx.compose.runtime.MutableState<SecurityTask?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    code: androidx.compose.runtime.MutableState<String?>,
    beginScan: () -> Unit,
    remove: () -> Unit,
    finishScan: () -> Unit,
    done: androidx.compose.runtime.MutableState<String?>,
    onClose: () -> Unit,
) {
    CoversPage()
    ShortcutLayer { BoxWithConstraints(Modifier.fillMaxSize(), Alignment.Center) {
        // Below 600dp the surface fills the screen with square corners. Wider screens get a width
        // capped at 600dp and a height of maxHeight minus 48dp, matching the 24dp padding on each
        // side: 800dp of height gives at most 752dp.
        val compact = maxWidth < 600.dp
        Surface(
            modifier = if (compact) Modifier.fillMaxSize()
                else Modifier.padding(24.dp).widthIn(max = 600.dp).fillMaxWidth().heightIn(max = maxHeight - 48.dp),
            shape = if (compact) RoundedCornerShape(0.dp) else MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) {
            signInSecurityDialogContent(compact, resume, state, error, sendEmailChange, finishEmail, task, busy, code, beginScan, remove, finishScan, done, onClose)
        }
    } }
}
