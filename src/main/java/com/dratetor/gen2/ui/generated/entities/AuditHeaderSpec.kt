package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldNames
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec

/**
 * EntitySpec: Audit Header (AuditHeader) - a read-only entity with search and
 * get documents only; no upsert or delete.
 */
val auditHeaderSpec: EntitySpec = EntitySpec(
    "AuditHeader",
    "Audit Header",
    "SCREEN_CRUD_AUDIT_HEADER",
    "AUDIT_HEADER_WRITE",
    false,
    listOf("tstamp", "entity"),
    listOf(FieldSpec("pid", "Pid", Control.TEXT), FieldSpec("tstamp", "When", Control.DATETIME), FieldSpec("txn", "Save", Control.TEXT), FieldSpec("action", "Action", Control.CHOICE, options = listOf("CREATE", "READ", "UPDATE", "DELETE", "POST", "DRAFT")), FieldSpec("entity", "Record", Control.TEXT, names = FieldNames.Entity), FieldSpec("refPid", "Record ID", Control.TEXT), FieldSpec("actorKind", "By Whom", Control.TEXT), FieldSpec("actor", "By", Control.TEXT), FieldSpec("actorPid", "By ID", Control.TEXT, editable = true), FieldSpec("via", "Via", Control.TEXT, editable = true), FieldSpec("tenant", "Tenant", Control.REFERENCE)),
    listOf(ColumnSpec("tstamp", "When", "TSTAMP", "TSTAMP"), ColumnSpec("action", "Action", "ACTION", "ACTION"), ColumnSpec("entity", "Record", "ENTITY", "ENTITY"), ColumnSpec("refPid", "Record ID", "REF_PID", "REF_PID"), ColumnSpec("actor", "By", "ACTOR", "ACTOR"), ColumnSpec("actorKind", "By Whom", "ACTOR_KIND", "ACTOR_KIND")),
    listOf(RelationshipSpec("tenant", "Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), owned = true, nullable = true), RelationshipSpec("auditLines", "Changes", RelationKind.ONE_TO_MANY, "AuditLine", "Audit Line", listOf("field"), linkMember = "AUHD", inverseField = "auhd", nullable = true)),
    emptyList(),
    emptyList(),
    true,
    "auditHeader",
    "auditHeaders",
    "searchAuditHeaders",
    "request",
    false,
    null,
    null,
    Documents(
        "query AuditHeaderSearch(\$request: AuditHeaderSearchRequestInput!) {\n  searchAuditHeaders(request: \$request) {\n    rows {\n      pid\n      tstamp\n      txn\n      action\n      entity\n      refPid\n      actorKind\n      actor\n      actorPid\n      via\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}", null,
        "query AuditHeaderGet(\$pid: ID!) {\n  auditHeader(pid: \$pid) {\n    pid\n    tstamp\n    txn\n    action\n    entity\n    refPid\n    actorKind\n    actor\n    actorPid\n    via\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        null, null,
    ),
)
