/*
 * Declares, as constant data, a graph of 21 record types for the UI layer. One lazily built
 * SphereSpec holds two lists of SphereTable entries and a map from type name to a SphereNodeType,
 * each made by a private builder below. The builders share no state. Each runs once, when
 * sphereSpec is first read, because Kotlin's lazy runs its block a single time. Node types refer
 * to one another by name through SphereLink targets, so every target string has to be a key of
 * that map. Dotted column paths reach through those links, and each lists the read code of the
 * type it reaches.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.sphere.SphereColumn
import com.dratetor.gen2.ui.sphere.SphereField
import com.dratetor.gen2.ui.sphere.SphereFormat
import com.dratetor.gen2.ui.sphere.SphereLink
import com.dratetor.gen2.ui.sphere.SphereNodeType
import com.dratetor.gen2.ui.sphere.SpherePaged
import com.dratetor.gen2.ui.sphere.SphereSpec
import com.dratetor.gen2.ui.sphere.SphereTable

/** Generated sphere data graph. */
val sphereSpec: SphereSpec by lazy { SphereSpec("Sphere360","360","Tenant","tenantByCode",
 listOf(SphereTable("CalendarEventAttendee",listOf("CalendarEventAttendees")),SphereTable("CalendarEvent",listOf("Schedule")),SphereTable("CompanyMessage",listOf("CompanyChat")),SphereTable("UserGroup",listOf("Groups")),SphereTable("AppUser",listOf("Users"))),
 listOf(SphereTable("AuditHeader",listOf()),SphereTable("Report",listOf())),
 mapOf("AppUser" to sphereAppUser(),
 "AppUserConfig" to sphereAppUserConfig(),
 "AuditHeader" to sphereAuditHeader(),
 "AuditLine" to sphereAuditLine(),
 "CalendarEvent" to sphereCalendarEvent(),
 "CalendarEventAttendee" to sphereCalendarEventAttendee(),
 "CompanyMessage" to sphereCompanyMessage(),
 "ContactLocation" to sphereContactLocation(),
 "FcpAppUserLink" to sphereFcpAppUserLink(),
 "FcpUserGroupLink" to sphereFcpUserGroupLink(),
 "FunctionCheckpoint" to sphereFunctionCheckpoint(),
 "Report" to sphereReport(),
 "ReportColumn" to sphereReportColumn(),
 "ReportParam" to sphereReportParam(),
 "ReportSection" to sphereReportSection(),
 "ScreenUserGroupLink" to sphereScreenUserGroupLink(),
 "Soho" to sphereSoho(),
 "Tenant" to sphereTenant(),
 "UserGroup" to sphereUserGroup(),
 "UserGroupUserLink" to sphereUserGroupUserLink(),
 "UserTenantLink" to sphereUserTenantLink())) }
/**
 * Every builder here uses the same argument order. First come the type name (the same string as
 * its map key), singular and plural labels, and a read code formed as the upper-snake type name
 * plus _READ. Then a hex colour, and a field name that only AppUser and Tenant pass, both as
 * "status", matching their ENUM status column and select field. Next are a one-column list, a
 * further-columns list and a full column list, followed by links, a lower-camel form of the type
 * name, "pid", an optional SpherePaged and a field list.
 */
private fun sphereAppUser(): SphereNodeType = SphereNodeType("AppUser","User","Users","APP_USER_READ","#e63737","status",
 listOf(SphereColumn("username","Username",listOf("username"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("config","Config",listOf("config.pid"),listOf("APP_USER_CONFIG_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("username","Username",listOf("username"),listOf(),SphereFormat.TEXT),SphereColumn("email","Email (sign-in)",listOf("email"),listOf(),SphereFormat.TEXT),SphereColumn("status","Status",listOf("status"),listOf(),SphereFormat.ENUM),SphereColumn("twoFactorRequired","Two-Factor Required",listOf("twoFactorRequired"),listOf(),SphereFormat.BOOLEAN),SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("config","Config",listOf("config.pid"),listOf("APP_USER_CONFIG_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("createdBy","Created By","AppUser",false),SphereLink("usergroups","User Groups","UserGroup",true,null,"APPUSERS"),SphereLink("tenants","Tenants","Tenant",true,null,"APPUSERS"),SphereLink("appUsers","Users","AppUser",true,"createdBy","CREATED_BY"),SphereLink("calendarEvents","Meeting or events","CalendarEvent",true,"createdBy","CREATED_BY"),SphereLink("calendarEventAttendees","Calendar Event Attendees","CalendarEventAttendee",true,"createdBy","CREATED_BY"),SphereLink("companyMessages","Messages","CompanyMessage",true,"createdBy","CREATED_BY"),SphereLink("fcpAppUserLinks","Fcp App User Links","FcpAppUserLink",true,"usr","USR"),SphereLink("tenantsByCreatedBy","Tenants By Created By","Tenant",true,"createdBy","CREATED_BY"),SphereLink("userGroupsByCreatedBy","User Groups By Created By","UserGroup",true,"createdBy","CREATED_BY")),
 "appUser","pid",SpherePaged("searchAppUsers","request","AppUserSearchRequestInput!",false,mapOf("username" to "USERNAME","email" to "EMAIL","status" to "STATUS","twoFactorRequired" to "TWO_FACTOR_REQUIRED","lck" to "LCK"),mapOf("username" to "USERNAME","email" to "EMAIL","status" to "STATUS","twoFactorRequired" to "TWO_FACTOR_REQUIRED","lck" to "LCK")),
 listOf(SphereField("username","Username","text"),SphereField("email","Email (sign-in)","text"),SphereField("status","Status","select",listOf("DRAFT","ACTIVE","SUSPENDED","ARCHIVED","DELETED")),SphereField("twoFactorRequired","Two-Factor Required","checkbox"),SphereField("lck","Lck","number")))
/**
 * Passes null for SpherePaged and empty link and field lists, as do only ContactLocation and Soho.
 * AppUser's config column reaches this type through the path config.pid and lists
 * APP_USER_CONFIG_READ, the read code declared here. The second and full column lists are equal,
 * so theme (NUMBER) and expertMode (BOOLEAN) appear in both.
 */
private fun sphereAppUserConfig(): SphereNodeType = SphereNodeType("AppUserConfig","App User Config","App User Configs","APP_USER_CONFIG_READ","#37e66a",null,
 listOf(SphereColumn("pid","Pid",listOf("pid"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("theme","Theme",listOf("theme"),listOf(),SphereFormat.NUMBER),SphereColumn("expertMode","Expert Mode",listOf("expertMode"),listOf(),SphereFormat.BOOLEAN)),
 listOf(SphereColumn("theme","Theme",listOf("theme"),listOf(),SphereFormat.NUMBER),SphereColumn("expertMode","Expert Mode",listOf("expertMode"),listOf(),SphereFormat.BOOLEAN)),
 listOf(),
 "appUserConfig","pid",null,listOf())
/**
 * Each SphereColumn passes a key, a label, a list of value paths, a list of read codes and a
 * format. The first column here joins two paths, so its key "tstamp.entity" is those paths joined
 * by dots. Soho's first column follows the same rule with three paths. The search maps send each
 * field key to its upper-snake form, for example refPid to REF_PID and actorPid to ACTOR_PID. The
 * two maps given to SpherePaged are equal here, as in every node in this file.
 */
private fun sphereAuditHeader(): SphereNodeType = SphereNodeType("AuditHeader","Audit Header","Audit Headers","AUDIT_HEADER_READ","#9d37e6",null,
 listOf(SphereColumn("tstamp.entity","When",listOf("tstamp","entity"),listOf(),SphereFormat.DATETIME)),
 listOf(SphereColumn("action","Action",listOf("action"),listOf(),SphereFormat.ENUM),SphereColumn("refPid","Record ID",listOf("refPid"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("tstamp","When",listOf("tstamp"),listOf(),SphereFormat.DATETIME),SphereColumn("action","Action",listOf("action"),listOf(),SphereFormat.ENUM),SphereColumn("entity","Record",listOf("entity"),listOf(),SphereFormat.TEXT),SphereColumn("refPid","Record ID",listOf("refPid"),listOf(),SphereFormat.TEXT),SphereColumn("actor","By",listOf("actor"),listOf(),SphereFormat.TEXT),SphereColumn("actorKind","By Whom",listOf("actorKind"),listOf(),SphereFormat.TEXT)),
 listOf(SphereLink("auditLines","Changes","AuditLine",true,"auhd","AUHD")),
 "auditHeader","pid",SpherePaged("searchAuditHeaders","request","AuditHeaderSearchRequestInput!",false,mapOf("tstamp" to "TSTAMP","txn" to "TXN","action" to "ACTION","entity" to "ENTITY","refPid" to "REF_PID","actorKind" to "ACTOR_KIND","actor" to "ACTOR","actorPid" to "ACTOR_PID","via" to "VIA"),mapOf("tstamp" to "TSTAMP","txn" to "TXN","action" to "ACTION","entity" to "ENTITY","refPid" to "REF_PID","actorKind" to "ACTOR_KIND","actor" to "ACTOR","actorPid" to "ACTOR_PID","via" to "VIA")),
 listOf(SphereField("tstamp","When","datetime"),SphereField("txn","Save","text"),SphereField("action","Action","select",listOf("CREATE","READ","UPDATE","DELETE","POST","DRAFT")),SphereField("entity","Record","text"),SphereField("refPid","Record ID","text"),SphereField("actorKind","By Whom","text"),SphereField("actor","By","text"),SphereField("actorPid","By ID","text"),SphereField("via","Via","text")))
/**
 * Columns that reach through the auhd link use dotted paths and list AUDIT_HEADER_READ, the read
 * code AuditHeader declares. In the search maps a dot becomes a double underscore, so auhd.tstamp
 * maps to AUHD__TSTAMP; Tenant's parentTenant.code maps to PARENT_TENANT__CODE the same way. The
 * field list keeps only the plain keys field, oldValue and newValue, leaving out the auhd keys the
 * maps also hold. The single auhd link is the field that AuditHeader's auditLines link names as
 * its fifth argument.
 */
private fun sphereAuditLine(): SphereNodeType = SphereNodeType("AuditLine","Audit Line","Audit Lines","AUDIT_LINE_READ","#e6d137",null,
 listOf(SphereColumn("field","Field",listOf("field"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("auhd.tstamp","When",listOf("auhd.tstamp"),listOf("AUDIT_HEADER_READ"),SphereFormat.DATETIME),SphereColumn("auhd.entity","Record",listOf("auhd.entity"),listOf("AUDIT_HEADER_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("auhd.tstamp","When",listOf("auhd.tstamp"),listOf("AUDIT_HEADER_READ"),SphereFormat.DATETIME),SphereColumn("auhd.entity","Record",listOf("auhd.entity"),listOf("AUDIT_HEADER_READ"),SphereFormat.TEXT),SphereColumn("field","Field",listOf("field"),listOf(),SphereFormat.TEXT),SphereColumn("oldValue","From",listOf("oldValue"),listOf(),SphereFormat.TEXT),SphereColumn("newValue","To",listOf("newValue"),listOf(),SphereFormat.TEXT),SphereColumn("auhd.actor","By",listOf("auhd.actor"),listOf("AUDIT_HEADER_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("auhd","Change","AuditHeader",false)),
 "auditLine","pid",SpherePaged("searchAuditLines","request","AuditLineSearchRequestInput!",false,mapOf("field" to "FIELD","oldValue" to "OLD_VALUE","newValue" to "NEW_VALUE","auhd.tstamp" to "AUHD__TSTAMP","auhd.entity" to "AUHD__ENTITY","auhd.actor" to "AUHD__ACTOR"),mapOf("field" to "FIELD","oldValue" to "OLD_VALUE","newValue" to "NEW_VALUE","auhd.tstamp" to "AUHD__TSTAMP","auhd.entity" to "AUHD__ENTITY","auhd.actor" to "AUHD__ACTOR")),
 listOf(SphereField("field","Field","text"),SphereField("oldValue","From","text"),SphereField("newValue","To","text")))
/**
 * SphereLink takes a name, a label, a target type name and a flag. Links passing false give only
 * those four values, while links passing true add a field name and its upper-snake code. Here
 * calendarEventAttendees passes calendarEvent and CALENDAR_EVENT, and CalendarEventAttendee has a
 * false link named calendarEvent back to this type. Each non-null fifth argument in this file
 * names such a false link on its target. This createdBy link is in turn named by AppUser's
 * calendarEvents link.
 */
private fun sphereCalendarEvent(): SphereNodeType = SphereNodeType("CalendarEvent","Meeting or event","Meeting or events","CALENDAR_EVENT_READ","#37c9e6",null,
 listOf(SphereColumn("title","Title",listOf("title"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("kind","Kind",listOf("kind"),listOf(),SphereFormat.TEXT),SphereColumn("location","Location",listOf("location"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("title","Title",listOf("title"),listOf(),SphereFormat.TEXT),SphereColumn("kind","Kind",listOf("kind"),listOf(),SphereFormat.TEXT),SphereColumn("startsAt","Starts",listOf("startsAt"),listOf(),SphereFormat.DATETIME),SphereColumn("endsAt","Ends",listOf("endsAt"),listOf(),SphereFormat.DATETIME),SphereColumn("location","Location",listOf("location"),listOf(),SphereFormat.TEXT),SphereColumn("description","Description",listOf("description"),listOf(),SphereFormat.TEXT)),
 listOf(SphereLink("createdBy","Created By","AppUser",false),SphereLink("calendarEventAttendees","Calendar Event Attendees","CalendarEventAttendee",true,"calendarEvent","CALENDAR_EVENT")),
 "calendarEvent","pid",SpherePaged("searchCalendarEvents","request","CalendarEventSearchRequestInput!",false,mapOf("title" to "TITLE","kind" to "KIND","startsAt" to "STARTS_AT","endsAt" to "ENDS_AT","location" to "LOCATION","description" to "DESCRIPTION","lck" to "LCK"),mapOf("title" to "TITLE","kind" to "KIND","startsAt" to "STARTS_AT","endsAt" to "ENDS_AT","location" to "LOCATION","description" to "DESCRIPTION","lck" to "LCK")),
 listOf(SphereField("title","Title","text"),SphereField("kind","Kind","text"),SphereField("startsAt","Starts","datetime"),SphereField("endsAt","Ends","datetime"),SphereField("location","Location","text"),SphereField("description","Description","textarea"),SphereField("lck","Lck","number")))
/**
 * Both dotted columns list the read code of the type they reach: createdBy.username needs
 * APP_USER_READ and calendarEvent.title needs CALENDAR_EVENT_READ. The same createdBy column, with
 * key, path and code unchanged, recurs in AppUser, CompanyMessage and UserGroup, so a change to
 * how a creator is shown has to be repeated in each builder. The search maps and fields cover only
 * name, email and lck. lck is a number field found in most field lists here but in no column list.
 */
private fun sphereCalendarEventAttendee(): SphereNodeType = SphereNodeType("CalendarEventAttendee","Calendar Event Attendee","Calendar Event Attendees","CALENDAR_EVENT_ATTENDEE_READ","#e63796",null,
 listOf(SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("calendarEvent","Calendar Event",listOf("calendarEvent.title"),listOf("CALENDAR_EVENT_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT),SphereColumn("email","Email",listOf("email"),listOf(),SphereFormat.TEXT),SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("calendarEvent","Calendar Event",listOf("calendarEvent.title"),listOf("CALENDAR_EVENT_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("createdBy","Created By","AppUser",false),SphereLink("calendarEvent","Meeting or event","CalendarEvent",false)),
 "calendarEventAttendee","pid",SpherePaged("searchCalendarEventAttendees","request","CalendarEventAttendeeSearchRequestInput!",false,mapOf("name" to "NAME","email" to "EMAIL","lck" to "LCK"),mapOf("name" to "NAME","email" to "EMAIL","lck" to "LCK")),
 listOf(SphereField("name","Name","text"),SphereField("email","Email","text"),SphereField("lck","Lck","number")))
/**
 * body is a TEXT column but a textarea field, so a column's format and a field's input kind are
 * given separately; CalendarEvent's description splits the same way. postedAt pairs a DATETIME
 * column with a datetime field. The only link, createdBy, is the field AppUser's companyMessages
 * link names, so renaming it needs the matching change there.
 */
private fun sphereCompanyMessage(): SphereNodeType = SphereNodeType("CompanyMessage","Message","Messages","COMPANY_MESSAGE_READ","#63e637",null,
 listOf(SphereColumn("body","Body",listOf("body"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("postedAt","Posted",listOf("postedAt"),listOf(),SphereFormat.DATETIME)),
 listOf(SphereColumn("body","Body",listOf("body"),listOf(),SphereFormat.TEXT),SphereColumn("postedAt","Posted",listOf("postedAt"),listOf(),SphereFormat.DATETIME),SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("createdBy","Created By","AppUser",false)),
 "companyMessage","pid",SpherePaged("searchCompanyMessages","request","CompanyMessageSearchRequestInput!",false,mapOf("body" to "BODY","postedAt" to "POSTED_AT","lck" to "LCK"),mapOf("body" to "BODY","postedAt" to "POSTED_AT","lck" to "LCK")),
 listOf(SphereField("body","Body","textarea"),SphereField("postedAt","Posted","datetime"),SphereField("lck","Lck","number")))
/**
 * Like AppUserConfig and Soho, passes null for SpherePaged and empty link and field lists. No link
 * in this map targets ContactLocation and no column path reads into it, so it is reached only by
 * its map key.
 */
private fun sphereContactLocation(): SphereNodeType = SphereNodeType("ContactLocation","Contact Location","Contact Locations","CONTACT_LOCATION_READ","#3f37e6",null,
 listOf(SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("email","Email",listOf("email"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT),SphereColumn("email","Email",listOf("email"),listOf(),SphereFormat.TEXT)),
 listOf(),
 "contactLocation","pid",null,listOf())
/**
 * The first column reads usr.username and so lists APP_USER_READ, while the fcp column shows
 * fcp.code under FUNCTION_CHECKPOINT_READ. The usr and fcp links are the fields named by the
 * fcpAppUserLinks links on AppUser and FunctionCheckpoint. The search maps and field list hold
 * only revoked, a BOOLEAN column shown as a checkbox field.
 */
private fun sphereFcpAppUserLink(): SphereNodeType = SphereNodeType("FcpAppUserLink","Fcp App User Link","Fcp App User Links","FCP_APP_USER_LINK_READ","#e67237",null,
 listOf(SphereColumn("usr.username","Usr Username",listOf("usr.username"),listOf("APP_USER_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("fcp","Fcp",listOf("fcp.code"),listOf("FUNCTION_CHECKPOINT_READ"),SphereFormat.TEXT),SphereColumn("revoked","Revoked",listOf("revoked"),listOf(),SphereFormat.BOOLEAN)),
 listOf(SphereColumn("revoked","Revoked",listOf("revoked"),listOf(),SphereFormat.BOOLEAN),SphereColumn("usr","Usr",listOf("usr.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("fcp","Fcp",listOf("fcp.code"),listOf("FUNCTION_CHECKPOINT_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("usr","Usr","AppUser",false),SphereLink("fcp","Function Checkpoint","FunctionCheckpoint",false)),
 "fcpAppUserLink","pid",SpherePaged("searchFcpAppUserLinks","request","FcpAppUserLinkSearchRequestInput!",false,mapOf("revoked" to "REVOKED"),mapOf("revoked" to "REVOKED")),
 listOf(SphereField("revoked","Revoked","checkbox")))
/**
 * Mirrors FcpAppUserLink, with usrGrp in place of usr, shown by usrGrp.code under USER_GROUP_READ.
 * UserGroup's fcpUserGroupLinks passes usrGrp and USR_GRP, and FunctionCheckpoint's
 * fcpUserGroupLinks passes fcp and FCP, so both links declared here are named from the other side.
 * Only revoked is searchable or editable.
 */
private fun sphereFcpUserGroupLink(): SphereNodeType = SphereNodeType("FcpUserGroupLink","Fcp User Group Link","Fcp User Group Links","FCP_USER_GROUP_LINK_READ","#37e6a5",null,
 listOf(SphereColumn("fcp.code","Fcp Code",listOf("fcp.code"),listOf("FUNCTION_CHECKPOINT_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("usrGrp","Usr Grp",listOf("usrGrp.code"),listOf("USER_GROUP_READ"),SphereFormat.TEXT),SphereColumn("revoked","Revoked",listOf("revoked"),listOf(),SphereFormat.BOOLEAN)),
 listOf(SphereColumn("revoked","Revoked",listOf("revoked"),listOf(),SphereFormat.BOOLEAN),SphereColumn("fcp","Fcp",listOf("fcp.code"),listOf("FUNCTION_CHECKPOINT_READ"),SphereFormat.TEXT),SphereColumn("usrGrp","Usr Grp",listOf("usrGrp.code"),listOf("USER_GROUP_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("fcp","Function Checkpoint","FunctionCheckpoint",false),SphereLink("usrGrp","User Group","UserGroup",false)),
 "fcpUserGroupLink","pid",SpherePaged("searchFcpUserGroupLinks","request","FcpUserGroupLinkSearchRequestInput!",false,mapOf("revoked" to "REVOKED"),mapOf("revoked" to "REVOKED")),
 listOf(SphereField("revoked","Revoked","checkbox")))
/**
 * Declares three true links, each passing fcp and FCP, because FcpAppUserLink, FcpUserGroupLink
 * and ScreenUserGroupLink each have a false fcp link back to this type. Those three types also
 * display fcp.code, so the code column here is the value other nodes show for a checkpoint. type
 * is a NUMBER column with a number field.
 */
private fun sphereFunctionCheckpoint(): SphereNodeType = SphereNodeType("FunctionCheckpoint","Function Checkpoint","Function Checkpoints","FUNCTION_CHECKPOINT_READ","#d837e6",null,
 listOf(SphereColumn("code","Code",listOf("code"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("code","Code",listOf("code"),listOf(),SphereFormat.TEXT),SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT),SphereColumn("type","Type",listOf("type"),listOf(),SphereFormat.NUMBER)),
 listOf(SphereLink("fcpAppUserLinks","Fcp App User Links","FcpAppUserLink",true,"fcp","FCP"),SphereLink("fcpUserGroupLinks","Fcp User Group Links","FcpUserGroupLink",true,"fcp","FCP"),SphereLink("screenUserGroupLinks","Screen User Group Links","ScreenUserGroupLink",true,"fcp","FCP")),
 "functionCheckpoint","pid",SpherePaged("searchFunctionCheckpoints","request","FunctionCheckpointSearchRequestInput!",false,mapOf("code" to "CODE","name" to "NAME","type" to "TYPE","lck" to "LCK"),mapOf("code" to "CODE","name" to "NAME","type" to "TYPE","lck" to "LCK")),
 listOf(SphereField("code","Code","text"),SphereField("name","Name","text"),SphereField("type","Type","number"),SphereField("lck","Lck","number")))
/**
 * Appears in the spec's second SphereTable list with an empty string list, beside AuditHeader,
 * while each of the five entries in the first list carries one string. The reportParams and
 * reportSections links pass report and REPORT, matching the false report links on ReportParam and
 * ReportSection. rootEntity and overlayRef are plain TEXT columns with text fields.
 */
private fun sphereReport(): SphereNodeType = SphereNodeType("Report","Report","Reports","REPORT_READ","#c2e637",null,
 listOf(SphereColumn("code","Code",listOf("code"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT),SphereColumn("rootEntity","Root Entity",listOf("rootEntity"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("code","Code",listOf("code"),listOf(),SphereFormat.TEXT),SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT),SphereColumn("rootEntity","Root Entity",listOf("rootEntity"),listOf(),SphereFormat.TEXT),SphereColumn("overlayRef","Overlay Ref",listOf("overlayRef"),listOf(),SphereFormat.TEXT)),
 listOf(SphereLink("reportParams","Report Params","ReportParam",true,"report","REPORT"),SphereLink("reportSections","Report Sections","ReportSection",true,"report","REPORT")),
 "report","pid",SpherePaged("searchReports","request","ReportSearchRequestInput!",false,mapOf("code" to "CODE","label" to "LABEL","rootEntity" to "ROOT_ENTITY","overlayRef" to "OVERLAY_REF","lck" to "LCK"),mapOf("code" to "CODE","label" to "LABEL","rootEntity" to "ROOT_ENTITY","overlayRef" to "OVERLAY_REF","lck" to "LCK")),
 listOf(SphereField("code","Code","text"),SphereField("label","Label","text"),SphereField("rootEntity","Root Entity","text"),SphereField("overlayRef","Overlay Ref","text"),SphereField("lck","Lck","number")))
/**
 * The reportSection link is the field named by ReportSection's reportColumns link, which passes
 * reportSection and REPORT_SECTION. The search maps and field list include format and aggregate,
 * which have no column, so those values can be searched and edited but appear in none of the three
 * column lists. seq and width are NUMBER columns with number fields, and fieldPath shows the
 * camel-to-snake rule as FIELD_PATH.
 */
private fun sphereReportColumn(): SphereNodeType = SphereNodeType("ReportColumn","Report Column","Report Columns","REPORT_COLUMN_READ","#378fe6",null,
 listOf(SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("fieldPath","Field Path",listOf("fieldPath"),listOf(),SphereFormat.TEXT),SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("seq","Seq",listOf("seq"),listOf(),SphereFormat.NUMBER),SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT),SphereColumn("fieldPath","Field Path",listOf("fieldPath"),listOf(),SphereFormat.TEXT),SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT),SphereColumn("width","Width",listOf("width"),listOf(),SphereFormat.NUMBER),SphereColumn("align","Align",listOf("align"),listOf(),SphereFormat.TEXT)),
 listOf(SphereLink("reportSection","Report Section","ReportSection",false)),
 "reportColumn","pid",SpherePaged("searchReportColumns","request","ReportColumnSearchRequestInput!",false,mapOf("seq" to "SEQ","name" to "NAME","fieldPath" to "FIELD_PATH","label" to "LABEL","width" to "WIDTH","align" to "ALIGN","format" to "FORMAT","aggregate" to "AGGREGATE","lck" to "LCK"),mapOf("seq" to "SEQ","name" to "NAME","fieldPath" to "FIELD_PATH","label" to "LABEL","width" to "WIDTH","align" to "ALIGN","format" to "FORMAT","aggregate" to "AGGREGATE","lck" to "LCK")),
 listOf(SphereField("seq","Seq","number"),SphereField("name","Name","text"),SphereField("fieldPath","Field Path","text"),SphereField("label","Label","text"),SphereField("width","Width","number"),SphereField("align","Align","text"),SphereField("format","Format","text"),SphereField("aggregate","Aggregate","text"),SphereField("lck","Lck","number")))
/**
 * Same shape as ReportColumn: required and dflt appear only in the maps and fields, not the
 * columns, and required is a checkbox field. The report link is the field named by Report's
 * reportParams link. Unlike ReportSection, no column here reads through report, so REPORT_READ is
 * listed in no column.
 */
private fun sphereReportParam(): SphereNodeType = SphereNodeType("ReportParam","Report Param","Report Params","REPORT_PARAM_READ","#e6375b",null,
 listOf(SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT),SphereColumn("kind","Kind",listOf("kind"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("seq","Seq",listOf("seq"),listOf(),SphereFormat.NUMBER),SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT),SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT),SphereColumn("kind","Kind",listOf("kind"),listOf(),SphereFormat.TEXT),SphereColumn("targetEntity","Target Entity",listOf("targetEntity"),listOf(),SphereFormat.TEXT),SphereColumn("boundPath","Bound Path",listOf("boundPath"),listOf(),SphereFormat.TEXT)),
 listOf(SphereLink("report","Report","Report",false)),
 "reportParam","pid",SpherePaged("searchReportParams","request","ReportParamSearchRequestInput!",false,mapOf("seq" to "SEQ","name" to "NAME","label" to "LABEL","kind" to "KIND","targetEntity" to "TARGET_ENTITY","boundPath" to "BOUND_PATH","required" to "REQUIRED","dflt" to "DFLT","lck" to "LCK"),mapOf("seq" to "SEQ","name" to "NAME","label" to "LABEL","kind" to "KIND","targetEntity" to "TARGET_ENTITY","boundPath" to "BOUND_PATH","required" to "REQUIRED","dflt" to "DFLT","lck" to "LCK")),
 listOf(SphereField("seq","Seq","number"),SphereField("name","Name","text"),SphereField("label","Label","text"),SphereField("kind","Kind","text"),SphereField("targetEntity","Target Entity","text"),SphereField("boundPath","Bound Path","text"),SphereField("required","Required","checkbox"),SphereField("dflt","Dflt","text"),SphereField("lck","Lck","number")))
/**
 * Sits between Report and ReportColumn. Its false report link is the field named by Report's
 * reportSections, and its reportColumns link passes reportSection, the false link on ReportColumn.
 * The report column shows report.code and lists REPORT_READ. Both search maps send groupBy to
 * GROUP_BY and overPath to OVER_PATH.
 */
private fun sphereReportSection(): SphereNodeType = SphereNodeType("ReportSection","Report Section","Report Sections","REPORT_SECTION_READ","#37e646",null,
 listOf(SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("report","Report",listOf("report.code"),listOf("REPORT_READ"),SphereFormat.TEXT),SphereColumn("overPath","Over Path",listOf("overPath"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("seq","Seq",listOf("seq"),listOf(),SphereFormat.NUMBER),SphereColumn("label","Label",listOf("label"),listOf(),SphereFormat.TEXT),SphereColumn("overPath","Over Path",listOf("overPath"),listOf(),SphereFormat.TEXT),SphereColumn("groupBy","Group By",listOf("groupBy"),listOf(),SphereFormat.TEXT),SphereColumn("report","Report",listOf("report.code"),listOf("REPORT_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("report","Report","Report",false),SphereLink("reportColumns","Report Columns","ReportColumn",true,"reportSection","REPORT_SECTION")),
 "reportSection","pid",SpherePaged("searchReportSections","request","ReportSectionSearchRequestInput!",false,mapOf("seq" to "SEQ","label" to "LABEL","overPath" to "OVER_PATH","groupBy" to "GROUP_BY","lck" to "LCK"),mapOf("seq" to "SEQ","label" to "LABEL","overPath" to "OVER_PATH","groupBy" to "GROUP_BY","lck" to "LCK")),
 listOf(SphereField("seq","Seq","number"),SphereField("label","Label","text"),SphereField("overPath","Over Path","text"),SphereField("groupBy","Group By","text"),SphereField("lck","Lck","number")))
/**
 * level is a TEXT column and text field, and forms the one-column first list. fcp and usrGrp are
 * read through fcp.code and usrGrp.code under their types' read codes. Both links are the fields
 * named by the screenUserGroupLinks links on FunctionCheckpoint and UserGroup. Search and edit
 * cover level and lck only.
 */
private fun sphereScreenUserGroupLink(): SphereNodeType = SphereNodeType("ScreenUserGroupLink","Screen User Group Link","Screen User Group Links","SCREEN_USER_GROUP_LINK_READ","#7937e6",null,
 listOf(SphereColumn("level","Level",listOf("level"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("fcp","Fcp",listOf("fcp.code"),listOf("FUNCTION_CHECKPOINT_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("level","Level",listOf("level"),listOf(),SphereFormat.TEXT),SphereColumn("fcp","Fcp",listOf("fcp.code"),listOf("FUNCTION_CHECKPOINT_READ"),SphereFormat.TEXT),SphereColumn("usrGrp","Usr Grp",listOf("usrGrp.code"),listOf("USER_GROUP_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("fcp","Function Checkpoint","FunctionCheckpoint",false),SphereLink("usrGrp","User Group","UserGroup",false)),
 "screenUserGroupLink","pid",SpherePaged("searchScreenUserGroupLinks","request","ScreenUserGroupLinkSearchRequestInput!",false,mapOf("level" to "LEVEL","lck" to "LCK"),mapOf("level" to "LEVEL","lck" to "LCK")),
 listOf(SphereField("level","Level","text"),SphereField("lck","Lck","number")))
/**
 * The first column joins fname, sname and busName into the key fname.sname.busName, and the second
 * column list is empty. Tenant reaches this type through its soho column, which lists soho.fname,
 * soho.sname and soho.busName under SOHO_READ, so renaming a field here means changing those paths
 * as well. Passes null for SpherePaged, with empty links and fields.
 */
private fun sphereSoho(): SphereNodeType = SphereNodeType("Soho","Soho","Sohos","SOHO_READ","#e6ac37",null,
 listOf(SphereColumn("fname.sname.busName","First Name",listOf("fname","sname","busName"),listOf(),SphereFormat.TEXT)),
 listOf(),
 listOf(SphereColumn("fname","First Name",listOf("fname"),listOf(),SphereFormat.TEXT),SphereColumn("sname","Surname",listOf("sname"),listOf(),SphereFormat.TEXT),SphereColumn("busName","Trading Name",listOf("busName"),listOf(),SphereFormat.TEXT)),
 listOf(),
 "soho","pid",null,listOf())
/**
 * One of two nodes passing status as the sixth argument. Its status select offers the same five
 * values as AppUser's. parentTenant and tenants both target Tenant, so the graph loops on this
 * type, with tenants passing parentTenant and PARENT_TENANT. appusers passes null with TENANTS,
 * the upper-cased name of AppUser's tenants link, which in turn passes null with APPUSERS.
 * twoFactorRequired is searchable and editable here without a matching column. The spec itself
 * names "Tenant" and "tenantByCode" among its first four arguments.
 */
private fun sphereTenant(): SphereNodeType = SphereNodeType("Tenant","Tenant","Tenants","TENANT_READ","#37e6df","status",
 listOf(SphereColumn("code","Tenant Code",listOf("code"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("soho","Business",listOf("soho.fname","soho.sname","soho.busName"),listOf("SOHO_READ"),SphereFormat.TEXT),SphereColumn("parentTenant.code","Parent Tenant Tenant Code",listOf("parentTenant.code"),listOf("TENANT_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("code","Tenant Code",listOf("code"),listOf(),SphereFormat.TEXT),SphereColumn("status","Status",listOf("status"),listOf(),SphereFormat.ENUM),SphereColumn("soho","Business",listOf("soho.fname","soho.sname","soho.busName"),listOf("SOHO_READ"),SphereFormat.TEXT),SphereColumn("parentTenant.code","Parent Tenant Tenant Code",listOf("parentTenant.code"),listOf("TENANT_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("createdBy","Created By","AppUser",false),SphereLink("parentTenant","Parent Tenant","Tenant",false),SphereLink("appusers","Users","AppUser",true,null,"TENANTS"),SphereLink("tenants","Tenants","Tenant",true,"parentTenant","PARENT_TENANT")),
 "tenant","pid",SpherePaged("searchTenants","request","TenantSearchRequestInput!",false,mapOf("code" to "CODE","status" to "STATUS","twoFactorRequired" to "TWO_FACTOR_REQUIRED","lck" to "LCK","parentTenant.code" to "PARENT_TENANT__CODE"),mapOf("code" to "CODE","status" to "STATUS","twoFactorRequired" to "TWO_FACTOR_REQUIRED","lck" to "LCK","parentTenant.code" to "PARENT_TENANT__CODE")),
 listOf(SphereField("code","Tenant Code","text"),SphereField("status","Status","select",listOf("DRAFT","ACTIVE","SUSPENDED","ARCHIVED","DELETED")),SphereField("twoFactorRequired","Two-Factor Required","checkbox"),SphereField("lck","Lck","number")))
/**
 * appusers passes null and USERGROUPS, the upper-cased name of AppUser's usergroups link, whose
 * own code APPUSERS names this link back. Wherever the fifth argument is null, the sixth is the
 * other side's link name in capitals, as with the Tenant and AppUser pair. fcpUserGroupLinks and
 * screenUserGroupLinks pass usrGrp and USR_GRP. The code column is what FcpUserGroupLink,
 * ScreenUserGroupLink and UserGroupUserLink display for a group.
 */
private fun sphereUserGroup(): SphereNodeType = SphereNodeType("UserGroup","User Group","User Groups","USER_GROUP_READ","#e637ba",null,
 listOf(SphereColumn("code","Code",listOf("code"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT)),
 listOf(SphereColumn("code","Code",listOf("code"),listOf(),SphereFormat.TEXT),SphereColumn("name","Name",listOf("name"),listOf(),SphereFormat.TEXT),SphereColumn("twoFactorRequired","Two-Factor Required",listOf("twoFactorRequired"),listOf(),SphereFormat.BOOLEAN),SphereColumn("createdBy","Created By",listOf("createdBy.username"),listOf("APP_USER_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("createdBy","Created By","AppUser",false),SphereLink("appusers","Users","AppUser",true,null,"USERGROUPS"),SphereLink("fcpUserGroupLinks","Fcp User Group Links","FcpUserGroupLink",true,"usrGrp","USR_GRP"),SphereLink("screenUserGroupLinks","Screen User Group Links","ScreenUserGroupLink",true,"usrGrp","USR_GRP")),
 "userGroup","pid",SpherePaged("searchUserGroups","request","UserGroupSearchRequestInput!",false,mapOf("code" to "CODE","name" to "NAME","twoFactorRequired" to "TWO_FACTOR_REQUIRED","lck" to "LCK"),mapOf("code" to "CODE","name" to "NAME","twoFactorRequired" to "TWO_FACTOR_REQUIRED","lck" to "LCK")),
 listOf(SphereField("code","Code","text"),SphereField("name","Name","text"),SphereField("twoFactorRequired","Two-Factor Required","checkbox"),SphereField("lck","Lck","number")))
/**
 * Has a SpherePaged with empty search maps and an empty field list, so unlike the three nodes
 * passing null it has a query name but no searchable or editable field. No link on any node
 * targets this type. AppUser and UserGroup instead link to each other directly through their
 * usergroups and appusers links.
 */
private fun sphereUserGroupUserLink(): SphereNodeType = SphereNodeType("UserGroupUserLink","User Group User Link","User Group User Links","USER_GROUP_USER_LINK_READ","#87e637",null,
 listOf(SphereColumn("usr.username","Usr Username",listOf("usr.username"),listOf("APP_USER_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("usrGrp","Usr Grp",listOf("usrGrp.code"),listOf("USER_GROUP_READ"),SphereFormat.TEXT)),
 listOf(SphereColumn("usr","Usr",listOf("usr.username"),listOf("APP_USER_READ"),SphereFormat.TEXT),SphereColumn("usrGrp","Usr Grp",listOf("usrGrp.code"),listOf("USER_GROUP_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("usr","Usr","AppUser",false),SphereLink("usrGrp","User Group","UserGroup",false)),
 "userGroupUserLink","pid",SpherePaged("searchUserGroupUserLinks","request","UserGroupUserLinkSearchRequestInput!",false,mapOf(),mapOf()),
 listOf())
/**
 * Same shape as UserGroupUserLink, with a single user link to AppUser and an empty second column
 * list. The first column's key user.username is its path as written, while the full list keys the
 * same path as user. No link in the map targets UserTenantLink, so it is reached only by its map
 * key.
 */
private fun sphereUserTenantLink(): SphereNodeType = SphereNodeType("UserTenantLink","User Tenant Link","User Tenant Links","USER_TENANT_LINK_READ","#3754e6",null,
 listOf(SphereColumn("user.username","User Username",listOf("user.username"),listOf("APP_USER_READ"),SphereFormat.TEXT)),
 listOf(),
 listOf(SphereColumn("user","User",listOf("user.username"),listOf("APP_USER_READ"),SphereFormat.TEXT)),
 listOf(SphereLink("user","User","AppUser",false)),
 "userTenantLink","pid",SpherePaged("searchUserTenantLinks","request","UserTenantLinkSearchRequestInput!",false,mapOf(),mapOf()),
 listOf())
