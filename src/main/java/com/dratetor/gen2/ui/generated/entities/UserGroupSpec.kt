package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Spec for UserGroup, keyed by code, which is required and read-only; name is the required
 * editable text. Tenant is a read-only reference, chosen through tenantPicker. The twoFactorRequired flag is a column here with sort and
 * filter key TWO_FACTOR_REQUIRED. The same flag is not a Tenant column. appusers is the
 * MANY_TO_MANY side whose inverseField is usergroups. fcpUserGroupLinks is labelled by pid alone.
 * screenUserGroupLinks sits in childCollections rather than relationships, and
 * owned names the same entity, ScreenUserGroupLink. Its displayFields level
 * is the key field of ScreenUserGroupLinkSpec, and its inverseField usrGrp is the reference
 * declared there. The documents select createdBy and tenant as pid plus their displayFields; the
 * MANY_TO_MANY and ONE_TO_MANY lists are not part of any document.
 */
val userGroupSpec = EntitySpec(
    name = "UserGroup",
    label = "User Group",
    checkpoint = "SCREEN_CRUD_USER_GROUP",
    writeCode = "USER_GROUP_WRITE",
    linkTable = false,
    displayFields = listOf("code"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = com.dratetor.gen2.ui.crud.Control.TEXT),
        FieldSpec(name = "code", label = "Code", control = com.dratetor.gen2.ui.crud.Control.TEXT, required = true),
        FieldSpec(name = "name", label = "Name", control = com.dratetor.gen2.ui.crud.Control.TEXT, required = true, editable = true),
        FieldSpec(name = "twoFactorRequired", label = "Two-Factor Required", control = com.dratetor.gen2.ui.crud.Control.CHECKBOX, editable = true),
        FieldSpec(name = "lck", label = "Lck", control = com.dratetor.gen2.ui.crud.Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
        FieldSpec(name = "tenant", label = "Tenant", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "code", label = "Code", sortKey = "CODE", filterKey = "CODE"),
        ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
        ColumnSpec(key = "twoFactorRequired", label = "Two-Factor Required", sortKey = "TWO_FACTOR_REQUIRED", filterKey = "TWO_FACTOR_REQUIRED"),
        ColumnSpec(key = "createdBy", label = "Created By"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), owned = true, nullable = true),
        RelationshipSpec(name = "tenant", label = "Tenant", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), picker = tenantPicker, nullable = true),
        RelationshipSpec(name = "appusers", label = "App Users", kind = com.dratetor.gen2.ui.crud.RelationKind.MANY_TO_MANY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), picker = appUserPicker, linkMember = "USERGROUPS", inverseField = "usergroups", creatable = true, nullable = true),
        RelationshipSpec(name = "fcpUserGroupLinks", label = "Fcp User Group Links", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "FcpUserGroupLink", targetLabel = "Fcp User Group Link", displayFields = listOf("pid"), linkMember = "USR_GRP", inverseField = "usrGrp", creatable = true, nullable = true),
    ),
    childCollections = listOf(
        RelationshipSpec(name = "screenUserGroupLinks", label = "Screen User Group Links", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, target = "ScreenUserGroupLink", targetLabel = "Screen User Group Link", displayFields = listOf("level"), linkMember = "USR_GRP", inverseField = "usrGrp", creatable = true, nullable = true),
    ),
    owned = listOf("ScreenUserGroupLink"),
    readOnly = false,
    singleField = "userGroup",
    listField = "userGroups",
    searchField = "searchUserGroups",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertUserGroup",
    deleteField = "deleteUserGroup",
    documents = Documents(
        search = """
            query UserGroupSearch(${'$'}request: UserGroupSearchRequestInput!) {
              searchUserGroups(request: ${'$'}request) {
                rows {
                  pid
                  code
                  name
                  twoFactorRequired
                  lck
                  createdBy {
                    pid
                    username
                  }
                  tenant {
                    pid
                    code
                  }
                }
                totalRows
              }
            }
        """.trimIndent(),
        list = null,
        get = """
            query UserGroupGet(${'$'}pid: ID!) {
              userGroup(pid: ${'$'}pid) {
                pid
                code
                name
                twoFactorRequired
                lck
                createdBy {
                  pid
                  username
                }
                tenant {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        upsert = """
            mutation UpsertUserGroup(${'$'}input: UserGroupInput!) {
              upsertUserGroup(input: ${'$'}input) {
                pid
                code
                name
                twoFactorRequired
                lck
                createdBy {
                  pid
                  username
                }
                tenant {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        delete = """
            mutation DeleteUserGroup(${'$'}pid: ID!) {
              deleteUserGroup(pid: ${'$'}pid)
            }
        """.trimIndent(),
    ),
)
