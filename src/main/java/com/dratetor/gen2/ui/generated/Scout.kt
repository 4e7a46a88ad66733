package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.scout.ScoutColumn
import com.dratetor.gen2.ui.scout.ScoutDocuments
import com.dratetor.gen2.ui.scout.ScoutKind
import com.dratetor.gen2.ui.scout.ScoutLink
import com.dratetor.gen2.ui.scout.ScoutNode
import com.dratetor.gen2.ui.scout.ScoutOption
import com.dratetor.gen2.ui.scout.ScoutSpec
import com.dratetor.gen2.ui.scout.ScoutTable

// Scout metadata: root tables, the further expert-mode start tables, one node per readable entity, and the
// GraphQL documents used to run, load, list, save and delete scouts. This file is just data.
val scoutSpec: ScoutSpec by lazy { ScoutSpec(
  "Scout",
  "Scout",
  tables        = listOf(
      ScoutTable("CalendarEventAttendee", listOf("CalendarEventAttendees")),
      ScoutTable("CalendarEvent", listOf("Schedule")),
      ScoutTable("CompanyMessage", listOf("CompanyChat")),
      ScoutTable("UserGroup", listOf("Groups")),
      ScoutTable("AppUser", listOf("Users")),
      ScoutTable("AuditHeader", emptyList(), "AUDIT_HISTORY"),
      ScoutTable("AuditLine", emptyList(), "AUDIT_HISTORY"),
  ),
  // The readable entities beyond the start tables that expert mode also offers to start from; the
  // link and settings tables (FcpAppUserLink, FcpUserGroupLink, Report*, ScreenUserGroupLink,
  // Tenant, UserGroupUserLink, UserTenantLink) are left out.
  more          = listOf("AppUserConfig", "ContactLocation", "FunctionCheckpoint", "Soho"),
  nodes         = mapOf(
      "AppUser" to scoutAppUser(),
      "AppUserConfig" to scoutAppUserConfig(),
      "AuditHeader" to scoutAuditHeader(),
      "AuditLine" to scoutAuditLine(),
      "CalendarEvent" to scoutCalendarEvent(),
      "CalendarEventAttendee" to scoutCalendarEventAttendee(),
      "CompanyMessage" to scoutCompanyMessage(),
      "ContactLocation" to scoutContactLocation(),
      "FcpAppUserLink" to scoutFcpAppUserLink(),
      "FcpUserGroupLink" to scoutFcpUserGroupLink(),
      "FunctionCheckpoint" to scoutFunctionCheckpoint(),
      "Report" to scoutReport(),
      "ReportColumn" to scoutReportColumn(),
      "ReportParam" to scoutReportParam(),
      "ReportSection" to scoutReportSection(),
      "ScreenUserGroupLink" to scoutScreenUserGroupLink(),
      "Soho" to scoutSoho(),
      "Tenant" to scoutTenant(),
      "UserGroup" to scoutUserGroup(),
      "UserGroupUserLink" to scoutUserGroupUserLink(),
      "UserTenantLink" to scoutUserTenantLink(),
  ),
  // GraphQL documents for running, loading, listing, saving and deleting scouts.
  documents = ScoutDocuments(results = """query ScoutResults(${'$'}query: ScoutQueryInput!, ${'$'}limit: Int!, ${'$'}offset: Int, ${'$'}zone: String) {
  scoutResults(query: ${'$'}query, limit: ${'$'}limit, offset: ${'$'}offset, zone: ${'$'}zone) {
    columns {
      key
      kind
    }
    rows {
      pid
      cells
    }
    totalRows
    offset
    limit
  }
}""", saved = """query SavedScout(${'$'}pid: ID!) {
  savedScout(pid: ${'$'}pid) {
    pid
    name
    definition
    updatedAt
  }
}""", mine = """query MyScouts {
  myScouts {
    pid
    name
  }
}""", save = """mutation SaveScout(${'$'}pid: ID, ${'$'}name: String!, ${'$'}definition: String!) {
  saveScout(pid: ${'$'}pid, name: ${'$'}name, definition: ${'$'}definition) {
    pid
    name
    definition
    updatedAt
  }
}""", delete = """mutation DeleteScout(${'$'}pid: ID!) {
  deleteScout(pid: ${'$'}pid)
}"""),
) }

/**
 * Every link with inverse names the many=false link on the target node that points back here.
 * appUsers reads createdBy on AppUser itself, and fcpAppUserLinks reads usr on FcpAppUserLink.
 * Renaming that target link breaks the pairing. usergroups and tenants carry no inverse. List columns
 * mix column keys with link names such as createdBy and config.
 */
private fun scoutAppUser(): ScoutNode = ScoutNode(
    entity  = "AppUser",
    label   = "User",
    plural  = "Users",
    read = "APP_USER_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("username", "Username", ScoutKind.TEXT),
        ScoutColumn("email", "Email (sign-in)", ScoutKind.TEXT),
        ScoutColumn("status", "Status", ScoutKind.ENUM, listOf(ScoutOption("DRAFT", "DRAFT"), ScoutOption("ACTIVE", "ACTIVE"), ScoutOption("SUSPENDED", "SUSPENDED"), ScoutOption("ARCHIVED", "ARCHIVED"), ScoutOption("DELETED", "DELETED"))),
        ScoutColumn("twoFactorRequired", "Two-Factor Required", ScoutKind.BOOLEAN),
    ),
    listColumns = listOf("username", "email", "status", "twoFactorRequired", "createdBy", "config"),
    links   = listOf(
        ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
        ScoutLink("config", "Config", "AppUserConfig", many = false),
        ScoutLink("soho", "Person", "Soho", many = false),
        ScoutLink("usergroups", "User Groups", "UserGroup", many = true),
        ScoutLink("tenants", "Tenants", "Tenant", many = true),
        ScoutLink("appUsers", "Users", "AppUser", many = true, inverse = "createdBy"),
        ScoutLink("calendarEvents", "Meeting or events", "CalendarEvent", many = true, inverse = "createdBy"),
        ScoutLink("calendarEventAttendees", "Calendar Event Attendees", "CalendarEventAttendee", many = true, inverse = "createdBy"),
        ScoutLink("companyMessages", "Messages", "CompanyMessage", many = true, inverse = "createdBy"),
        ScoutLink("fcpAppUserLinks", "Fcp App User Links", "FcpAppUserLink", many = true, inverse = "usr"),
        ScoutLink("tenantsByCreatedBy", "Tenants By Created By", "Tenant", many = true, inverse = "createdBy"),
        ScoutLink("userGroupsByCreatedBy", "User Groups By Created By", "UserGroup", many = true, inverse = "createdBy"),
    ),
)

/**
 * This node has no links, and it is reached only through AppUser.config, which passes no picker.
 * scoped is false.
 */
private fun scoutAppUserConfig(): ScoutNode = ScoutNode(
    entity  = "AppUserConfig",
    label   = "App User Config",
    plural  = "App User Configs",
    read = "APP_USER_CONFIG_READ",
    scoped = false,
    columns = listOf(
        ScoutColumn("theme", "Theme", ScoutKind.NUMBER),
        ScoutColumn("expertMode", "Expert Mode", ScoutKind.BOOLEAN),
    ),
    listColumns = listOf("theme", "expertMode"),
    links   = emptyList(),
)

/**
 * auditLines is paired with the auhd link on AuditLine. Each action option uses the same string as
 * key and label. This node and AuditLine are the only picker roots with an empty list and the
 * "AUDIT_HISTORY" argument.
 */
private fun scoutAuditHeader(): ScoutNode = ScoutNode(
    entity  = "AuditHeader",
    label   = "Audit Header",
    plural  = "Audit Headers",
    read = "AUDIT_HEADER_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("tstamp", "When", ScoutKind.DATETIME),
        ScoutColumn("txn", "Save", ScoutKind.TEXT),
        ScoutColumn("action", "Action", ScoutKind.ENUM, listOf(ScoutOption("CREATE", "CREATE"), ScoutOption("READ", "READ"), ScoutOption("UPDATE", "UPDATE"), ScoutOption("DELETE", "DELETE"), ScoutOption("POST", "POST"), ScoutOption("DRAFT", "DRAFT"))),
        ScoutColumn("entity", "Record", ScoutKind.TEXT),
        ScoutColumn("refPid", "Record ID", ScoutKind.TEXT),
        ScoutColumn("actorKind", "By Whom", ScoutKind.TEXT),
        ScoutColumn("actor", "By", ScoutKind.TEXT),
        ScoutColumn("actorPid", "By ID", ScoutKind.TEXT),
        ScoutColumn("via", "Via", ScoutKind.TEXT),
    ),
    listColumns = listOf("tstamp", "action", "entity", "refPid", "actor", "actorKind"),
    links   = listOf(
        ScoutLink("auditLines", "Changes", "AuditLine", many = true, inverse = "auhd"),
    ),
)

/**
 * List columns can reach through a many=false link with a dotted path. "auhd.tstamp" reads the tstamp
 * column of the AuditHeader that the auhd link points at. Renaming the auhd link or any of those
 * AuditHeader columns means changing these strings too. Only field, oldValue and newValue are this
 * node's own columns.
 */
private fun scoutAuditLine(): ScoutNode = ScoutNode(
    entity  = "AuditLine",
    label   = "Audit Line",
    plural  = "Audit Lines",
    read = "AUDIT_LINE_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("field", "Field", ScoutKind.TEXT),
        ScoutColumn("oldValue", "From", ScoutKind.TEXT),
        ScoutColumn("newValue", "To", ScoutKind.TEXT),
    ),
    listColumns = listOf("auhd.tstamp", "auhd.entity", "field", "oldValue", "newValue", "auhd.actor"),
    links   = listOf(
        ScoutLink("auhd", "Change", "AuditHeader", many = false, picker = auditHeaderPicker),
    ),
)

/**
 * The list columns list only this node's columns, so the createdBy link is not shown unless added.
 * calendarEventAttendees reads calendarEvent on the attendee.
 */
private fun scoutCalendarEvent(): ScoutNode = ScoutNode(
    entity  = "CalendarEvent",
    label   = "Meeting or event",
    plural  = "Meeting or events",
    read = "CALENDAR_EVENT_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("title", "Title", ScoutKind.TEXT),
        ScoutColumn("kind", "Kind", ScoutKind.TEXT),
        ScoutColumn("startsAt", "Starts", ScoutKind.DATETIME),
        ScoutColumn("endsAt", "Ends", ScoutKind.DATETIME),
        ScoutColumn("location", "Location", ScoutKind.TEXT),
        ScoutColumn("description", "Description", ScoutKind.TEXT),
    ),
    listColumns = listOf("title", "kind", "startsAt", "endsAt", "location", "description"),
    links   = listOf(
        ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
        ScoutLink("calendarEventAttendees", "Calendar Event Attendees", "CalendarEventAttendee", many = true, inverse = "calendarEvent"),
    ),
)

/**
 * calendarEvent is the link CalendarEvent.calendarEventAttendees reads back, and createdBy pairs
 * with AppUser.calendarEventAttendees. Both link names appear in the list columns.
 */
private fun scoutCalendarEventAttendee(): ScoutNode = ScoutNode(
    entity  = "CalendarEventAttendee",
    label   = "Calendar Event Attendee",
    plural  = "Calendar Event Attendees",
    read = "CALENDAR_EVENT_ATTENDEE_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("name", "Name", ScoutKind.TEXT),
        ScoutColumn("email", "Email", ScoutKind.TEXT),
    ),
    listColumns = listOf("name", "email", "createdBy", "calendarEvent"),
    links   = listOf(
        ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
        ScoutLink("calendarEvent", "Meeting or event", "CalendarEvent", many = false, picker = calendarEventPicker),
    ),
)

/**
 * The single createdBy link is what AppUser.companyMessages reads back. It is also in the
 * list columns.
 */
private fun scoutCompanyMessage(): ScoutNode = ScoutNode(
    entity  = "CompanyMessage",
    label   = "Message",
    plural  = "Messages",
    read = "COMPANY_MESSAGE_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("body", "Body", ScoutKind.TEXT),
        ScoutColumn("postedAt", "Posted", ScoutKind.DATETIME),
    ),
    listColumns = listOf("body", "postedAt", "createdBy"),
    links   = listOf(
        ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
    ),
)

/**
 * This node has no links of its own. It is reached only through Soho.contLoc.
 */
private fun scoutContactLocation(): ScoutNode = ScoutNode(
    entity  = "ContactLocation",
    label   = "Contact Location",
    plural  = "Contact Locations",
    read = "CONTACT_LOCATION_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("name", "Name", ScoutKind.TEXT),
        ScoutColumn("email", "Email", ScoutKind.TEXT),
    ),
    listColumns = listOf("name", "email"),
    links   = emptyList(),
)

/**
 * This node is excluded, yet two links reach it: AppUser.fcpAppUserLinks through usr and
 * FunctionCheckpoint.fcpAppUserLinks through fcp. Renaming either link means updating those
 * inverse values.
 */
private fun scoutFcpAppUserLink(): ScoutNode = ScoutNode(
    entity  = "FcpAppUserLink",
    label   = "Fcp App User Link",
    plural  = "Fcp App User Links",
    read = "FCP_APP_USER_LINK_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("revoked", "Revoked", ScoutKind.BOOLEAN),
    ),
    listColumns = listOf("revoked", "usr", "fcp"),
    links   = listOf(
        ScoutLink("usr", "Usr", "AppUser", many = false, picker = appUserPicker),
        ScoutLink("fcp", "Function Checkpoint", "FunctionCheckpoint", many = false, picker = functionCheckpointPicker),
    ),
)

/**
 * This node is excluded but paired by name with FunctionCheckpoint through fcp and with UserGroup
 * through usrGrp. Both link names are fixed by those inverse values.
 */
private fun scoutFcpUserGroupLink(): ScoutNode = ScoutNode(
    entity  = "FcpUserGroupLink",
    label   = "Fcp User Group Link",
    plural  = "Fcp User Group Links",
    read = "FCP_USER_GROUP_LINK_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("revoked", "Revoked", ScoutKind.BOOLEAN),
    ),
    listColumns = listOf("revoked", "fcp", "usrGrp"),
    links   = listOf(
        ScoutLink("fcp", "Function Checkpoint", "FunctionCheckpoint", many = false, picker = functionCheckpointPicker),
        ScoutLink("usrGrp", "User Group", "UserGroup", many = false, picker = userGroupPicker),
    ),
)

/**
 * scoped is false here, as it is only for AppUserConfig otherwise. All three reverse links
 * read a link named fcp on their targets.
 */
private fun scoutFunctionCheckpoint(): ScoutNode = ScoutNode(
    entity  = "FunctionCheckpoint",
    label   = "Function Checkpoint",
    plural  = "Function Checkpoints",
    read = "FUNCTION_CHECKPOINT_READ",
    scoped = false,
    columns = listOf(
        ScoutColumn("code", "Code", ScoutKind.TEXT),
        ScoutColumn("name", "Name", ScoutKind.TEXT),
        ScoutColumn("type", "Type", ScoutKind.NUMBER),
    ),
    listColumns = listOf("code", "name", "type"),
    links   = listOf(
        ScoutLink("fcpAppUserLinks", "Fcp App User Links", "FcpAppUserLink", many = true, inverse = "fcp"),
        ScoutLink("fcpUserGroupLinks", "Fcp User Group Links", "FcpUserGroupLink", many = true, inverse = "fcp"),
        ScoutLink("screenUserGroupLinks", "Screen User Group Links", "ScreenUserGroupLink", many = true, inverse = "fcp"),
    ),
)

/**
 * Report heads a chain: reportSections and reportParams read the report link back, and each
 * section's reportColumns reads reportSection. All four report nodes are in excludedEntities.
 */
private fun scoutReport(): ScoutNode = ScoutNode(
    entity  = "Report",
    label   = "Report",
    plural  = "Reports",
    read = "REPORT_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("code", "Code", ScoutKind.TEXT),
        ScoutColumn("label", "Label", ScoutKind.TEXT),
        ScoutColumn("rootEntity", "Root Entity", ScoutKind.TEXT),
        ScoutColumn("overlayRef", "Overlay Ref", ScoutKind.TEXT),
    ),
    listColumns = listOf("code", "label", "rootEntity", "overlayRef"),
    links   = listOf(
        ScoutLink("reportParams", "Report Params", "ReportParam", many = true, inverse = "report"),
        ScoutLink("reportSections", "Report Sections", "ReportSection", many = true, inverse = "report"),
    ),
)

/**
 * reportSection is the only link here and the one ReportSection.reportColumns reads back. seq and
 * width are the only NUMBER columns.
 */
private fun scoutReportColumn(): ScoutNode = ScoutNode(
    entity  = "ReportColumn",
    label   = "Report Column",
    plural  = "Report Columns",
    read = "REPORT_COLUMN_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("seq", "Seq", ScoutKind.NUMBER),
        ScoutColumn("name", "Name", ScoutKind.TEXT),
        ScoutColumn("fieldPath", "Field Path", ScoutKind.TEXT),
        ScoutColumn("label", "Label", ScoutKind.TEXT),
        ScoutColumn("width", "Width", ScoutKind.NUMBER),
        ScoutColumn("align", "Align", ScoutKind.TEXT),
        ScoutColumn("format", "Format", ScoutKind.TEXT),
        ScoutColumn("aggregate", "Aggregate", ScoutKind.TEXT),
    ),
    listColumns = listOf("seq", "name", "fieldPath", "label", "width", "align"),
    links   = listOf(
        ScoutLink("reportSection", "Report Section", "ReportSection", many = false, picker = reportSectionPicker),
    ),
)

/**
 * report is paired with Report.reportParams. required is the only BOOLEAN column. dflt stays out
 * of the list columns, as do required and the report link.
 */
private fun scoutReportParam(): ScoutNode = ScoutNode(
    entity  = "ReportParam",
    label   = "Report Param",
    plural  = "Report Params",
    read = "REPORT_PARAM_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("seq", "Seq", ScoutKind.NUMBER),
        ScoutColumn("name", "Name", ScoutKind.TEXT),
        ScoutColumn("label", "Label", ScoutKind.TEXT),
        ScoutColumn("kind", "Kind", ScoutKind.TEXT),
        ScoutColumn("targetEntity", "Target Entity", ScoutKind.TEXT),
        ScoutColumn("boundPath", "Bound Path", ScoutKind.TEXT),
        ScoutColumn("required", "Required", ScoutKind.BOOLEAN),
        ScoutColumn("dflt", "Dflt", ScoutKind.TEXT),
    ),
    listColumns = listOf("seq", "name", "label", "kind", "targetEntity", "boundPath"),
    links   = listOf(
        ScoutLink("report", "Report", "Report", many = false, picker = reportPicker),
    ),
)

/**
 * This is the middle of the report chain. report points up to Report, and reportColumns is paired
 * with the reportSection link on ReportColumn.
 */
private fun scoutReportSection(): ScoutNode = ScoutNode(
    entity  = "ReportSection",
    label   = "Report Section",
    plural  = "Report Sections",
    read = "REPORT_SECTION_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("seq", "Seq", ScoutKind.NUMBER),
        ScoutColumn("label", "Label", ScoutKind.TEXT),
        ScoutColumn("overPath", "Over Path", ScoutKind.TEXT),
        ScoutColumn("groupBy", "Group By", ScoutKind.TEXT),
    ),
    listColumns = listOf("seq", "label", "overPath", "groupBy", "report"),
    links   = listOf(
        ScoutLink("report", "Report", "Report", many = false, picker = reportPicker),
        ScoutLink("reportColumns", "Report Columns", "ReportColumn", many = true, inverse = "reportSection"),
    ),
)

/**
 * The fcp and usrGrp link names must match the inverse on FunctionCheckpoint.screenUserGroupLinks
 * and UserGroup.screenUserGroupLinks.
 */
private fun scoutScreenUserGroupLink(): ScoutNode = ScoutNode(
    entity  = "ScreenUserGroupLink",
    label   = "Screen User Group Link",
    plural  = "Screen User Group Links",
    read = "SCREEN_USER_GROUP_LINK_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("level", "Level", ScoutKind.TEXT),
    ),
    listColumns = listOf("level", "fcp", "usrGrp"),
    links   = listOf(
        ScoutLink("fcp", "Function Checkpoint", "FunctionCheckpoint", many = false, picker = functionCheckpointPicker),
        ScoutLink("usrGrp", "User Group", "UserGroup", many = false, picker = userGroupPicker),
    ),
)

/**
 * This node is reached from AppUser.soho, labelled "Person", and Tenant.soho, labelled "Business".
 * Neither passes a picker, and neither does contLoc.
 */
private fun scoutSoho(): ScoutNode = ScoutNode(
    entity  = "Soho",
    label   = "Soho",
    plural  = "Sohos",
    read = "SOHO_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("fname", "First Name", ScoutKind.TEXT),
        ScoutColumn("sname", "Surname", ScoutKind.TEXT),
        ScoutColumn("busName", "Trading Name", ScoutKind.TEXT),
    ),
    listColumns = listOf("fname", "sname", "busName"),
    links   = listOf(
        ScoutLink("contLoc", "Contact Location", "ContactLocation", many = false),
    ),
)

/**
 * Tenant links to itself twice. parentTenant is the single parent, and tenants lists children by
 * reading parentTenant back. The "parentTenant.code" default shows the parent's code through that
 * link. The status options are a separate copy of the AppUser list, so keep the two in step by
 * hand. Tenant sits in excludedEntities but still has a node, and AppUser links target it.
 */
private fun scoutTenant(): ScoutNode = ScoutNode(
    entity  = "Tenant",
    label   = "Tenant",
    plural  = "Tenants",
    read = "TENANT_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("code", "Tenant Code", ScoutKind.TEXT),
        ScoutColumn("status", "Status", ScoutKind.ENUM, listOf(ScoutOption("DRAFT", "DRAFT"), ScoutOption("ACTIVE", "ACTIVE"), ScoutOption("SUSPENDED", "SUSPENDED"), ScoutOption("ARCHIVED", "ARCHIVED"), ScoutOption("DELETED", "DELETED"))),
        ScoutColumn("twoFactorRequired", "Two-Factor Required", ScoutKind.BOOLEAN),
    ),
    listColumns = listOf("code", "status", "soho", "parentTenant.code"),
    links   = listOf(
        ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
        ScoutLink("soho", "Business", "Soho", many = false),
        ScoutLink("parentTenant", "Parent Tenant", "Tenant", many = false, picker = tenantPicker),
        ScoutLink("appusers", "Users", "AppUser", many = true),
        ScoutLink("tenants", "Tenants", "Tenant", many = true, inverse = "parentTenant"),
    ),
)

/**
 * appusers carries no inverse, like AppUser.usergroups, and the two names differ only in the
 * entity named. The two link-entity lists read usrGrp on their targets.
 */
private fun scoutUserGroup(): ScoutNode = ScoutNode(
    entity  = "UserGroup",
    label   = "User Group",
    plural  = "User Groups",
    read = "USER_GROUP_READ",
    scoped = true,
    columns = listOf(
        ScoutColumn("code", "Code", ScoutKind.TEXT),
        ScoutColumn("name", "Name", ScoutKind.TEXT),
        ScoutColumn("twoFactorRequired", "Two-Factor Required", ScoutKind.BOOLEAN),
    ),
    listColumns = listOf("code", "name", "twoFactorRequired", "createdBy"),
    links   = listOf(
        ScoutLink("createdBy", "Created By", "AppUser", many = false, picker = appUserPicker),
        ScoutLink("appusers", "Users", "AppUser", many = true),
        ScoutLink("fcpUserGroupLinks", "Fcp User Group Links", "FcpUserGroupLink", many = true, inverse = "usrGrp"),
        ScoutLink("screenUserGroupLinks", "Screen User Group Links", "ScreenUserGroupLink", many = true, inverse = "usrGrp"),
    ),
)

/**
 * This node has no columns of its own, so its list columns are only link names. It is in
 * excludedEntities, and no other node here links to it.
 */
private fun scoutUserGroupUserLink(): ScoutNode = ScoutNode(
    entity  = "UserGroupUserLink",
    label   = "User Group User Link",
    plural  = "User Group User Links",
    read = "USER_GROUP_USER_LINK_READ",
    scoped = true,
    columns = emptyList(),
    listColumns = listOf("usr", "usrGrp"),
    links   = listOf(
        ScoutLink("usr", "Usr", "AppUser", many = false, picker = appUserPicker),
        ScoutLink("usrGrp", "User Group", "UserGroup", many = false, picker = userGroupPicker),
    ),
)

/**
 * Like UserGroupUserLink, this has no columns and list columns to the link alone. Its link is named
 * user, where the other link entities use usr.
 */
private fun scoutUserTenantLink(): ScoutNode = ScoutNode(
    entity  = "UserTenantLink",
    label   = "User Tenant Link",
    plural  = "User Tenant Links",
    read = "USER_TENANT_LINK_READ",
    scoped = true,
    columns = emptyList(),
    listColumns = listOf("user"),
    links   = listOf(
        ScoutLink("user", "User", "AppUser", many = false, picker = appUserPicker),
    ),
)
