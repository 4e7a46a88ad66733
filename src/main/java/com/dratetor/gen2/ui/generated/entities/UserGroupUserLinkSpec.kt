package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.userGroupPicker

/**
 * Spec for UserGroupUserLink, which pairs a usr reference to AppUser with a usrGrp reference to
 * UserGroup. It is keyed by pid alone. Both references are read-only and are chosen through
 * appUserPicker and userGroupPicker. Unlike ScreenUserGroupLinkSpec, it declares no lck field and
 * no other scalar. Its documents therefore select only pid and the two references, each as pid
 * plus its displayFields: username for usr and code for usrGrp. No column declares a sortKey or
 * filterField, so the list has no column sort or filter key. bootstrapProtected is true, as for
 * ScreenUserGroupLink.
 */
val userGroupUserLinkSpec = EntitySpec(
    name = "UserGroupUserLink",
    label = "User Group User Link",
    checkpoint = "SCREEN_LINK_USER_GROUP_USER_LINK",
    writeCode = "USER_GROUP_USER_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("pid"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = com.dratetor.gen2.ui.crud.Control.TEXT),
        FieldSpec(name = "usr", label = "Usr", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
        FieldSpec(name = "usrGrp", label = "Usr Grp", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "usr", label = "Usr"),
        ColumnSpec(key = "usrGrp", label = "Usr Grp"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "usr", label = "Usr", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), picker = appUserPicker, nullable = true),
        RelationshipSpec(name = "usrGrp", label = "Usr Grp", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "UserGroup", targetLabel = "User Group", displayFields = listOf("code"), picker = userGroupPicker, nullable = true),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "userGroupUserLink",
    listField = "userGroupUserLinks",
    searchField = "searchUserGroupUserLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertUserGroupUserLink",
    deleteField = "deleteUserGroupUserLink",
    documents = Documents(
        search = """
            query UserGroupUserLinkSearch(${'$'}request: UserGroupUserLinkSearchRequestInput!) {
              searchUserGroupUserLinks(request: ${'$'}request) {
                rows {
                  pid
                  usr {
                    pid
                    username
                  }
                  usrGrp {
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
            query UserGroupUserLinkGet(${'$'}pid: ID!) {
              userGroupUserLink(pid: ${'$'}pid) {
                pid
                usr {
                  pid
                  username
                }
                usrGrp {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        upsert = """
            mutation UpsertUserGroupUserLink(${'$'}input: UserGroupUserLinkInput!) {
              upsertUserGroupUserLink(input: ${'$'}input) {
                pid
                usr {
                  pid
                  username
                }
                usrGrp {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        delete = """
            mutation DeleteUserGroupUserLink(${'$'}pid: ID!) {
              deleteUserGroupUserLink(pid: ${'$'}pid)
            }
        """.trimIndent(),
    ),
)
