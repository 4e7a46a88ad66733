package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * The spec shape matches the other tenant-scoped specs: lck, createdBy and a tenant reference with
 * tenantPicker.
 */
val CompanyMessageSpec: EntitySpec = run {
    // body is both the key and a TEXTAREA field, and it is immutable once created. postedAt stays
    // editable.
    val keys = listOf("body")
    val fields = listOf(
        FieldSpec(
            key = "pid",
            label = "Pid",
            control = Control.TEXT,
            immutable = true,
        ),
        FieldSpec(
            key = "body",
            label = "Body",
            control = Control.TEXTAREA,
            managed = true,
            immutable = true,
        ),
        FieldSpec(
            key = "postedAt",
            label = "Posted",
            control = Control.DATETIME,
            managed = true,
        ),
        FieldSpec(
            key = "lck",
            label = "Lck",
            control = Control.INTEGER,
        ),
        FieldSpec(
            key = "createdBy",
            label = "Created By",
            control = Control.REFERENCE,
        ),
        FieldSpec(
            key = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            immutable = true,
            relationship = true,
            reference = true,
        ),
    )
    // createdBy has no sortField or filterProperty, so only body and postedAt name sort and filter
    // names.
    val columns = listOf(
        ColumnSpec(key = "body", label = "Body", sortField = "BODY", filterProperty = "BODY"),
        ColumnSpec(key = "postedAt", label = "Posted", sortField = "POSTED_AT", filterProperty = "POSTED_AT"),
        ColumnSpec(key = "createdBy", label = "Created By"),
    )
    // createdBy binds username and tenant binds code. These are the subfields every document
    // selects under each relation.
    val relationships = listOf(
        RelationshipSpec(
            key = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            bindings = listOf("username"),
            managed = true,
            required = true,
        ),
        RelationshipSpec(
            key = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            bindings = listOf("code"),
            managed = false,
            picker = tenantPicker,
        ),
    )
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // All four operation names follow the pluralRoot and singular values given to EntitySpec, e.g.
    // searchCompanyMessages and upsertCompanyMessage.
    val documents = Documents(
        search = "query CompanyMessageSearch(\$request: CompanyMessageSearchRequestInput!) {\n  searchCompanyMessages(request: \$request) {\n    rows {\n      pid\n      body\n      postedAt\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        searchAll = null,
        get = "query CompanyMessageGet(\$pid: ID!) {\n  companyMessage(pid: \$pid) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCompanyMessage(\$input: CompanyMessageInput!) {\n  upsertCompanyMessage(input: \$input) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCompanyMessage(\$pid: ID!) {\n  deleteCompanyMessage(pid: \$pid)\n}",
    )
    EntitySpec(
        key = "CompanyMessage",
        title = "Company Message",
        permission = "SCREEN_CRUD_COMPANY_MESSAGE",
        writePermission = "COMPANY_MESSAGE_WRITE",
        sealed = false,
        keys = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        extraRelationships = extraRelationships,
        extraKeys = extraKeys,
        fixedFilter = false,
        singular = "companyMessage",
        pluralRoot = "companyMessages",
        searchOp = "searchCompanyMessages",
        requestArg = "request",
        canGoLive = false,
        upsertOp = "upsertCompanyMessage",
        deleteOp = "deleteCompanyMessage",
        documents = documents,
    )
}
