package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.functionCheckpointPicker

/**
 * Link entity between AppUser and FunctionCheckpoint. Its permission uses the SCREEN_LINK_ prefix
 * where the other specs use SCREEN_CRUD_, and sealed is true only here.
 */
val FcpAppUserLinkSpec: EntitySpec = run {
    // pid is the key because the link has no text field of its own to key on.
    val keys = listOf("pid")
    // usr is not immutable, so a link can be pointed at a different user, while fcp is fixed once
    // set.
    val fields = listOf(
        FieldSpec(
            key = "pid",
            label = "Pid",
            control = Control.TEXT,
            immutable = true,
        ),
        FieldSpec(
            key = "revoked",
            label = "Revoked",
            control = Control.CHECKBOX,
            managed = true,
        ),
        FieldSpec(
            key = "usr",
            label = "Usr",
            control = Control.REFERENCE,
            relationship = true,
        ),
        FieldSpec(
            key = "fcp",
            label = "Fcp",
            control = Control.REFERENCE,
            immutable = true,
            relationship = true,
        ),
    )
    val columns = listOf(
        ColumnSpec(key = "revoked", label = "Revoked", sortField = "REVOKED", filterProperty = "REVOKED"),
        ColumnSpec(key = "usr", label = "Usr"),
        ColumnSpec(key = "fcp", label = "Fcp"),
    )
    // usr has managed true and a picker, whereas createdBy elsewhere has managed true and no
    // picker.
    val relationships = listOf(
        RelationshipSpec(
            key = "usr",
            label = "Usr",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            bindings = listOf("username"),
            managed = true,
            picker = appUserPicker,
        ),
        RelationshipSpec(
            key = "fcp",
            label = "Fcp",
            kind = RelationKind.FOREIGN_KEY,
            target = "FunctionCheckpoint",
            targetLabel = "Function Checkpoint",
            bindings = listOf("code"),
            managed = false,
            picker = functionCheckpointPicker,
        ),
    )
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // Search, get and upsert select the same set of fields: pid, revoked, usr with username, and
    // fcp with code.
    val documents = Documents(
        search = "query FcpAppUserLinkSearch(\$request: FcpAppUserLinkSearchRequestInput!) {\n  searchFcpAppUserLinks(request: \$request) {\n    rows {\n      pid\n      revoked\n      usr {\n        pid\n        username\n      }\n      fcp {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        searchAll = null,
        get = "query FcpAppUserLinkGet(\$pid: ID!) {\n  fcpAppUserLink(pid: \$pid) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertFcpAppUserLink(\$input: FcpAppUserLinkInput!) {\n  upsertFcpAppUserLink(input: \$input) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteFcpAppUserLink(\$pid: ID!) {\n  deleteFcpAppUserLink(pid: \$pid)\n}",
    )
    EntitySpec(
        key = "FcpAppUserLink",
        title = "Fcp App User Link",
        permission = "SCREEN_LINK_FCP_APP_USER_LINK",
        writePermission = "FCP_APP_USER_LINK_WRITE",
        sealed = true,
        keys = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        extraRelationships = extraRelationships,
        extraKeys = extraKeys,
        fixedFilter = false,
        singular = "fcpAppUserLink",
        pluralRoot = "fcpAppUserLinks",
        searchOp = "searchFcpAppUserLinks",
        requestArg = "request",
        canGoLive = false,
        upsertOp = "upsertFcpAppUserLink",
        deleteOp = "deleteFcpAppUserLink",
        documents = documents,
    )
}
