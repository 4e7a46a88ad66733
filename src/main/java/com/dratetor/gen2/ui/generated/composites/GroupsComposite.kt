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
import com.dratetor.gen2.ui.generated.AppUserPicker

val GroupsComposite: CompositeSpec by lazy { CompositeSpec(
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
                path = "code",
                headerKey = "CODE",
                headerKeyAlt = "CODE",
                headerLiteral = "Code",
            ),
            ColumnSpec(
                path = "name",
                headerKey = "NAME",
                headerKeyAlt = "NAME",
                headerLiteral = "Name",
            ),
            ColumnSpec(
                path = "twoFactorRequired",
                headerKey = "TWO_FACTOR_REQUIRED",
                headerKeyAlt = "TWO_FACTOR_REQUIRED",
                headerLiteral = "Two-Factor Required",
            ),
            ColumnSpec("createdBy", headerLiteral = "Created By"),
        ),
        searchQueryText = "query UserGroupSearch(\$request: UserGroupSearchRequestInput!) {\n  searchUserGroups(request: \$request) {\n    rows {\n      pid\n      code\n      name\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
    ),
    listOf(),
    listOf(),
    listOf(),
    listOf(),
    null,
    // ---- Single-document round-trip ops ----
    CompositeDocuments(
        findQueryText = "query UserGroupGet(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        findField = "userGroup",
        saveMutationText = "mutation UpsertUserGroup(\$input: UserGroupInput!) {\n  upsertUserGroup(input: \$input) {\n    pid\n    code\n    name\n    twoFactorRequired\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        saveField = "upsertUserGroup",
    ),
    // ---- The column tree ----
    NodeSpec(
        name = "",
        page = "Groups",
        optgroup = "Group",
        showAdd = true,
        titleField = "User Group",
        multiWix = "UserGroup",
        scalarKeyMatch = listOf("code"),
        presentation = Presentation.INLINE,
        section = "GroupSecurity",
        fields = listOf(
            CompositeFieldSpec(
                webix = "code",
                path = "code",
                label = "Code",
                control = Control.TEXT,
                required = true,
                colspan = 4,
            ),
            CompositeFieldSpec(
                webix = "name",
                path = "name",
                label = "Name",
                control = Control.TEXT,
                colspan = 4,
            ),
            CompositeFieldSpec(
                webix = "createdBy",
                path = "createdBy",
                label = "Created By",
                control = Control.REFERENCE,
                colspan = 4,
                remote = true,
                hidden = true,
                readOnly = true,
                relationship = RelationshipSpec(
                    name = "createdBy",
                    label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    targetEntity = "AppUser",
                    targetLabel = "App User",
                    descriptorFields = listOf("username"),
                    imToFkBack = true,
                    picker = AppUserPicker,
                ),
            ),
        ),
        children = listOf(
            NodeSpec(
                name = "appusers",
                page = "Members",
                multiWix = "AppUser",
                titleField = "App User",
                scalarKeyMatch = listOf("username"),
                presentation = Presentation.LINKS,
                isCollection = true,
                mtmName = "appusers",
                linksSpec = LinksSpec(
                    picker = AppUserPicker,
                    fetchQueryText = "query UserGroupLinkSet(\$c0: AppUserSearchRequestInput!) {\n  c0: searchAppUsers(request: \$c0) {\n    totalRows\n    rows {\n      pid\n      username\n    }\n  }\n}",
                    fetchField = "searchAppUsers",
                    nextGridId = "USERGROUPS",
                    detachedFk = false,
                    searchDialog = SearchDialogSpec(
                        columns = listOf(
                            ColumnSpec(
                                path = "username",
                                headerKey = "USERNAME",
                                headerKeyAlt = "USERNAME",
                                headerLiteral = "Username",
                            ),
                            ColumnSpec(
                                path = "email",
                                headerKey = "EMAIL",
                                headerKeyAlt = "EMAIL",
                                headerLiteral = "Email (sign-in)",
                            ),
                            ColumnSpec(
                                path = "status",
                                headerKey = "STATUS",
                                headerKeyAlt = "STATUS",
                                headerLiteral = "Status",
                            ),
                        ),
                        maxCount = 50,
                        searchQueryText = "query AppUserSearch(\$request: AppUserSearchRequestInput!) {\n  searchAppUsers(request: \$request) {\n    rows {\n      pid\n      username\n      email\n      status\n      twoFactorRequired\n      lck\n      createdBy {\n        pid\n        username\n      }\n      config {\n        pid\n      }\n      soho {\n        pid\n        fname\n        sname\n        busName\n      }\n    }\n    totalRows\n  }\n}",
                    ),
                ),
            ),
            NodeSpec(
                name = "screenUserGroupLinks",
                page = "Permissions",
                multiWix = "ScreenUserGroupLink",
                titleField = "Screen User Group Link",
                scalarKeyMatch = listOf("level"),
                presentation = Presentation.LINES,
                isCollection = true,
                section = "ScreenPermissionMatrix",
                mtmName = "screenUserGroupLinks",
                fields = listOf(
                    CompositeFieldSpec(
                        webix = "fcp",
                        path = "screenUserGroupLinks.fcp",
                        label = "Fcp",
                        control = Control.REFERENCE,
                        required = true,
                        colspan = 6,
                    ),
                    CompositeFieldSpec(
                        webix = "level",
                        path = "screenUserGroupLinks.level",
                        label = "Level",
                        control = Control.TEXT,
                        required = true,
                        colspan = 6,
                    ),
                ),
                linesSpec = LinesSpec(
                    fetchQueryText = "query UserGroupScreenUserGroupLinksRelated(\$pid: ID!) {\n  userGroup(pid: \$pid) {\n    pid\n    screenUserGroupLinks {\n      pid\n      level\n      lck\n      fcp {\n        pid\n        code\n      }\n      usrGrp {\n        pid\n        code\n      }\n    }\n  }\n}",
                    fetchField = "userGroup",
                    hidden = true,
                ),
            ),
        ),
        selfRef = true,
    ),
) }
