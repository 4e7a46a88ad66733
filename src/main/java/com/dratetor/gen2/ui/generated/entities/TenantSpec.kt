package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

val TenantSpec = EntitySpec(
    name = "Tenant",
    label = "Tenant",
    linkTypeCode = "SCREEN_CRUD_TENANT",
    capability = "TENANT_WRITE",
    bootstrapProtected = false,
    keyFields = listOf("code"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = com.dratetor.gen2.ui.crud.Control.TEXT, readOnly = true),
        FieldSpec(name = "code", label = "Tenant Code", control = com.dratetor.gen2.ui.crud.Control.TEXT, readOnly = true, readOnlyOnEdit = true),
        FieldSpec(name = "status", label = "Status", control = com.dratetor.gen2.ui.crud.Control.CHOICE, required = true, options = listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED")),
        FieldSpec(name = "twoFactorRequired", label = "Two-Factor Required", control = com.dratetor.gen2.ui.crud.Control.CHECKBOX),
        FieldSpec(name = "lck", label = "Lck", control = com.dratetor.gen2.ui.crud.Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
        FieldSpec(name = "soho", label = "Business", control = com.dratetor.gen2.ui.crud.Control.REFERENCE, isRelationship = true),
        FieldSpec(name = "parentTenant", label = "Parent Tenant", control = com.dratetor.gen2.ui.crud.Control.REFERENCE, isRelationship = true),
    ),
    columns = listOf(
        ColumnSpec(field = "code", label = "Tenant Code", sortField = "CODE", filterField = "CODE"),
        ColumnSpec(field = "status", label = "Status", sortField = "STATUS", filterField = "STATUS"),
        ColumnSpec(field = "soho", label = "Business"),
        ColumnSpec(field = "parentTenant.code", label = "Parent Tenant Code", sortField = "PARENT_TENANT__CODE", filterField = "PARENT_TENANT__CODE"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, targetEntity = "AppUser", targetLabel = "App User", labelFields = listOf("username"), embeddedSelectionStatic = true, readOnly = true),
        RelationshipSpec(name = "soho", label = "Business", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, targetEntity = "Soho", targetLabel = "Soho", labelFields = listOf("fname", "sname", "busName"), embeddedSelectionStatic = true, inlineCreate = true),
        RelationshipSpec(name = "parentTenant", label = "Parent Tenant", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, targetEntity = "Tenant", targetLabel = "Tenant", labelFields = listOf("code"), embeddedSelectionStatic = true, pickerSpec = tenantPicker),
        RelationshipSpec(name = "appusers", label = "App Users", kind = com.dratetor.gen2.ui.crud.RelationKind.MANY_TO_MANY, targetEntity = "AppUser", targetLabel = "App User", labelFields = listOf("username"), embeddedSelectionStatic = false, pickerSpec = appUserPicker, inverseEntity = "TENANTS", inverseField = "tenants", canCreateFromForm = true),
        RelationshipSpec(name = "auditHeaders", label = "Audit Headers", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "AuditHeader", targetLabel = "Audit Header", labelFields = listOf("tstamp", "entity"), embeddedSelectionStatic = false, inverseEntity = "TENANT", inverseField = "tenant"),
        RelationshipSpec(name = "calendarEvents", label = "Calendar Events", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "CalendarEvent", targetLabel = "Calendar Event", labelFields = listOf("title"), embeddedSelectionStatic = false, inverseEntity = "TENANT", inverseField = "tenant", canCreateFromForm = true),
        RelationshipSpec(name = "calendarEventAttendees", label = "Calendar Event Attendees", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "CalendarEventAttendee", targetLabel = "Calendar Event Attendee", labelFields = listOf("name"), embeddedSelectionStatic = false, inverseEntity = "TENANT", inverseField = "tenant", canCreateFromForm = true),
        RelationshipSpec(name = "companyMessages", label = "Company Messages", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "CompanyMessage", targetLabel = "Company Message", labelFields = listOf("body"), embeddedSelectionStatic = false, inverseEntity = "TENANT", inverseField = "tenant", canCreateFromForm = true),
        RelationshipSpec(name = "reports", label = "Reports", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "Report", targetLabel = "Report", labelFields = listOf("code"), embeddedSelectionStatic = false, inverseEntity = "TENANT", inverseField = "tenant", canCreateFromForm = true),
        RelationshipSpec(name = "tenants", label = "Tenants", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "Tenant", targetLabel = "Tenant", labelFields = listOf("code"), embeddedSelectionStatic = false, inverseEntity = "PARENT_TENANT", inverseField = "parentTenant", canCreateFromForm = true),
        RelationshipSpec(name = "userGroups", label = "User Groups", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "UserGroup", targetLabel = "User Group", labelFields = listOf("code"), embeddedSelectionStatic = false, inverseEntity = "TENANT", inverseField = "tenant", canCreateFromForm = true),
    ),
    inverseRelationships = emptyList(),
    inverseRelationshipEntityNames = emptyList(),
    readOnly = false,
    detailQuery = "tenant",
    listQuery = "tenants",
    searchQuery = "searchTenants",
    searchArgument = "request",
    softDelete = false,
    upsertMutation = "upsertTenant",
    deleteMutation = "deleteTenant",
    documents = Documents(
        searchList = """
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
        pickerSearch = null,
        getDetail = """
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
