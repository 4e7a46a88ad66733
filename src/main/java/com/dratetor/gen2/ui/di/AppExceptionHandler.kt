package com.dratetor.gen2.ui.di

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Prints whatever a launch leaves uncaught, instead of crashing under it.
 */
class AppExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the exception's text is printed, without its stack trace.
        println("Uncaught in the app's work: $exception")
    }
}
