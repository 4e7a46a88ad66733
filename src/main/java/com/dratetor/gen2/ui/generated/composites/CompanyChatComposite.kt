package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control

/**
 * Only body is an editable field here, with span 12, and it is required. postedAt and createdBy
 * come back from the documents and appear in the list, but they have no field in the node. The
 * Posted and Body columns carry sort and filter keys. The creator column reads the dotted path
 * createdBy.username from the nested object the search selects. body is also the display field.
 * The find and save documents select the same fields, including lck and tenant with pid and code.
 */
val companyChatComposite: CompositeSpec by lazy { CompositeSpec(
    "CompanyChat",
    "Message",
    "Company chat",
    "SCREEN_COMPOSITE_COMPANY_CHAT",
    "CompanyMessage",
    "Company Message",
    "tenant",
    "code",
    false,
    true,
    false,
    // ---- Composite master list ----
    CompositeListSpec(
        columns = listOf(
            ColumnSpec(
                key = "postedAt",
                sortKey = "POSTED_AT",
                filterKey = "POSTED_AT",
                label = "Posted",
            ),
            ColumnSpec(key = "createdBy.username", label = "Created By Username"),
            ColumnSpec(
                key = "body",
                sortKey = "BODY",
                filterKey = "BODY",
                label = "Body",
            ),
        ),
        document = "query CompanyMessageSearch(\$request: CompanyMessageSearchRequestInput!) {\n  searchCompanyMessages(request: \$request) {\n    rows {\n      pid\n      body\n      postedAt\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n      createdBy {\n        pid\n        username\n      }\n    }\n    totalRows\n  }\n}",
    ),
    listOf(),
    listOf(),
    listOf(),
    listOf(),
    null,
    // ---- Single-document round-trip ops ----
    CompositeDocuments(
        get = "query CompanyMessageGet(\$pid: ID!) {\n  companyMessage(pid: \$pid) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        getField = "companyMessage",
        upsert = "mutation UpsertCompanyMessage(\$input: CompanyMessageInput!) {\n  upsertCompanyMessage(input: \$input) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsertField = "upsertCompanyMessage",
    ),
    // ---- The column tree ----
    NodeSpec(
        path = "",
        label = "Message",
        heading = "Message to everyone",
        expanded = true,
        entityLabel = "Company Message",
        entity = "CompanyMessage",
        displayFields = listOf("body"),
        presentation = Presentation.INLINE,
        fields = listOf(
            CompositeFieldSpec(
                name = "body",
                path = "body",
                label = "Body",
                control = Control.TEXTAREA,
                span = 12,
                required = true,
            ),
        ),
    ),
) }
