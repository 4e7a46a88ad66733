package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.crud.PickerSpec

// Reference pickers, one per entity type: a search document plus a lookup-by-pid document.
val TenantPicker = PickerSpec(
    name = "Tenant", label = "Tenant", descriptorFields = listOf("code"),
    query = "query TenantSearch(\$request: TenantSearchRequestInput!) {\n  searchTenants(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    field = "searchTenants", argName = "request", false,
    label_query = "query TenantLookup(\$pid: ID!) {\n  tenant(pid: \$pid) {\n    pid\n    code\n  }\n}",
    label_field = "tenant",
)
/**
 * Each picker's search and lookup documents select pid plus exactly its descriptorFields. field
 * and label_field name the root field each document queries. Renaming a descriptor means editing
 * both strings. The backslash before each dollar sign stops Kotlin from reading the GraphQL
 * variables as string templates. App users are described by username rather than code.
 */
val AppUserPicker = PickerSpec(
    name = "AppUser", label = "App User", descriptorFields = listOf("username"),
    query = "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n    pid\n    username\n    }\n    totalRows\n  }\n}",
    field = "searchAppUsers", argName = "request", false,
    label_query = "query AppUserLookup(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n  }\n}",
    label_field = "appUser",
)
/**
 * Same shape as the tenant picker: code is the only descriptor, searched through searchUserGroups
 * and resolved through userGroup.
 */
val UserGroupPicker = PickerSpec(
    name = "UserGroup", label = "User Group", descriptorFields = listOf("code"),
    query = "query UserGroupSearch(\$request: UserGroupSearchRequestInput!) {\n  searchUserGroups(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    field = "searchUserGroups", argName = "request", false,
    label_query = "query UserGroupLookup(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    code\n  }\n}",
    label_field = "userGroup",
)
val ReportPicker = PickerSpec(
    name = "Report", label = "Report", descriptorFields = listOf("code"),
    query = "query ReportSearch(\$request: ReportSearchRequestInput!) {\n  searchReports(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    field = "searchReports", argName = "request", false,
    label_query = "query ReportLookup(\$pid: ID!) {\n  report(pid: \$pid) {\n    pid\n    code\n  }\n}",
    label_field = "report",
)
/**
 * Report sections are described by label, not code, in both the search rows and the lookup.
 */
val ReportSectionPicker = PickerSpec(
    name = "ReportSection", label = "Report Section", descriptorFields = listOf("label"),
    query = "query ReportSectionSearch(\$request: ReportSectionSearchRequestInput!) {\n  searchReportSections(request: \$request) {\n    rows {\n    pid\n    label\n    }\n    totalRows\n  }\n}",
    field = "searchReportSections", argName = "request", false,
    label_query = "query ReportSectionLookup(\$pid: ID!) {\n  reportSection(pid: \$pid) {\n    pid\n    label\n  }\n}",
    label_field = "reportSection",
)
/**
 * Calendar events are described by title, and the attendee composite repeats that in its
 * relationship descriptorFields.
 */
val CalendarEventPicker = PickerSpec(
    name = "CalendarEvent", label = "Calendar Event", descriptorFields = listOf("title"),
    query = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n    pid\n    title\n    }\n    totalRows\n  }\n}",
    field = "searchCalendarEvents", argName = "request", false,
    label_query = "query CalendarEventLookup(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n  }\n}",
    label_field = "calendarEvent",
)
val FunctionCheckpointPicker = PickerSpec(
    name = "FunctionCheckpoint", label = "Function Checkpoint", descriptorFields = listOf("code"),
    query = "query FunctionCheckpointSearch(\$request: FunctionCheckpointSearchRequestInput!) {\n  searchFunctionCheckpoints(request: \$request) {\n    rows {\n    pid\n    code\n    }\n    totalRows\n  }\n}",
    field = "searchFunctionCheckpoints", argName = "request", false,
    label_query = "query FunctionCheckpointLookup(\$pid: ID!) {\n  functionCheckpoint(pid: \$pid) {\n    pid\n    code\n  }\n}",
    label_field = "functionCheckpoint",
)
/**
 * This is the only picker with two descriptor fields. Both selections list tstamp before entity,
 * the same order as descriptorFields.
 */
val AuditHeaderPicker = PickerSpec(
    name = "AuditHeader", label = "Audit Header", descriptorFields = listOf("tstamp", "entity"),
    query = "query AuditHeaderSearch(\$request: AuditHeaderSearchRequestInput!) {\n  searchAuditHeaders(request: \$request) {\n    rows {\n    pid\n    tstamp\n    entity\n    }\n    totalRows\n  }\n}",
    field = "searchAuditHeaders", argName = "request", false,
    label_query = "query AuditHeaderLookup(\$pid: ID!) {\n  auditHeader(pid: \$pid) {\n    pid\n    tstamp\n    entity\n  }\n}",
    label_field = "auditHeader",
)
