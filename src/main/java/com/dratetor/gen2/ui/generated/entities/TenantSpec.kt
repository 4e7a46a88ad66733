/*
 * Declares the CRUD spec for Tenant rows: scalar fields, list columns, relationships and the four
 * GraphQL documents that read and write them. The search, get and upsert documents select the same
 * set: pid, code, status, twoFactorRequired, lck, and createdBy, soho and parentTenant, each as
 * pid plus that relationship's displayFields. Changing a displayFields list therefore means
 * editing all three documents. Because list is null, rows are fetched through searchTenants with
 * its request argument. No document selects the many-to-many or one-to-many relationships.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Tenant refers to itself twice. parentTenant is a FOREIGN_KEY to Tenant chosen through
 * tenantPicker, and tenants is the ONE_TO_MANY back side, with linkMember PARENT_TENANT and
 * inverseField parentTenant. The column key parentTenant.code is a dotted path into the nested
 * parentTenant object, which the search document selects with code. Its sort and filter key
 * PARENT_TENANT__CODE joins the same two names with a double underscore. Only status and
 * twoFactorRequired are editable, and code is createOnly. status takes one of five option values.
 * The soho reference has no picker, and its column has no sort or filter key. auditHeaders is the
 * only ONE_TO_MANY not marked creatable.
 */
val tenantSpec = EntitySpec(
    name = "Tenant",
    label = "Tenant",
    checkpoint = "SCREEN_CRUD_TENANT",
    writeCode = "TENANT_WRITE",
    linkTable = false,
    displayFields = listOf("code"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = com.dratetor.gen2.ui.crud.Control.TEXT),
        FieldSpec(name = "code", label = "Tenant Code", control = com.dratetor.gen2.ui.crud.Control.TEXT, createOnly = true),
        FieldSpec(name = "status", label = "Status", control = com.dratetor.gen2.ui.crud.Control.CHOICE, required = true, options = listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED"), editable = true),
        FieldSpec(name = "twoFactorRequired", label = "Two-Factor Required", control = com.dratetor.gen2.ui.crud.Control.CHECKBOX, editable = true),
        FieldSpec(name = "lck", label = "Lck", control = com.dratetor.gen2.ui.crud.Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
        FieldSpec(name = "soho", label = "Business", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
        FieldSpec(name = "parentTenant", label = "Parent Tenant", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "code", label = "Tenant Code", sortKey = "CODE", filterKey = "CODE"),
        ColumnSpec(key = "status", label = "Status", sortKey = "STATUS", filterKey = "STATUS"),
        ColumnSpec(key = "soho", label = "Business"),
        ColumnSpec(key = "parentTenant.code", label = "Parent Tenant Code", sortKey = "PARENT_TENANT__CODE", filterKey = "PARENT_TENANT__CODE"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), owned = true, nullable = true),
        RelationshipSpec(name = "soho", label = "Business", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "Soho", targetLabel = "Soho", displayFields = listOf("fname", "sname", "busName"), nullable = true),
        RelationshipSpec(name = "parentTenant", label = "Parent Tenant", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), picker = tenantPicker, nullable = true),
        RelationshipSpec(name = "appusers", label = "App Users", kind = com.dratetor.gen2.ui.crud.RelationKind.MANY_TO_MANY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), picker = appUserPicker, linkMember = "TENANTS", inverseField = "tenants", creatable = true, nullable = true),
        RelationshipSpec(name = "auditHeaders", label = "Audit Headers", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "AuditHeader", targetLabel = "Audit Header", displayFields = listOf("tstamp", "entity"), linkMember = "TENANT", inverseField = "tenant", nullable = true),
        RelationshipSpec(name = "calendarEvents", label = "Calendar Events", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "CalendarEvent", targetLabel = "Calendar Event", displayFields = listOf("title"), linkMember = "TENANT", inverseField = "tenant", creatable = true, nullable = true),
        RelationshipSpec(name = "calendarEventAttendees", label = "Calendar Event Attendees", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "CalendarEventAttendee", targetLabel = "Calendar Event Attendee", displayFields = listOf("name"), linkMember = "TENANT", inverseField = "tenant", creatable = true, nullable = true),
        RelationshipSpec(name = "companyMessages", label = "Company Messages", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "CompanyMessage", targetLabel = "Company Message", displayFields = listOf("body"), linkMember = "TENANT", inverseField = "tenant", creatable = true, nullable = true),
        RelationshipSpec(name = "reports", label = "Reports", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "Report", targetLabel = "Report", displayFields = listOf("code"), linkMember = "TENANT", inverseField = "tenant", creatable = true, nullable = true),
        RelationshipSpec(name = "tenants", label = "Tenants", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), linkMember = "PARENT_TENANT", inverseField = "parentTenant", creatable = true, nullable = true),
        RelationshipSpec(name = "userGroups", label = "User Groups", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "UserGroup", targetLabel = "User Group", displayFields = listOf("code"), linkMember = "TENANT", inverseField = "tenant", creatable = true, nullable = true),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "tenant",
    listField = "tenants",
    searchField = "searchTenants",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertTenant",
    deleteField = "deleteTenant",
    documents = Documents(
        search = """
            query TenantSearch(${'$'}request: TenantSearchRequestInput!) {
              searchTenants(request: ${'$'}request) {
                rows {
                  pid
                  code
                  status
                  twoFactorRequired
                  lck
                  createdBy {
                    pid
                    username
                  }
                  soho {
                    pid
                    fname
                    sname
                    busName
                  }
                  parentTenant {
                    pid
                    code
                  }
                }
                totalRows
              }
            }
        """.trimIndent(),
        list = null,
        get = """
            query TenantGet(${'$'}pid: ID!) {
              tenant(pid: ${'$'}pid) {
                pid
                code
                status
                twoFactorRequired
                lck
                createdBy {
                  pid
                  username
                }
                soho {
                  pid
                  fname
                  sname
                  busName
                }
                parentTenant {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        upsert = """
            mutation UpsertTenant(${'$'}input: TenantInput!) {
              upsertTenant(input: ${'$'}input) {
                pid
                code
                status
                twoFactorRequired
                lck
                createdBy {
                  pid
                  username
                }
                soho {
                  pid
                  fname
                  sname
                  busName
                }
                parentTenant {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        delete = """
            mutation DeleteTenant(${'$'}pid: ID!) {
              deleteTenant(pid: ${'$'}pid)
            }
        """.trimIndent(),
    ),
)
