package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.functionCheckpointPicker
import com.dratetor.gen2.ui.generated.userGroupPicker

/** Fcp User Group Link (FCP_USER_GROUP_LINK) — links a function checkpoint to a user group. */
val fcpUserGroupLinkSpec = EntitySpec(
    name = "FcpUserGroupLink",
    label = "Fcp User Group Link",
    checkpoint = "SCREEN_LINK_FCP_USER_GROUP_LINK",
    writeCode = "FCP_USER_GROUP_LINK_WRITE",
    linkTable = true,
    displayFields = listOf("pid"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT),
        FieldSpec("revoked", "Revoked", Control.CHECKBOX, editable = true),
        FieldSpec("fcp", "Fcp", Control.REFERENCE),
        FieldSpec("usrGrp", "Usr Grp", Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "revoked", label = "Revoked", sortKey = "REVOKED", filterKey = "REVOKED"),
        ColumnSpec(key = "fcp", label = "Fcp"),
        ColumnSpec(key = "usrGrp", label = "Usr Grp"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "fcp", label = "Fcp", kind = RelationKind.FOREIGN_KEY, target = "FunctionCheckpoint", targetLabel = "Function Checkpoint", displayFields = listOf("code"), nullable = true, picker = functionCheckpointPicker),
        RelationshipSpec(name = "usrGrp", label = "Usr Grp", kind = RelationKind.FOREIGN_KEY, target = "UserGroup", targetLabel = "User Group", displayFields = listOf("code"), nullable = true, picker = userGroupPicker),
    ),
    emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "fcpUserGroupLink",
    listField = "fcpUserGroupLinks",
    searchField = "searchFcpUserGroupLinks",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertFcpUserGroupLink",
    deleteField = "deleteFcpUserGroupLink",
    documents = Documents(
        search = """query FcpUserGroupLinkSearch(${'$'}request: FcpUserGroupLinkSearchRequestInput!) {
  searchFcpUserGroupLinks(request: ${'$'}request) {
    rows {
      pid
      revoked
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
}""",
        list = null,
        get = """query FcpUserGroupLinkGet(${'$'}pid: ID!) {
  fcpUserGroupLink(pid: ${'$'}pid) {
    pid
    revoked
    fcp {
      pid
      code
    }
    usrGrp {
      pid
      code
    }
  }
}""",
        upsert = """mutation UpsertFcpUserGroupLink(${'$'}input: FcpUserGroupLinkInput!) {
  upsertFcpUserGroupLink(input: ${'$'}input) {
    pid
    revoked
    fcp {
      pid
      code
    }
    usrGrp {
      pid
      code
    }
  }
}""",
        delete = """mutation DeleteFcpUserGroupLink(${'$'}pid: ID!) {
  deleteFcpUserGroupLink(pid: ${'$'}pid)
}""",
    ),
)
