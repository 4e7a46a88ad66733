/*
 * Builds one EntityNames value on first use. For each entity key it holds a display label, a map
 * of field key to field label, an empty options map and, for reference fields, a picker value.
 * Each field map comes from a private function here, so a new entity needs entries under the same
 * key in labels and in fields, and also in links if it has picker fields. The inner keys of links
 * are the same field keys that appear in the matching field map, as "auhd" does for AuditLine.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.crud.EntityNames

/**
 * The initializer runs once, on the first read, and Kotlin's default lazy mode synchronizes it.
 * Every fieldsOf function and every picker value is therefore evaluated at that point, and later
 * reads return the same EntityNames.
 */
val entityNames: EntityNames by lazy {
// labels and fields both cover the same 21 entity keys, while links covers 19 and leaves out
// AppUserConfig and FunctionCheckpoint, so those two get no picker. Most labels split the
// camel-case key into words; for example, "CalendarEventAttendee" gives "Calendar Event Attendee".
// In mapOf a repeated key keeps only its last pair, so a duplicated entity entry would silently
// replace the earlier one.
EntityNames(
    labels = mapOf(
        "AppUser" to "App User",
        "AppUserConfig" to "App User Config",
        "AuditHeader" to "Audit Header",
        "AuditLine" to "Audit Line",
        "CalendarEvent" to "Calendar Event",
        "CalendarEventAttendee" to "Calendar Event Attendee",
        "CompanyMessage" to "Company Message",
        "ContactLocation" to "Contact Location",
        "FcpAppUserLink" to "Fcp App User Link",
        "FcpUserGroupLink" to "Fcp User Group Link",
        "FunctionCheckpoint" to "Function Checkpoint",
        "Report" to "Report",
        "ReportColumn" to "Report Column",
        "ReportParam" to "Report Param",
        "ReportSection" to "Report Section",
        "ScreenUserGroupLink" to "Screen User Group Link",
        "Soho" to "Soho",
        "Tenant" to "Tenant",
        "UserGroup" to "User Group",
        "UserGroupUserLink" to "User Group User Link",
        "UserTenantLink" to "User Tenant Link"
    ),
    fields = mapOf(
        "AppUser" to fieldsOfAppUser(),
        "AppUserConfig" to fieldsOfAppUserConfig(),
        "AuditHeader" to fieldsOfAuditHeader(),
        "AuditLine" to fieldsOfAuditLine(),
        "CalendarEvent" to fieldsOfCalendarEvent(),
        "CalendarEventAttendee" to fieldsOfCalendarEventAttendee(),
        "CompanyMessage" to fieldsOfCompanyMessage(),
        "ContactLocation" to fieldsOfContactLocation(),
        "FcpAppUserLink" to fieldsOfFcpAppUserLink(),
        "FcpUserGroupLink" to fieldsOfFcpUserGroupLink(),
        "FunctionCheckpoint" to fieldsOfFunctionCheckpoint(),
        "Report" to fieldsOfReport(),
        "ReportColumn" to fieldsOfReportColumn(),
        "ReportParam" to fieldsOfReportParam(),
        "ReportSection" to fieldsOfReportSection(),
        "ScreenUserGroupLink" to fieldsOfScreenUserGroupLink(),
        "Soho" to fieldsOfSoho(),
        "Tenant" to fieldsOfTenant(),
        "UserGroup" to fieldsOfUserGroup(),
        "UserGroupUserLink" to fieldsOfUserGroupUserLink(),
        "UserTenantLink" to fieldsOfUserTenantLink()
    ),
    options = emptyMap(),
    links = mapOf("AppUser" to mapOf("createdBy" to appUserPicker),
        "AuditHeader" to mapOf("tenant" to tenantPicker),
        "AuditLine" to mapOf("auhd" to auditHeaderPicker),
        "CalendarEvent" to mapOf("createdBy" to appUserPicker,
        "tenant" to tenantPicker),
        "CalendarEventAttendee" to mapOf("createdBy" to appUserPicker,
        "calendarEvent" to calendarEventPicker,
        "tenant" to tenantPicker),
        "CompanyMessage" to mapOf("createdBy" to appUserPicker,
        "tenant" to tenantPicker),
        "ContactLocation" to mapOf("tenant" to tenantPicker),
        "FcpAppUserLink" to mapOf("usr" to appUserPicker,
        "fcp" to functionCheckpointPicker),
        "FcpUserGroupLink" to mapOf("fcp" to functionCheckpointPicker,
        "usrGrp" to userGroupPicker),
        "Report" to mapOf("tenant" to tenantPicker),
        "ReportColumn" to mapOf("reportSection" to reportSectionPicker),
        "ReportParam" to mapOf("report" to reportPicker),
        "ReportSection" to mapOf("report" to reportPicker),
        "ScreenUserGroupLink" to mapOf("fcp" to functionCheckpointPicker,
        "usrGrp" to userGroupPicker),
        "Soho" to mapOf("tenant" to tenantPicker),
        "Tenant" to mapOf("createdBy" to appUserPicker,
        "parentTenant" to tenantPicker),
        "UserGroup" to mapOf("createdBy" to appUserPicker,
        "tenant" to tenantPicker),
        "UserGroupUserLink" to mapOf("usr" to appUserPicker,
        "usrGrp" to userGroupPicker),
        "UserTenantLink" to mapOf("user" to appUserPicker,
        "tenant" to tenantPicker))
)
}

/**
 * Field keys map to labels in declaration order, since mapOf keeps insertion order. A few labels
 * differ from the split key: "email" reads "Email (sign-in)" and "soho" reads "Person", while the
 * same "soho" key under Tenant reads "Business".
 */
private fun fieldsOfAppUser(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "username" to "Username",
    "email" to "Email (sign-in)",
    "status" to "Status",
    "twoFactorRequired" to "Two-Factor Required",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "config" to "Config",
    "soho" to "Person",
    "usergroups" to "Usergroups",
    "tenants" to "Tenants",
    "appUsers" to "App Users",
    "calendarEvents" to "Calendar Events",
    "calendarEventAttendees" to "Calendar Event Attendees",
    "companyMessages" to "Company Messages",
    "fcpAppUserLinks" to "Fcp App User Links",
    "tenantsByCreatedBy" to "Tenants By Created By",
    "userGroupsByCreatedBy" to "User Groups By Created By"
)

private fun fieldsOfAppUserConfig(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "theme" to "Theme",
    "expertMode" to "Expert Mode",
    "lck" to "Lck"
)

/**
 * Several labels are reworded rather than split from the key; for example, "tstamp" becomes
 * "When", "txn" becomes "Save" and "auditLines" becomes "Changes". Of these keys only "tenant" has
 * a picker, set in links under AuditHeader.
 */
private fun fieldsOfAuditHeader(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "tstamp" to "When",
    "txn" to "Save",
    "action" to "Action",
    "entity" to "Record",
    "refPid" to "Record ID",
    "actorKind" to "By Whom",
    "actor" to "By",
    "actorPid" to "By ID",
    "via" to "Via",
    "tenant" to "Tenant",
    "auditLines" to "Changes"
)

/**
 * "auhd" is labelled "Change" and is the key that links maps to auditHeaderPicker; "oldValue" and
 * "newValue" read as "From" and "To".
 */
private fun fieldsOfAuditLine(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "field" to "Field",
    "oldValue" to "From",
    "newValue" to "To",
    "auhd" to "Change"
)

private fun fieldsOfCalendarEvent(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "title" to "Title",
    "kind" to "Kind",
    "startsAt" to "Starts",
    "endsAt" to "Ends",
    "location" to "Location",
    "description" to "Description",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "tenant" to "Tenant",
    "calendarEventAttendees" to "Calendar Event Attendees"
)

private fun fieldsOfCalendarEventAttendee(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "name" to "Name",
    "email" to "Email",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "calendarEvent" to "Calendar Event",
    "tenant" to "Tenant"
)

private fun fieldsOfCompanyMessage(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "body" to "Body",
    "postedAt" to "Posted",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "tenant" to "Tenant"
)

private fun fieldsOfContactLocation(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "name" to "Name",
    "email" to "Email",
    "lck" to "Lck",
    "tenant" to "Tenant"
)

private fun fieldsOfFcpAppUserLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "revoked" to "Revoked",
    "usr" to "Usr",
    "fcp" to "Fcp"
)

private fun fieldsOfFcpUserGroupLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "revoked" to "Revoked",
    "fcp" to "Fcp",
    "usrGrp" to "Usr Grp"
)

/**
 * FunctionCheckpoint has no entry in links, so none of these fields gets a picker.
 */
private fun fieldsOfFunctionCheckpoint(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Code",
    "name" to "Name",
    "type" to "Type",
    "lck" to "Lck",
    "fcpAppUserLinks" to "Fcp App User Links",
    "fcpUserGroupLinks" to "Fcp User Group Links",
    "screenUserGroupLinks" to "Screen User Group Links"
)

private fun fieldsOfReport(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Code",
    "label" to "Label",
    "rootEntity" to "Root Entity",
    "overlayRef" to "Overlay Ref",
    "lck" to "Lck",
    "tenant" to "Tenant",
    "reportParams" to "Report Params",
    "reportSections" to "Report Sections"
)

private fun fieldsOfReportColumn(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "seq" to "Seq",
    "name" to "Name",
    "fieldPath" to "Field Path",
    "label" to "Label",
    "width" to "Width",
    "align" to "Align",
    "format" to "Format",
    "aggregate" to "Aggregate",
    "lck" to "Lck",
    "reportSection" to "Report Section"
)

private fun fieldsOfReportParam(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "seq" to "Seq",
    "name" to "Name",
    "label" to "Label",
    "kind" to "Kind",
    "targetEntity" to "Target Entity",
    "boundPath" to "Bound Path",
    "required" to "Required",
    "dflt" to "Dflt",
    "lck" to "Lck",
    "report" to "Report"
)

private fun fieldsOfReportSection(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "seq" to "Seq",
    "label" to "Label",
    "overPath" to "Over Path",
    "groupBy" to "Group By",
    "lck" to "Lck",
    "report" to "Report",
    "reportColumns" to "Report Columns"
)

/**
 * Shares the "fcp" and "usrGrp" keys, and their pickers in links, with FcpUserGroupLink, and adds
 * "level" and "lck".
 */
private fun fieldsOfScreenUserGroupLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "level" to "Level",
    "lck" to "Lck",
    "fcp" to "Fcp",
    "usrGrp" to "Usr Grp"
)

/**
 * "fname", "sname" and "busName" read "First Name", "Surname" and "Trading Name". "contLoc" keeps
 * the split-key label "Cont Loc" and, unlike "tenant", has no picker in links.
 */
private fun fieldsOfSoho(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "fname" to "First Name",
    "sname" to "Surname",
    "busName" to "Trading Name",
    "lck" to "Lck",
    "contLoc" to "Cont Loc",
    "tenant" to "Tenant"
)

/**
 * "code" reads "Tenant Code" and "soho" reads "Business". "parentTenant" is linked to
 * tenantPicker, so a Tenant picks its parent from the same picker used for every other "tenant"
 * field.
 */
private fun fieldsOfTenant(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Tenant Code",
    "status" to "Status",
    "twoFactorRequired" to "Two-Factor Required",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "soho" to "Business",
    "parentTenant" to "Parent Tenant",
    "appusers" to "Appusers",
    "auditHeaders" to "Audit Headers",
    "calendarEvents" to "Calendar Events",
    "calendarEventAttendees" to "Calendar Event Attendees",
    "companyMessages" to "Company Messages",
    "reports" to "Reports",
    "tenants" to "Tenants",
    "userGroups" to "User Groups"
)

/**
 * The key "appusers" is all lower case, so it splits to "Appusers" rather than "App Users" as
 * "appUsers" does under AppUser.
 */
private fun fieldsOfUserGroup(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "code" to "Code",
    "name" to "Name",
    "twoFactorRequired" to "Two-Factor Required",
    "lck" to "Lck",
    "createdBy" to "Created By",
    "tenant" to "Tenant",
    "appusers" to "Appusers",
    "fcpUserGroupLinks" to "Fcp User Group Links",
    "screenUserGroupLinks" to "Screen User Group Links"
)

private fun fieldsOfUserGroupUserLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "usr" to "Usr",
    "usrGrp" to "Usr Grp"
)

/**
 * Uses "user" where UserGroupUserLink and FcpAppUserLink use "usr"; links follows the same key and
 * maps "user" to appUserPicker.
 */
private fun fieldsOfUserTenantLink(): Map<String, String> = mapOf(
    "pid" to "Pid",
    "user" to "User",
    "tenant" to "Tenant"
)
