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
val userTenantLinkSpec: EntitySpec = EntitySpec(
    name = "UserTenantLink",
    label = "User Tenant Link",
    checkpoint = "SCREEN_LINK_USER_TENANT_LINK",
    writeCode = "USER_TENANT_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("pid"),
    fields = listOf(FieldSpec("pid", "Pid", Control.TEXT, serverOwned = true),
        FieldSpec("user", "User", Control.REFERENCE, serverOwned = true),
        FieldSpec("tenant", "Tenant", Control.REFERENCE, serverOwned = true, sessionTenant = true)),
    columns = listOf(ColumnSpec("user", "User")),
    relationships = listOf(RelationshipSpec("user", "User", kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, picker = appUserPicker),
        RelationshipSpec("tenant", "Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = true, picker = tenantPicker)),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "userTenantLink",
    listField = "userTenantLinks",
    searchField = "searchUserTenantLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertUserTenantLink",
    deleteField = "deleteUserTenantLink",
    documents = Documents(
        search = "query UserTenantLinkSearch(\$request: UserTenantLinkSearchRequestInput!) {\n  searchUserTenantLinks(request: \$request) {\n    rows {\n      pid\n      user {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        get = "query UserTenantLinkGet(\$pid: ID!) {\n  userTenantLink(pid: \$pid) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertUserTenantLink(\$input: UserTenantLinkInput!) {\n  upsertUserTenantLink(input: \$input) {\n    pid\n    user {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteUserTenantLink(\$pid: ID!) {\n  deleteUserTenantLink(pid: \$pid)\n}",
        list = null,
    ),
)
