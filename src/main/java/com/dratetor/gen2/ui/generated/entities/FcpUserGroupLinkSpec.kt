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
    displayName = "Fcp User Group Link",
    uiScreenKey = "SCREEN_LINK_FCP_USER_GROUP_LINK",
    permissionHint = "FCP_USER_GROUP_LINK_WRITE",
    persisted = true,
    keyFields = listOf("pid"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, include = true),
        FieldSpec("revoked", "Revoked", Control.CHECKBOX, editable = true),
        FieldSpec("fcp", "Fcp", Control.REFERENCE, include = true, isReferencePath = true),
        FieldSpec("usrGrp", "Usr Grp", Control.REFERENCE, include = true, isReferencePath = true),
    ),
    columns = listOf(
        ColumnSpec(field = "revoked", header = "Revoked", i18nKey = "REVOKED", lovDomain = "REVOKED"),
        ColumnSpec(field = "fcp", header = "Fcp"),
        ColumnSpec(field = "usrGrp", header = "Usr Grp"),
    ),
    relationships = listOf(
        RelationshipSpec(property = "fcp", name = "Fcp", kind = RelationKind.FOREIGN_KEY, targetEntity = "FunctionCheckpoint", targetQuery = "Function Checkpoint", displayPaths = listOf("code"), required = false, pickerScreen = functionCheckpointPicker),
        RelationshipSpec(property = "usrGrp", name = "Usr Grp", kind = RelationKind.FOREIGN_KEY, targetEntity = "UserGroup", targetQuery = "User Group", displayPaths = listOf("code"), required = false, pickerScreen = userGroupPicker),
    ),
    emptyList(),
    labelCandidates = emptyList(),
    versioned = false,
    queryGet = "fcpUserGroupLink",
    queryPage = "fcpUserGroupLinks",
    queryPage_search = "searchFcpUserGroupLinks",
    searchPayload = "request",
    searchVersioned = false,
    mutationUpsert = "upsertFcpUserGroupLink",
    mutationDelete = "deleteFcpUserGroupLink",
    documents = Documents(
        listSearch = """query FcpUserGroupLinkSearch(${'$'}request: FcpUserGroupLinkSearchRequestInput!) {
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
        listPage = null,
        getByKey = """query FcpUserGroupLinkGet(${'$'}pid: ID!) {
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
