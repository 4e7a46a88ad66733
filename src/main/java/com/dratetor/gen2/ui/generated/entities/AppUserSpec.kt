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
val AppUserSpec: EntitySpec = EntitySpec(
    "AppUser",
    "App User",
    "SCREEN_CRUD_APP_USER",
    "APP_USER_WRITE",
    false,
    listOf("username"),
    listOf(FieldSpec("pid", "Pid", Control.TEXT, readOnly = true), FieldSpec("username", "Username", Control.TEXT, required = true, readOnly = true), FieldSpec("email", "Email (sign-in)", Control.TEXT, required = true, unique = true), FieldSpec("status", "Status", Control.CHOICE, required = true, options = listOf("DRAFT", "ACTIVE", "SUSPENDED", "ARCHIVED", "DELETED")), FieldSpec("twoFactorRequired", "Two-Factor Required", Control.CHECKBOX), FieldSpec("lck", "Lck", Control.INTEGER), FieldSpec("createdBy", "Created By", Control.REFERENCE), FieldSpec("config", "Config", Control.REFERENCE, serverManaged = true), FieldSpec("soho", "Person", Control.REFERENCE, serverManaged = true)),
    listOf(ColumnSpec("username", "Username", "USERNAME", "USERNAME"), ColumnSpec("email", "Email (sign-in)", "EMAIL", "EMAIL"), ColumnSpec("status", "Status", "STATUS", "STATUS"), ColumnSpec("twoFactorRequired", "Two-Factor Required", "TWO_FACTOR_REQUIRED", "TWO_FACTOR_REQUIRED"), ColumnSpec("createdBy", "Created By"), ColumnSpec("config", "Config")),
    listOf(RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), inList = true, serverManaged = true), RelationshipSpec("config", "Config", RelationKind.FOREIGN_KEY, "AppUserConfig", "App User Config", listOf("pid"), inList = true, nestedCreate = true), RelationshipSpec("soho", "Person", RelationKind.FOREIGN_KEY, "Soho", "Soho", listOf("fname", "sname", "busName"), inList = true, nestedCreate = true), RelationshipSpec("usergroups", "User Groups", RelationKind.MANY_TO_MANY, "UserGroup", "User Group", listOf("code"), inList = false, pickerSpec = userGroupPicker, sourcePicker = "APPUSERS", targetPicker = "appusers", returnable = true), RelationshipSpec("tenants", "Tenants", RelationKind.MANY_TO_MANY, "Tenant", "Tenant", listOf("code"), inList = false, pickerSpec = tenantPicker, sourcePicker = "APPUSERS", targetPicker = "appusers", returnable = true), RelationshipSpec("appUsers", "App Users", RelationKind.ONE_TO_MANY, "AppUser", "App User", listOf("username"), inList = false, sourcePicker = "CREATED_BY", targetPicker = "createdBy"), RelationshipSpec("calendarEvents", "Calendar Events", RelationKind.ONE_TO_MANY, "CalendarEvent", "Calendar Event", listOf("title"), inList = false, sourcePicker = "CREATED_BY", targetPicker = "createdBy"), RelationshipSpec("calendarEventAttendees", "Calendar Event Attendees", RelationKind.ONE_TO_MANY, "CalendarEventAttendee", "Calendar Event Attendee", listOf("name"), inList = false, sourcePicker = "CREATED_BY", targetPicker = "createdBy"), RelationshipSpec("companyMessages", "Company Messages", RelationKind.ONE_TO_MANY, "CompanyMessage", "Company Message", listOf("body"), inList = false, sourcePicker = "CREATED_BY", targetPicker = "createdBy"), RelationshipSpec("fcpAppUserLinks", "Fcp App User Links", RelationKind.ONE_TO_MANY, "FcpAppUserLink", "Fcp App User Link", listOf("pid"), inList = false, sourcePicker = "USR", targetPicker = "usr", returnable = true), RelationshipSpec("tenantsByCreatedBy", "Tenants By Created By", RelationKind.ONE_TO_MANY, "Tenant", "Tenant", listOf("code"), inList = false, sourcePicker = "CREATED_BY", targetPicker = "createdBy"), RelationshipSpec("userGroupsByCreatedBy", "User Groups By Created By", RelationKind.ONE_TO_MANY, "UserGroup", "User Group", listOf("code"), inList = false, sourcePicker = "CREATED_BY", targetPicker = "createdBy")),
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
