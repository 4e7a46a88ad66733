/*
 * Defines the writable EntitySpec for company messages. Locals hold fields, columns, two
 * foreign-key relationships and GraphQL documents, and the EntitySpec call that ends the run block
 * joins them. The body text also serves as the display value. Each document except delete reads
 * back the same scalars plus pid and one display field per reference.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

val companyMessageSpec: EntitySpec = run {
    // body is both the display key and the first column.
    val keys = listOf("body")
    // body is editable and createOnly, postedAt is editable without createOnly, and lck and
    // createdBy set neither flag.
    val fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            createOnly = true,
        ),
        FieldSpec(
            name = "body",
            label = "Body",
            control = Control.TEXTAREA,
            editable = true,
            createOnly = true,
        ),
        FieldSpec(
            name = "postedAt",
            label = "Posted",
            control = Control.DATETIME,
            editable = true,
        ),
        FieldSpec(
            name = "lck",
            label = "Lck",
            control = Control.INTEGER,
        ),
        FieldSpec(
            name = "createdBy",
            label = "Created By",
            control = Control.REFERENCE,
        ),
        FieldSpec(
            name = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            createOnly = true,
        ),
    )
    // postedAt maps to POSTED_AT, while the createdBy column carries no sortKey or filterKey;
    // tenant has no column.
    val columns = listOf(
        ColumnSpec(key = "body", label = "Body", sortKey = "BODY", filterKey = "BODY"),
        ColumnSpec(key = "postedAt", label = "Posted", sortKey = "POSTED_AT", filterKey = "POSTED_AT"),
        ColumnSpec(key = "createdBy", label = "Created By"),
    )
    // The same createdBy and tenant pair as CalendarEventSpec: createdBy is owned and not nullable
    // with no picker, and tenant is nullable, uses tenantPicker and is shown by code.
    val relationships = listOf(
        RelationshipSpec(
            name = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            owned = true,
            nullable = false,
        ),
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            displayFields = listOf("code"),
            owned = false,
            picker = tenantPicker,
            nullable = true,
        ),
    )
    // Both empty lists are passed on as childCollections and owned.
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // list is null. The upsert sends one CompanyMessageInput as $input and returns the get
    // selection, and delete takes a pid and selects nothing back.
    val documents = Documents(
        search = "query CompanyMessageSearch(\$request: CompanyMessageSearchRequestInput!) {\n  searchCompanyMessages(request: \$request) {\n    rows {\n      pid\n      body\n      postedAt\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query CompanyMessageGet(\$pid: ID!) {\n  companyMessage(pid: \$pid) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCompanyMessage(\$input: CompanyMessageInput!) {\n  upsertCompanyMessage(input: \$input) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCompanyMessage(\$pid: ID!) {\n  deleteCompanyMessage(pid: \$pid)\n}",
    )
    // The root field names here match the documents: companyMessage in get, searchCompanyMessages
    // in search, and the upsert and delete roots.
    EntitySpec(
        name = "CompanyMessage",
        label = "Company Message",
        checkpoint = "SCREEN_CRUD_COMPANY_MESSAGE",
        writeCode = "COMPANY_MESSAGE_WRITE",
        linkTable = false,
        displayFields = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        childCollections = extraRelationships,
        owned = extraKeys,
        readOnly = false,
        singleField = "companyMessage",
        listField = "companyMessages",
        searchField = "searchCompanyMessages",
        searchArg = "request",
        listNeedsTenantCode = false,
        upsertField = "upsertCompanyMessage",
        deleteField = "deleteCompanyMessage",
        documents = documents,
    )
}
