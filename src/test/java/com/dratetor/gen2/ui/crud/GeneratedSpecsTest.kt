package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.generated.entitySpecs
import com.dratetor.gen2.ui.generated.entityNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The generated entity specs, written in several constructor dialects, each land their values in the
 * parameters the table screens read: the root fields the repository takes from each answer, the
 * pickers of the references, and the flags the form obeys.
 */
@RunWith(RobolectricTestRunner::class)
class GeneratedSpecsTest {

    @Test
    fun eachDocumentAsksForTheRootFieldTheRepositoryReads() {
        for (spec in entitySpecs) {
            val documents = spec.documents
            assertTrue(spec.name, documents.search!!.contains("${spec.searchField}(${spec.searchArg}: "))
            assertTrue(spec.name, documents.get.contains("${spec.singleField}(pid: "))
            // A read-only entity names no write at all.
            if (spec.readOnly) {
                assertEquals(spec.name, null, documents.upsert)
            } else {
                assertTrue(spec.name, documents.upsert!!.contains("${spec.upsertField}(input: "))
                assertTrue(spec.name, documents.delete!!.contains("${spec.deleteField}(pid: "))
            }
        }
    }

    @Test
    fun referencesPickTheirOwnTargetAndCollectionsKnowTheirLink() {
        for (spec in entitySpecs) {
            for (relationship in spec.relationships) {
                relationship.picker?.let { assertEquals("${spec.name}.${relationship.name}", relationship.target, it.target) }
                // A one-to-many tab lists the target's rows pointing here, so it needs both link names.
                if (relationship.kind == RelationKind.ONE_TO_MANY) {
                    assertNotNull("${spec.name}.${relationship.name}", relationship.linkMember)
                    assertNotNull("${spec.name}.${relationship.name}", relationship.inverseField)
                }
            }
            // The server sets who created a row; the form never asks for it.
            spec.foreignKeys.firstOrNull { it.name == "createdBy" }?.let { assertTrue(spec.name, it.owned) }
        }
    }

    @Test
    fun theFormAsksForTheUsersFieldsOnly() {
        val byName = entitySpecs.associateBy { it.name }
        val event = byName.getValue("CalendarEvent")
        // Title is set once, on creation; the location stays editable.
        assertTrue(event.field("title")!!.asks(isNew = true))
        assertFalse(event.field("title")!!.asks(isNew = false))
        assertTrue(event.field("location")!!.asks(isNew = false))
        for (spec in entitySpecs) {
            assertFalse(spec.name, spec.field("pid")?.editable == true)
            assertFalse(spec.name, spec.field("lck")?.editable == true)
        }
        assertTrue(byName.getValue("AuditLine").readOnly)
        val tenantUsers = byName.getValue("Tenant").relationships.first { it.name == "appusers" }
        assertTrue(tenantUsers.creatable)
        assertEquals("TENANTS", tenantUsers.linkMember)
        // The names table labels every registered entity.
        for (spec in entitySpecs) assertEquals(spec.label, entityLabel(spec.name, entityNames))
    }
}
