/*
 * Builds one read-only EntitySpec for audit lines as a top-level value. Local lists of fields,
 * table columns and one relationship are built inside a run block, along with the GraphQL query
 * text. The block's last expression, the EntitySpec call, becomes the value, so each local must be
 * declared above that call. Table rows come from the search document and single records from the
 * get document. Column keys such as auhd.tstamp read into the nested auhd object that both
 * documents select.
 */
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
 * Read-only spec. documents carries no upsert or delete text, and upsertField and deleteField are null,
 * so no write operation is named anywhere in it.
 */
val auditLineSpec: EntitySpec = run {
    // Passed as displayFields, so field is the value shown for a line; it names the field
    // FieldSpec below.
    val keys = listOf("field")
    // pid, field and auhd set createOnly while oldValue and newValue do not, and no entry here
    // sets editable.
    val fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            createOnly = true,
        ),
        FieldSpec(
            name = "field",
            label = "Field",
            control = Control.TEXT,
            createOnly = true,
            names = FieldNames.Field("auhd.entity"),
        ),
        FieldSpec(
            name = "oldValue",
            label = "From",
            control = Control.TEXT,
            names = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            name = "newValue",
            label = "To",
            control = Control.TEXT,
            names = FieldNames.Value("auhd.entity", "field"),
        ),
        FieldSpec(
            name = "auhd",
            label = "Change",
            control = Control.REFERENCE,
            createOnly = true,
        ),
    )
    // Each sortKey and filterKey upper-cases the key, turns camelCase into underscores and
    // replaces the dot of a nested key with two underscores: oldValue gives OLD_VALUE, and
    // auhd.tstamp gives AUHD__TSTAMP.
    val columns = listOf(
        ColumnSpec(key = "auhd.tstamp", label = "When", sortKey = "AUHD__TSTAMP", filterKey = "AUHD__TSTAMP"),
        ColumnSpec(key = "auhd.entity", label = "Record", sortKey = "AUHD__ENTITY", filterKey = "AUHD__ENTITY"),
        ColumnSpec(key = "field", label = "Field", sortKey = "FIELD", filterKey = "FIELD"),
        ColumnSpec(key = "oldValue", label = "From", sortKey = "OLD_VALUE", filterKey = "OLD_VALUE"),
        ColumnSpec(key = "newValue", label = "To", sortKey = "NEW_VALUE", filterKey = "NEW_VALUE"),
        ColumnSpec(key = "auhd.actor", label = "By", sortKey = "AUHD__ACTOR", filterKey = "AUHD__ACTOR"),
    )
    // The displayFields tstamp and entity are the same subfields that both documents select under auhd.
    val relationships = listOf(
        RelationshipSpec(
            name = "auhd",
            label = "Change",
            kind = RelationKind.FOREIGN_KEY,
            target = "AuditHeader",
            targetLabel = "Audit Header",
            displayFields = listOf("tstamp", "entity"),
            owned = false,
            nullable = false,
        ),
    )
    // Both empty lists are passed on as childCollections and owned.
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // The backslash before each dollar sign keeps Kotlin from reading $request or $pid as a string
    // template, so the GraphQL variable reaches the server as written. search selects auhd twice,
    // and GraphQL merges the two selections, so each row's auhd holds pid, tstamp, entity and
    // actor; actor feeds the By column. get selects only tstamp and entity under auhd.
    val documents = Documents(
        search = "query AuditLineSearch(\$request: AuditLineSearchRequestInput!) {\n  searchAuditLines(request: \$request) {\n    rows {\n      pid\n      field\n      oldValue\n      newValue\n      auhd {\n        pid\n        tstamp\n        entity\n      }\n      auhd {\n        pid\n        actor\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query AuditLineGet(\$pid: ID!) {\n  auditLine(pid: \$pid) {\n    pid\n    field\n    oldValue\n    newValue\n    auhd {\n      pid\n      tstamp\n      entity\n    }\n  }\n}",
        upsert = null,
        delete = null,
    )
    // upsertField and deleteField stay null to match the null upsert and delete documents.
    EntitySpec(
        name = "AuditLine",
        label = "Audit Line",
        checkpoint = "SCREEN_CRUD_AUDIT_LINE",
        writeCode = "AUDIT_LINE_WRITE",
        linkTable = false,
        displayFields = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        childCollections = extraRelationships,
        owned = extraKeys,
        readOnly = true,
        singleField = "auditLine",
        listField = "auditLines",
        searchField = "searchAuditLines",
        searchArg = "request",
        listNeedsTenantCode = false,
        upsertField = null,
        deleteField = null,
        documents = documents,
    )
}
