package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.functionCheckpointPicker
import com.dratetor.gen2.ui.generated.userGroupPicker

/**
 * Spec for ScreenUserGroupLink rows, each tying an fcp reference to a usrGrp reference at a level.
 * Level is the only key field and is both required and read-only. Both references are read-only
 * and are chosen through their pickers. Their displayFields are code, so every document selects pid
 * and code under fcp and usrGrp, and the two must change together. Only the level column declares
 * a sortField and filterField; the fcp and usrGrp columns declare no sort or filter key. The
 * search, detail and upsert documents select the same field set, so a field added to fields
 * belongs in all three. ${'$'} yields a literal dollar sign inside these raw strings, where a bare
 * $ would start a Kotlin string template.
 */
val screenUserGroupLinkSpec = EntitySpec(
    name = "ScreenUserGroupLink",
    label = "Screen User Group Link",
    checkpoint = "SCREEN_LINK_SCREEN_USER_GROUP_LINK",
    writeCode = "SCREEN_USER_GROUP_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("level"),
    fields = listOf(
        FieldSpec(name = "pid", label = "Pid", control = com.dratetor.gen2.ui.crud.Control.TEXT),
        FieldSpec(name = "level", label = "Level", control = com.dratetor.gen2.ui.crud.Control.TEXT, required = true),
        FieldSpec(name = "lck", label = "Lck", control = com.dratetor.gen2.ui.crud.Control.INTEGER),
        FieldSpec(name = "fcp", label = "Fcp", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
        FieldSpec(name = "usrGrp", label = "Usr Grp", control = com.dratetor.gen2.ui.crud.Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "level", label = "Level", sortKey = "LEVEL", filterKey = "LEVEL"),
        ColumnSpec(key = "fcp", label = "Fcp"),
        ColumnSpec(key = "usrGrp", label = "Usr Grp"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "fcp", label = "Fcp", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "FunctionCheckpoint", targetLabel = "Function Checkpoint", displayFields = listOf("code"), picker = functionCheckpointPicker, nullable = true),
        RelationshipSpec(name = "usrGrp", label = "Usr Grp", kind = com.dratetor.gen2.ui.crud.RelationKind.FOREIGN_KEY, target = "UserGroup", targetLabel = "User Group", displayFields = listOf("code"), picker = userGroupPicker, nullable = true),
    ),
    childCollections = emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "screenUserGroupLink",
    listField = "screenUserGroupLinks",
    searchField = "searchScreenUserGroupLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertScreenUserGroupLink",
    deleteField = "deleteScreenUserGroupLink",
    documents = Documents(
        search = """
            query ScreenUserGroupLinkSearch(${'$'}request: ScreenUserGroupLinkSearchRequestInput!) {
              searchScreenUserGroupLinks(request: ${'$'}request) {
                rows {
                  pid
                  level
                  lck
                  fcp {
                    pid
                    code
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
            query ScreenUserGroupLinkGet(${'$'}pid: ID!) {
              screenUserGroupLink(pid: ${'$'}pid) {
                pid
                level
                lck
                fcp {
                  pid
                  code
                }
                usrGrp {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        upsert = """
            mutation UpsertScreenUserGroupLink(${'$'}input: ScreenUserGroupLinkInput!) {
              upsertScreenUserGroupLink(input: ${'$'}input) {
                pid
                level
                lck
                fcp {
                  pid
                  code
                }
                usrGrp {
                  pid
                  code
                }
              }
            }
        """.trimIndent(),
        delete = """
            mutation DeleteScreenUserGroupLink(${'$'}pid: ID!) {
              deleteScreenUserGroupLink(pid: ${'$'}pid)
            }
        """.trimIndent(),
    ),
)
