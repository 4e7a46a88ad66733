package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Screen spec for the UserTenantLink link entity, keyed by pid.
 */
val UserTenantLinkSpec: EntitySpec = EntitySpec(
    name = "UserTenantLink",
    displayName = "User Tenant Link",
    screenCode = "SCREEN_LINK_USER_TENANT_LINK",
    writePermission = "USER_TENANT_LINK_WRITE",
    versioned = true,
    keyFields = listOf("pid"),
    fields = listOf(FieldSpec("pid", "Pid", Control.TEXT, system = true),
        FieldSpec("user", "User", Control.REFERENCE, system = true, sensitive = true),
        FieldSpec("tenant", "Tenant", Control.REFERENCE, system = true, sensitive = true, tenantScoped = true)),
    columns = listOf(ColumnSpec("user", "User")),
    relationships = listOf(RelationshipSpec("user", "User", kind = RelationKind.FOREIGN_KEY, target = "AppUser", displayName = "App User", labelFields = listOf("username"), required = false, picker = appUserPicker),
        RelationshipSpec("tenant", "Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", displayName = "Tenant", labelFields = listOf("code"), required = false, picker = tenantPicker)),
    aggregates = emptyList(),
    filterableFields = emptyList(),
    composite = false,
    fetchOne = "userTenantLink",
    fetchAll = "userTenantLinks",
    search = "searchUserTenantLinks",
    searchInputType = "request",
    searchLinkPredicate = false,
    upsert = "upsertUserTenantLink",
    deleteOne = "deleteUserTenantLink",
    documents = Documents(
        searchQuery = "query UserTenantLinkSearch(\$request: UserTenantLinkSearchRequestInput!) {\n  searchUserTenantLinks(request: \$request) {\n    rows {\n      pid\n      user {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        fetchQuery = "query UserTenantLinkGet(\$pid: ID!) {\n  userTenantLink(pid: \$pid) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsertMutation = "mutation UpsertUserTenantLink(\$input: UserTenantLinkInput!) {\n  upsertUserTenantLink(input: \$input) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        deleteMutation = "mutation DeleteUserTenantLink(\$pid: ID!) {\n  deleteUserTenantLink(pid: \$pid)\n}",
        fetchOneQuery = null,
    ),
)
