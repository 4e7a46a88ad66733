package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker
import com.dratetor.gen2.ui.generated.userGroupPicker

/**
 * EntitySpec: App User (AppUser) - fields, list columns, relationships and
 * GraphQL documents for the CRUD screen.
 */
val appUserSpec: EntitySpec = EntitySpec(
    "AppUser",
    "App User",
    "SCREEN_CRUD_APP_USER",
    "APP_USER_WRITE",
    false,
    listOf("username"),
    listOf(FieldSpec("pid", "Pid", Control.TEXT), FieldSpec("username", "Username", Control.TEXT, required = true), FieldSpec("email", "Email (sign-in)", Control.TEXT, required = true, editable = true), FieldSpec("status", "Status", Control.CHOICE, required = true, options = listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED"), editable = true), FieldSpec("twoFactorRequired", "Two-Factor Required", Control.CHECKBOX, editable = true), FieldSpec("lck", "Lck", Control.INTEGER), FieldSpec("createdBy", "Created By", Control.REFERENCE), FieldSpec("config", "Config", Control.REFERENCE, serverOwned = true), FieldSpec("soho", "Person", Control.REFERENCE, serverOwned = true)),
    listOf(ColumnSpec("username", "Username", "USERNAME", "USERNAME"), ColumnSpec("email", "Email (sign-in)", "EMAIL", "EMAIL"), ColumnSpec("status", "Status", "STATUS", "STATUS"), ColumnSpec("twoFactorRequired", "Two-Factor Required", "TWO_FACTOR_REQUIRED", "TWO_FACTOR_REQUIRED"), ColumnSpec("createdBy", "Created By"), ColumnSpec("config", "Config")),
    listOf(RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), owned = true, nullable = true), RelationshipSpec("config", "Config", RelationKind.FOREIGN_KEY, "AppUserConfig", "App User Config", listOf("pid"), nullable = true), RelationshipSpec("soho", "Person", RelationKind.FOREIGN_KEY, "Soho", "Soho", listOf("fname", "sname", "busName"), nullable = true), RelationshipSpec("usergroups", "User Groups", RelationKind.MANY_TO_MANY, "UserGroup", "User Group", listOf("code"), picker = userGroupPicker, linkMember = "APPUSERS", inverseField = "appusers", nullable = true), RelationshipSpec("tenants", "Tenants", RelationKind.MANY_TO_MANY, "Tenant", "Tenant", listOf("code"), picker = tenantPicker, linkMember = "APPUSERS", inverseField = "appusers", nullable = true), RelationshipSpec("appUsers", "App Users", RelationKind.ONE_TO_MANY, "AppUser", "App User", listOf("username"), linkMember = "CREATED_BY", inverseField = "createdBy", nullable = true), RelationshipSpec("calendarEvents", "Calendar Events", RelationKind.ONE_TO_MANY, "CalendarEvent", "Calendar Event", listOf("title"), linkMember = "CREATED_BY", inverseField = "createdBy", nullable = true), RelationshipSpec("calendarEventAttendees", "Calendar Event Attendees", RelationKind.ONE_TO_MANY, "CalendarEventAttendee", "Calendar Event Attendee", listOf("name"), linkMember = "CREATED_BY", inverseField = "createdBy", nullable = true), RelationshipSpec("companyMessages", "Company Messages", RelationKind.ONE_TO_MANY, "CompanyMessage", "Company Message", listOf("body"), linkMember = "CREATED_BY", inverseField = "createdBy", nullable = true), RelationshipSpec("fcpAppUserLinks", "Fcp App User Links", RelationKind.ONE_TO_MANY, "FcpAppUserLink", "Fcp App User Link", listOf("pid"), linkMember = "USR", inverseField = "usr", nullable = true), RelationshipSpec("tenantsByCreatedBy", "Tenants By Created By", RelationKind.ONE_TO_MANY, "Tenant", "Tenant", listOf("code"), linkMember = "CREATED_BY", inverseField = "createdBy", nullable = true), RelationshipSpec("userGroupsByCreatedBy", "User Groups By Created By", RelationKind.ONE_TO_MANY, "UserGroup", "User Group", listOf("code"), linkMember = "CREATED_BY", inverseField = "createdBy", nullable = true)),
    emptyList(),
    emptyList(),
    false,
    "appUser",
    "appUsers",
    "searchAppUsers",
    "request",
    false,
    "upsertAppUser",
    "deleteAppUser",
    Documents(
        "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n      pid\n      username\n      email\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      config {\n        pid\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n    }\n    totalRows\n  }\n}", null,
        "query AppUserGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
        "mutation UpsertAppUser(\$input: AppUserInput!) {\n  upsertAppUser(input: \$input) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
        "mutation DeleteAppUser(\$pid: ID!) {\n  deleteAppUser(pid: \$pid)\n}",
    ),
)
