/*
 * Defines the EntitySpec for links between an app user and a function checkpoint, each link
 * holding one revoked flag. The run block builds fields, columns, two foreign-key relationships
 * and GraphQL documents, then returns the EntitySpec made from them. Only revoked is an editable
 * value. Both ends are references, and the documents select pid plus username for usr and code for
 * fcp.
 */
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
 * where the other specs use SCREEN_CRUD_, and linkTable is true only here.
 */
val fcpAppUserLinkSpec: EntitySpec = run {
    // pid is the display value, since the link has no text field of its own and only revoked
    // besides the two references.
    val keys = listOf("pid")
    // revoked is the only editable field and uses CHECKBOX; fcp is createOnly, while usr sets
    // neither editable nor createOnly.
    val fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            createOnly = true,
        ),
        FieldSpec(
            name = "revoked",
            label = "Revoked",
            control = Control.CHECKBOX,
            editable = true,
        ),
        FieldSpec(
            name = "usr",
            label = "Usr",
            control = Control.REFERENCE,
        ),
        FieldSpec(
            name = "fcp",
            label = "Fcp",
            control = Control.REFERENCE,
            createOnly = true,
        ),
    )
    // Only revoked carries sort and filter keys, as REVOKED; the usr and fcp reference columns set
    // none.
    val columns = listOf(
        ColumnSpec(key = "revoked", label = "Revoked", sortKey = "REVOKED", filterKey = "REVOKED"),
        ColumnSpec(key = "usr", label = "Usr"),
        ColumnSpec(key = "fcp", label = "Fcp"),
    )
    // usr has owned true and a picker, whereas createdBy elsewhere has owned true and no
    // picker.
    val relationships = listOf(
        RelationshipSpec(
            name = "usr",
            label = "Usr",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            owned = true,
            picker = appUserPicker,
            nullable = true,
        ),
        RelationshipSpec(
            name = "fcp",
            label = "Fcp",
            kind = RelationKind.FOREIGN_KEY,
            target = "FunctionCheckpoint",
            targetLabel = "Function Checkpoint",
            displayFields = listOf("code"),
            owned = false,
            picker = functionCheckpointPicker,
            nullable = true,
        ),
    )
    // Both empty lists are passed on as childCollections and owned.
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // Every document except delete selects pid, revoked, usr with username and fcp with code; list
    // is null, and delete takes just the pid.
    val documents = Documents(
        search = "query FcpAppUserLinkSearch(\$request: FcpAppUserLinkSearchRequestInput!) {\n  searchFcpAppUserLinks(request: \$request) {\n    rows {\n      pid\n      revoked\n      usr {\n        pid\n        username\n      }\n      fcp {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query FcpAppUserLinkGet(\$pid: ID!) {\n  fcpAppUserLink(pid: \$pid) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertFcpAppUserLink(\$input: FcpAppUserLinkInput!) {\n  upsertFcpAppUserLink(input: \$input) {\n    pid\n    revoked\n    usr {\n      pid\n      username\n    }\n    fcp {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteFcpAppUserLink(\$pid: ID!) {\n  deleteFcpAppUserLink(pid: \$pid)\n}",
    )
    // readOnly is false, and upsertField and deleteField match the root fields of the upsert and
    // delete documents.
    EntitySpec(
        name = "FcpAppUserLink",
        label = "Fcp App User Link",
        checkpoint = "SCREEN_LINK_FCP_APP_USER_LINK",
        writeCode = "FCP_APP_USER_LINK_WRITE",
        linkTable = true,
        displayFields = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        childCollections = extraRelationships,
        owned = extraKeys,
        readOnly = false,
        singleField = "fcpAppUserLink",
        listField = "fcpAppUserLinks",
        searchField = "searchFcpAppUserLinks",
        searchArg = "request",
        listNeedsTenantCode = false,
        upsertField = "upsertFcpAppUserLink",
        deleteField = "deleteFcpAppUserLink",
        documents = documents,
    )
}
