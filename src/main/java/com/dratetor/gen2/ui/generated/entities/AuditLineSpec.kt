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
 * Read-only spec. documents carries no upsert or delete text, and upsertOp and deleteOp are null,
 * so no write operation is named anywhere in it.
 */
val AuditLineSpec: EntitySpec = run {
    val keys = listOf("field")
    // oldValue and newValue both take FieldNames.Value("auhd.entity", "field"). Renaming the field
    // key or the auhd.entity path means changing these arguments too.
    val fields = listOf(
        FieldSpec(
            key = "pid",
            label = "Pid",
            control = Control.TEXT,
            immutable = true,
        ),
        FieldSpec(
            key = "field",
            label = "Field",
            control = Control.TEXT,
            immutable = true,
            graphqlField = FieldNames.Field("auhd.entity"),
        ),
        FieldSpec(
            key = "oldValue",
            label = "From",
            control = Control.TEXT,
            graphqlField = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            key = "newValue",
            label = "To",
            control = Control.TEXT,
            graphqlField = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            key = "auhd",
            label = "Change",
            control = Control.REFERENCE,
            immutable = true,
        ),
    )
    // Dotted keys read from the nested auhd object. Their sort and filter names join the path
    // segments with a double underscore, e.g. auhd.tstamp becomes AUHD__TSTAMP.
    val columns = listOf(
        ColumnSpec(key = "auhd.tstamp", label = "When", sortField = "AUHD__TSTAMP", filterProperty = "AUHD__TSTAMP"),
        ColumnSpec(key = "auhd.entity", label = "Record", sortField = "AUHD__ENTITY", filterProperty = "AUHD__ENTITY"),
        ColumnSpec(key = "field", label = "Field", sortField = "FIELD", filterProperty = "FIELD"),
        ColumnSpec(key = "oldValue", label = "From", sortField = "OLD_VALUE", filterProperty = "OLD_VALUE"),
        ColumnSpec(key = "newValue", label = "To", sortField = "NEW_VALUE", filterProperty = "NEW_VALUE"),
        ColumnSpec(key = "auhd.actor", label = "By", sortField = "AUHD__ACTOR", filterProperty = "AUHD__ACTOR"),
    )
    // The bindings tstamp and entity are the same subfields that both documents select under auhd.
    val relationships = listOf(
        RelationshipSpec(
            key = "auhd",
            label = "Change",
            kind = RelationKind.FOREIGN_KEY,
            target = "AuditHeader",
            targetLabel = "Audit Header",
            bindings = listOf("tstamp", "entity"),
            managed = false,
            required = true,
        ),
    )
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // search selects auhd twice, once for tstamp and entity and once for actor. GraphQL merges the
    // two into one auhd object per row. get selects no actor, so only search rows carry the By
    // column value.
    val documents = Documents(
        search = "query AuditLineSearch(\$request: AuditLineSearchRequestInput!) {\n  searchAuditLines(request: \$request) {\n    rows {\n      pid\n      field\n      oldValue\n      newValue\n      auhd {\n        pid\n        tstamp\n        entity\n      }\n      auhd {\n        pid\n        actor\n      }\n    }\n    totalRows\n  }\n}",
        searchAll = null,
        get = "query AuditLineGet(\$pid: ID!) {\n  auditLine(pid: \$pid) {\n    pid\n    field\n    oldValue\n    newValue\n    auhd {\n      pid\n      tstamp\n      entity\n    }\n  }\n}",
        upsert = null,
        delete = null,
    )
    // upsertOp and deleteOp stay null to match the null upsert and delete documents.
    EntitySpec(
        key = "AuditLine",
        title = "Audit Line",
        permission = "SCREEN_CRUD_AUDIT_LINE",
        writePermission = "AUDIT_LINE_WRITE",
        sealed = false,
        keys = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        extraRelationships = extraRelationships,
        extraKeys = extraKeys,
        fixedFilter = true,
        singular = "auditLine",
        pluralRoot = "auditLines",
        searchOp = "searchAuditLines",
        requestArg = "request",
        canGoLive = false,
        upsertOp = null,
        deleteOp = null,
        documents = documents,
    )
}
