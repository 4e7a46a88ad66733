package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.LinksSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * CompositeSpec for the Users screen: an inline account node with a
 * linked set of tenants. Built on first access.
 */
val usersComposite: CompositeSpec by lazy { CompositeSpec(
    "Users", "User", "Users", "SCREEN_COMPOSITE_USERS", "AppUser", "App User", null, "code", false, true, false,
    CompositeListSpec(listOf(ColumnSpec("username", "Username", "USERNAME", "USERNAME"), ColumnSpec("email", "Email (sign-in)", "EMAIL", "EMAIL"), ColumnSpec("status", "Status", "STATUS", "STATUS"), ColumnSpec("twoFactorRequired", "Two-Factor", "TWO_FACTOR_REQUIRED", "TWO_FACTOR_REQUIRED")), "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n      pid\n      username\n      email\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      config {\n        pid\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n    }\n    totalRows\n  }\n}"),
    emptyList(), emptyList(), emptyList(), emptyList(), null,
    CompositeDocuments(
        "query AppUserGet(\$pid: ID!) {\n  appUser(pid: \$pid) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
        "appUser",
        "mutation UpsertAppUser(\$input: AppUserInput!) {\n  upsertAppUser(input: \$input) {\n    pid\n    username\n    email\n    status\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    config {\n      pid\n    }\n    soho {\n      pid\n      fname\n      sname\n      busName\n    }\n  }\n}",
        "upsertAppUser",
    ),
        NodeSpec("", "User", "Account", true, "AppUser", "App User", listOf("username"), Presentation.INLINE, component = "AccountSecurity",
            fields = listOf(CompositeFieldSpec("username", "username", "Username", Control.TEXT, required = true, span = 4), CompositeFieldSpec("email", "email", "Email (sign-in)", Control.TEXT, required = true, span = 5), CompositeFieldSpec("status", "status", "Status", Control.CHOICE, span = 3, options = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))), CompositeFieldSpec("createdBy", "createdBy", "Created By", Control.REFERENCE, span = 4, readOnly = true, relationship = RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), true, picker = appUserPicker))),
            children = listOf(NodeSpec("tenants", "Tenants", entity = "Tenant", entityLabel = "Tenant", displayFields = listOf("code"), presentation = Presentation.LINKS, relationship = "tenants",
            links = LinksSpec(tenantPicker, "query AppUserLinkSet(\$c0: TenantSearchRequestInput!) {\n  c0: searchTenants(request: \$c0) {\n    totalRows\n    rows {\n      pid\n      code\n    }\n  }\n}", "searchTenants", "APPUSERS", false,
                search = SearchDialogSpec(listOf(ColumnSpec("code", "Tenant Code", "CODE", "CODE"), ColumnSpec("status", "Status", "STATUS", "STATUS"), ColumnSpec("soho", "Business"), ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE")), 50, "query TenantSearch(\$request: TenantSearchRequestInput!) {\n  searchTenants(request: \$request) {\n    rows {\n      pid\n      code\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n      parentTenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}")))),
    ),
) }
