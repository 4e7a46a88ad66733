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
 * editable text. Tenant is a read-only reference, chosen through tenantPicker, with
 * canCreateFromForm set on the field. The twoFactorRequired flag is a column here with sort and
 * filter key TWO_FACTOR_REQUIRED. The same flag is not a Tenant column. appusers is the
 * MANY_TO_MANY side whose inverseField is usergroups. fcpUserGroupLinks is labelled by pid alone.
 * screenUserGroupLinks sits in inverseRelationships rather than relationships, and
 * inverseRelationshipEntityNames names the same entity, ScreenUserGroupLink. Its labelFields level
 * is the key field of ScreenUserGroupLinkSpec, and its inverseField usrGrp is the reference
 * declared there. The documents select createdBy and tenant as pid plus their labelFields; the
 * MANY_TO_MANY and ONE_TO_MANY lists are not part of any document.
 */
val UserGroupSpec = EntitySpec(
    name = "UserGroup",
    label = "User Group",
    linkTypeCode = "SCREEN_CRUD_USER_GROUP",
    capability = "USER_GROUP_WRITE",
    bootstrapProtected = false,
    keyFields = listOf("code"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = com.dratetor.gen2.ui.crud.Control.TEXT, readOnly = true),
        FieldSpec(name = "code", label = "Code", control = com.dratetor.gen2.ui.crud.Control.TEXT, required = true, readOnly = true),
        FieldSpec(name = "name", label = "Name", control = com.dratetor.gen2.ui.crud.Control.TEXT, required = true),
        FieldSpec(name = "twoFactorRequired", label = "Two-Factor Required", control = com.dratetor.gen2.ui.crud.Control.CHECKBOX),
        FieldSpec(name = "lck", label = "Lck", control = com.dratetor.gen2.ui.crud.Control.INTEGER),
        FieldSpec(name = "createdBy", label = "Created By", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
        FieldSpec(name = "tenant", label = "Tenant", control = com.dratetor.gen2.ui.crud.Control.REFERENCE, readOnly = true, isRelationship = true, canCreateFromForm = true),
    ),
    columns = listOf(
        ColumnSpec(field = "code", label = "Code", sortField = "CODE", filterField = "CODE"),
        ColumnSpec(field = "name", label = "Name", sortField = "NAME", filterField = "NAME"),
        ColumnSpec(field = "twoFactorRequired", label = "Two-Factor Required", sortField = "TWO_FACTOR_REQUIRED", filterField = "TWO_FACTOR_REQUIRED"),
        ColumnSpec(field = "createdBy", label = "Created By"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "createdBy", label = "Created By", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, targetEntity = "AppUser", targetLabel = "App User", labelFields = listOf("username"), embeddedSelectionStatic = true, readOnly = true),
        RelationshipSpec(name = "tenant", label = "Tenant", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, targetEntity = "Tenant", targetLabel = "Tenant", labelFields = listOf("code"), embeddedSelectionStatic = false, pickerSpec = tenantPicker),
        RelationshipSpec(name = "appusers", label = "App Users", kind = com.dratetor.gen2.ui.crud.RelationKind.MANY_TO_MANY, targetEntity = "AppUser", targetLabel = "App User", labelFields = listOf("username"), embeddedSelectionStatic = false, pickerSpec = appUserPicker, inverseEntity = "USERGROUPS", inverseField = "usergroups", canCreateFromForm = true),
        RelationshipSpec(name = "fcpUserGroupLinks", label = "Fcp User Group Links", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "FcpUserGroupLink", targetLabel = "Fcp User Group Link", labelFields = listOf("pid"), embeddedSelectionStatic = false, inverseEntity = "USR_GRP", inverseField = "usrGrp", canCreateFromForm = true),
    ),
    inverseRelationships = listOf(
        RelationshipSpec(name = "screenUserGroupLinks", label = "Screen User Group Links", kind = com.dratetor.gen2.ui.crud.RelationKind.ONE_TO_MANY, targetEntity = "ScreenUserGroupLink", targetLabel = "Screen User Group Link", labelFields = listOf("level"), embeddedSelectionStatic = false, inverseEntity = "USR_GRP", inverseField = "usrGrp", canCreateFromForm = true),
    ),
    inverseRelationshipEntityNames = listOf("ScreenUserGroupLink"),
    readOnly = false,
    detailQuery = "userGroup",
    listQuery = "userGroups",
    searchQuery = "searchUserGroups",
    searchArgument = "request",
    softDelete = false,
    upsertMutation = "upsertUserGroup",
    deleteMutation = "deleteUserGroup",
    documents = Documents(
        searchList = """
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
        pickerSearch = null,
        getDetail = """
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
