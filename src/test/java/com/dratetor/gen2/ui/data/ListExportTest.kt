package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.crud.CellContext
import com.dratetor.gen2.ui.crud.EntityNames
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.crud.ListController
import com.dratetor.gen2.ui.crud.cellText
import com.dratetor.gen2.ui.generated.entities.tenantSpec
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The list's own CSV export: the rows it writes stop at [EXPORT_ROW_CAP] in the order shown, and
 * the columns are the grid's plus the readable fields the rows carry, never pid or lck.
 */
@RunWith(RobolectricTestRunner::class)
class ListExportTest {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val http = HttpClient()

    @After
    fun stop() {
        scope.cancel()
        http.close()
    }

    private fun tenant(i: Int): JsonObject = buildJsonObject {
        put("pid", "t$i")
        put("lck", 1)
        put("code", "C$i")
        put("status", "ACTIVE")
        put("twoFactorRequired", false)
        putJsonObject("parentTenant") { put("pid", "p"); put("code", "P") }
    }

    @Test
    fun anExportStopsAtTheCapInTheOrderShown() = runBlocking {
        val table = List(EXPORT_ROW_CAP + 5) { tenant(it) }
        val context = CellContext(tenantSpec, EntityNames(), null)
        val list = ListController(
            spec = tenantSpec,
            columns = tenantSpec.columns,
            document = null,
            linkedTo = null,
            repository = EntityRepository(GraphQLClient(http)),
            sessions = SessionStore(AuthApi(http), SessionSignals(), scope, null),
            scope = scope,
            context = context,
            readAll = { table },
        )
        list.reload()
        withTimeout(10_000) { list.uiState.first { !it.loading && it.totalRows > 0 } }
        assertEquals(EXPORT_ROW_CAP + 5, list.uiState.value.totalRows)

        val rows = list.exportRows(EXPORT_ROW_CAP)
        assertEquals(10_000, rows.size)
        assertEquals("t0", rows.first()["pid"].toString().trim('"'))
        assertEquals("t9999", rows.last()["pid"].toString().trim('"'))

        val columns = list.csvColumns(rows)
        assertEquals(
            // The reference behind the nested grid column is a field of its own and is written too.
            listOf("Tenant Code", "Status", "Business", "Parent Tenant Code", "Two-Factor Required", "Parent Tenant"),
            columns.map { it.label },
        )
        // The cells a CSV row holds, read as the grid reads them.
        val first = columns.map { cellText(context, rows.first(), it) }
        assertEquals("C0", first[0])
        assertEquals("P", first[3])
    }
}
