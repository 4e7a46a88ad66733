/*
 * Declares one reference picker per entity as top-level values. Each pairs a paged search query,
 * which returns rows plus totalRows, with a lookup of a single record by pid. The composite
 * screens import these values as the picker of a RelationshipSpec or a LinksSpec. For example,
 * appUserPicker serves both the Created By field and the Members link set. Every picker here
 * passes its search input under the argument name request and sets listNeedsTenantCode to false.
 * Being top-level vals rather than lazy ones, they are all built together on first access to this
 * file's class.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.crud.PickerSpec

// Reference pickers, one per entity type: a search document plus a lookup-by-pid document.
val tenantPicker = PickerSpec(
    target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"),
    options = "query TenantSearch(\$request: TenantSearchRequestInput!) {\n  searchTenants(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    optionsField = "searchTenants", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query TenantLookup(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    code\n  }\n}",
    lookupField = "tenant",
)
/**
 * Each picker's search and lookup documents select pid plus exactly its displayFields. optionsField
 * and lookupField name the root field each document queries. Renaming a descriptor means editing
 * both strings. The backslash before each dollar sign stops Kotlin from reading the GraphQL
 * variables as string templates. App users are described by username rather than code.
 */
val appUserPicker = PickerSpec(
    target = "AppUser", targetLabel = "App User", displayFields = listOf("username"),
    options = "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n    pid\n    username\n    }\n    totalRows\n  }\n}",
    optionsField = "searchAppUsers", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query AppUserLookup(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n  }\n}",
    lookupField = "appUser",
)
/**
 * The search operation is named UserGroupSearch, the same name as the master list document in
 * groupsComposite. That list selects far more fields. The two are separate strings, so editing one
 * leaves the other as it is.
 */
val userGroupPicker = PickerSpec(
    target = "UserGroup", targetLabel = "User Group", displayFields = listOf("code"),
    options = "query UserGroupSearch(\$request: UserGroupSearchRequestInput!) {\n  searchUserGroups(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    optionsField = "searchUserGroups", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query UserGroupLookup(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    code\n  }\n}",
    lookupField = "userGroup",
)
/**
 * Reports are described by code, which both documents select alongside pid; the lookup reads its
 * record from the root field report.
 */
val reportPicker = PickerSpec(
    target = "Report", targetLabel = "Report", displayFields = listOf("code"),
    options = "query ReportSearch(\$request: ReportSearchRequestInput!) {\n  searchReports(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    optionsField = "searchReports", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query ReportLookup(\$pid: ID!) {\n  report(pid: \$pid) {\n    pid\n    code\n  }\n}",
    lookupField = "report",
)
/**
 * Report sections are described by label rather than code, so both documents select label after
 * pid.
 */
val reportSectionPicker = PickerSpec(
    target = "ReportSection", targetLabel = "Report Section", displayFields = listOf("label"),
    options = "query ReportSectionSearch(\$request: ReportSectionSearchRequestInput!) {\n  searchReportSections(request: \$request) {\n    rows {\n    pid\n    label\n    }\n    totalRows\n  }\n}",
    optionsField = "searchReportSections", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query ReportSectionLookup(\$pid: ID!) {\n  reportSection(pid: \$pid) {\n    pid\n    label\n  }\n}",
    lookupField = "reportSection",
)
/**
 * Calendar events are described by title. The attendee composite's nested calendarEvent selection
 * also fetches pid and title, so a saved row and a picker option carry the same text.
 */
val calendarEventPicker = PickerSpec(
    target = "CalendarEvent", targetLabel = "Calendar Event", displayFields = listOf("title"),
    options = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n    pid\n    title\n    }\n    totalRows\n  }\n}",
    optionsField = "searchCalendarEvents", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query CalendarEventLookup(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n  }\n}",
    lookupField = "calendarEvent",
)
/**
 * Function checkpoints are described by code; the lookup reads its record from the root field
 * functionCheckpoint.
 */
val functionCheckpointPicker = PickerSpec(
    target = "FunctionCheckpoint", targetLabel = "Function Checkpoint", displayFields = listOf("code"),
    options = "query FunctionCheckpointSearch(\$request: FunctionCheckpointSearchRequestInput!) {\n  searchFunctionCheckpoints(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    optionsField = "searchFunctionCheckpoints", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query FunctionCheckpointLookup(\$pid: ID!) {\n  functionCheckpoint(pid: \$pid) {\n    pid\n    code\n  }\n}",
    lookupField = "functionCheckpoint",
)
/**
 * This is the one picker here with two display fields. Both documents select tstamp and then
 * entity after pid, so every option and lookup result carries both values.
 */
val auditHeaderPicker = PickerSpec(
    target = "AuditHeader", targetLabel = "Audit Header", displayFields = listOf("tstamp", "entity"),
    options = "query AuditHeaderSearch(\$request: AuditHeaderSearchRequestInput!) {\n  searchAuditHeaders(request: \$request) {\n    rows {\n    pid\n    tstamp\n    entity\n    }\n    totalRows\n  }\n}",
    optionsField = "searchAuditHeaders", searchArg = "request", listNeedsTenantCode = false,
    lookup = "query AuditHeaderLookup(\$pid: ID!) {\n  auditHeader(pid: \$pid) {\n    pid\n    tstamp\n    entity\n  }\n}",
    lookupField = "auditHeader",
)
