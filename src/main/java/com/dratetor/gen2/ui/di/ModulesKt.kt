/*
 * Builds the Koin dependency graph for the UI: a module of app-wide singletons, a module of
 * feature view models, and a function that joins both with the generated module. Each get() is
 * resolved by type when its definition is first created, so entries may appear in any order, as
 * long as every requested type is defined in one of the joined modules. Singletons are built once
 * and shared. The parameterised view models read caller-supplied values by position, then pull
 * their remaining dependencies from the graph.
 */
@file:JvmName("ModulesKt")

package com.dratetor.gen2.ui.di

import com.dratetor.gen2.ui.assistant.AssistantApi
import com.dratetor.gen2.ui.assistant.AssistantViewModel
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.auth.ConnectionsApi
import com.dratetor.gen2.ui.auth.ErasureApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.auth.SignInViewModel
import com.dratetor.gen2.ui.composite.CompositeFormViewModel
import com.dratetor.gen2.ui.composite.CompositeListViewModel
import com.dratetor.gen2.ui.composite.CompositeSource
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.EntityListViewModel
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.crud.EntityRowViewModel
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.RowKey
import com.dratetor.gen2.ui.crud.RowTrails
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.HistoryReader
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.daybook.DayBookRepository
import com.dratetor.gen2.ui.daybook.DayBookSpec
import com.dratetor.gen2.ui.daybook.DayBookViewModel
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.generated.generatedModule
import com.dratetor.gen2.ui.generated.historySpec
import com.dratetor.gen2.ui.generated.scoutSpec
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.lock.LockViewModel
import com.dratetor.gen2.ui.messages.MessagesRepository
import com.dratetor.gen2.ui.scout.ScoutCatalogue
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.scout.ScoutViewModel
import com.dratetor.gen2.ui.shell.ShellViewModel
import com.dratetor.gen2.ui.update.AppUpdates

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.LocalDate

import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** The app-wide singletons. */
val coreModule =
    module {
        // The app-lifetime root scope — SupervisorJob so one failing child doesn't cancel the rest.
        single {
            // The handler prints the stack trace of an uncaught failure in a launched child
            // instead of passing it to the default handler. SupervisorJob keeps that failure
            // from cancelling the other children.
            CoroutineScope(
                SupervisorJob() + Dispatchers.Default +
                    CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() },
            )
        }
        single { SessionSignals() }
        single { RequestActivity() }
        // Both arguments are filled by type from the graph. Singles are created lazily, so a
        // missing definition fails only when the client is first requested.
        single { createHttpClient(get(), get()) }
        single { GraphQLClient(get()) }
        single { AuthApi(get()) }
        single { ConnectionsApi(get()) }
        single { ErasureApi(get()) }
        single { SessionStore(get(), get(), get()) }
        single { AppUpdates(get(), get(), get()) }
        single { EntityRepository(get()) }
        single { RowTrails() }
        single { DocumentViewer() }
        single { ReportRunner(get(), get()) }
        single { TransferApi(get(), get()) }
        // The spec comes straight from the generated package rather than from the graph, so only
        // the first argument is injected. The scout repository below follows the same pattern.
        single { HistoryReader(get(), historySpec) }
        single { LegalLibrary(get()) }
        single { MessagesRepository(get()) }
        single { ScoutRepository(get(), scoutSpec) }
        single { DayBookRepository(get()) }
        single { AssistantApi(get()) }
    }

/** Feature ViewModels; the parameterised ones take their arguments by position. */
val viewModelModule =
    module {
        viewModel { SignInViewModel(get(), get()) }
        viewModel { ShellViewModel(get(), get(), get(), get()) }
        viewModel { LockViewModel(get()) }
        // The spec comes from the caller's parameters, for example parametersOf(spec). The three
        // later arguments are resolved by type, so the caller supplies only what the destructuring
        // lists.
        viewModel { (spec: EntitySpec) ->
            EntityListViewModel(spec, get(), get(), get())
        }
        // Two values are taken in order, spec then key. Passing them swapped or leaving one out
        // fails at resolution, not at compile time.
        viewModel { (spec: EntitySpec, key: RowKey) ->
            EntityRowViewModel(spec, key, get(), get())
        }
        viewModel { (spec: CompositeSpec, root: EntitySpec) ->
            CompositeListViewModel(
                spec,
                root,
                get(),
                get(),
                get(),
            )
        }
        // Four positional values are read here. The id and from values may be null, but the caller
        // must still pass null in those slots to keep saved in third place.
        viewModel { (spec: CompositeSpec, id: String?, saved: Boolean, from: CompositeSource?) ->
            CompositeFormViewModel(
                spec,
                id,
                saved,
                from,
                get(),
                get(),
            )
        }
        // The caller passes catalogue, saved, viewer, zone in that order. The constructor receives
        // an injected dependency second, so the caller's parameter order differs from the
        // constructor's argument order.
        viewModel { (catalogue: ScoutCatalogue, saved: String?, viewer: String, zone: String?) ->
            ScoutViewModel(catalogue, get(), saved, viewer, zone)
        }
        // Nothing is injected: both arguments come from the caller.
        viewModel { (spec: DayBookSpec, today: LocalDate) -> DayBookViewModel(spec, today) }
        viewModel { AssistantViewModel(get()) }
    }

/** The core, view-model and generated modules. */
fun appModules(): List<Module> = listOf(coreModule, viewModelModule, generatedModule)
