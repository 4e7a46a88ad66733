/*
 * Describes the User Groups composite screen as data: a master list over searchUserGroups, find
 * and save documents for one group, and a tree of nodes. The root node edits code and name and
 * shows a read-only creator. Its first child, Members, is a LINKS node that reads linked app users
 * through a search aliased as c0. New members come from appUserPicker or from a search dialog
 * capped at 50 rows. Its second child, Permissions, is a LINES node that loads the group's
 * screenUserGroupLinks through userGroup(pid), with orphanRemoval set. The root names the
 * component GroupSecurity, and Permissions names ScreenPermissionMatrix.
 */
package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.LinksSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.composite.lines.LinesSpec
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.crud.SearchDialogSpec
import com.dratetor.gen2.ui.generated.appUserPicker

/**
 * Built lazily on first read. twoFactorRequired is a sortable, filterable list column and is
 * selected by all three group documents. It has no field in the root node, so this screen shows it
 * but does not edit it. code is the only required root field. The Permissions field paths carry
 * the screenUserGroupLinks prefix. Each link row in rowsDocument brings back lck together with fcp
 * and usrGrp, each as pid and code. The member search dialog shows three columns but selects more,
 * including twoFactorRequired, createdBy, config and soho.
 */
val groupsComposite: CompositeSpec by lazy { CompositeSpec(
    "Groups",
    "Groups",
    "User Groups",
    "SCREEN_COMPOSITE_GROUPS",
    "UserGroup",
    "User Group",
    "tenant",
    "code",
    false,
    true,
    false,
    // ---- Composite master list ----
    CompositeListSpec(
        columns = listOf(
            ColumnSpec(
                key = "code",
                sortKey = "CODE",
                filterKey = "CODE",
                label = "Code",
            ),
            ColumnSpec(
                key = "name",
                sortKey = "NAME",
                filterKey = "NAME",
                label = "Name",
            ),
            ColumnSpec(
                key = "twoFactorRequired",
                sortKey = "TWO_FACTOR_REQUIRED",
                filterKey = "TWO_FACTOR_REQUIRED",
                label = "Two-Factor Required",
            ),
            ColumnSpec("createdBy", label = "Created By"),
        ),
        document = "query UserGroupSearch(\$request: UserGroupSearchRequestInput!) {\n  searchUserGroups(request: \$request) {\n    rows {\n      pid\n      code\n      name\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
    ),
    listOf(),
    listOf(),
    listOf(),
    listOf(),
    null,
    // ---- Single-document round-trip ops ----
    CompositeDocuments(
        get = "query UserGroupGet(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        getField = "userGroup",
        upsert = "mutation UpsertUserGroup(\$input: UserGroupInput!) {\n  upsertUserGroup(input: \$input) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsertField = "upsertUserGroup",
    ),
    // ---- The column tree ----
    NodeSpec(
        path = "",
        label = "Groups",
        heading = "Group",
        expanded = true,
        entityLabel = "User Group",
        entity = "UserGroup",
        displayFields = listOf("code"),
        presentation = Presentation.INLINE,
        component = "GroupSecurity",
        fields = listOf(
            CompositeFieldSpec(
                name = "code",
                path = "code",
                label = "Code",
                control = Control.TEXT,
                required = true,
                span = 4,
            ),
            CompositeFieldSpec(
                name = "name",
                path = "name",
                label = "Name",
                control = Control.TEXT,
                span = 4,
            ),
            CompositeFieldSpec(
                name = "createdBy",
                path = "createdBy",
                label = "Created By",
                control = Control.REFERENCE,
                span = 4,
                readOnly = true,
                relationship = RelationshipSpec(
                    name = "createdBy",
                    label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "AppUser",
                    targetLabel = "App User",
                    displayFields = listOf("username"),
                    nullable = true,
                    picker = appUserPicker,
                ),
            ),
        ),
        children = listOf(
            NodeSpec(
                path = "appusers",
                label = "Members",
                entity = "AppUser",
                entityLabel = "App User",
                displayFields = listOf("username"),
                presentation = Presentation.LINKS,
                relationship = "appusers",
                links = LinksSpec(
                    picker = appUserPicker,
                    read = "query UserGroupLinkSet(\$c0: AppUserSearchRequestInput!) {\n  c0: searchAppUsers(request: \$c0) {\n    totalRows\n    rows {\n      pid\n      username\n    }\n  }\n}",
                    readField = "searchAppUsers",
                    linkMember = "USERGROUPS",
                    requiresTenantCode = false,
                    search = SearchDialogSpec(
                        columns = listOf(
                            ColumnSpec(
                                key = "username",
                                sortKey = "USERNAME",
                                filterKey = "USERNAME",
                                label = "Username",
                            ),
                            ColumnSpec(
                                key = "email",
                                sortKey = "EMAIL",
                                filterKey = "EMAIL",
                                label = "Email (sign-in)",
                            ),
                            ColumnSpec(
                                key = "status",
                                sortKey = "STATUS",
                                filterKey = "STATUS",
                                label = "Status",
                            ),
                        ),
                        limit = 50,
                        document = "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n      pid\n      username\n      email\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      config {\n        pid\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n    }\n    totalRows\n  }\n}",
                    ),
                ),
            ),
            NodeSpec(
                path = "screenUserGroupLinks",
                label = "Permissions",
                entity = "ScreenUserGroupLink",
                entityLabel = "Screen User Group Link",
                displayFields = listOf("level"),
                presentation = Presentation.LINES,
                component = "ScreenPermissionMatrix",
                relationship = "screenUserGroupLinks",
                fields = listOf(
                    CompositeFieldSpec(
                        name = "fcp",
                        path = "screenUserGroupLinks.fcp",
                        label = "Fcp",
                        control = Control.REFERENCE,
                        required = true,
                        span = 6,
                    ),
                    CompositeFieldSpec(
                        name = "level",
                        path = "screenUserGroupLinks.level",
                        label = "Level",
                        control = Control.TEXT,
                        required = true,
                        span = 6,
                    ),
                ),
                lines = LinesSpec(
                    rowsDocument = "query UserGroupScreenUserGroupLinksRelated(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    screenUserGroupLinks {\n      pid\n      level\n      lck\n      fcp {\n        pid\n        code\n      }\n      usrGrp {\n        pid\n        code\n      }\n    }\n  }\n}",
                    rowsField = "userGroup",
                    orphanRemoval = true,
                ),
            ),
        ),
    ),
) }
