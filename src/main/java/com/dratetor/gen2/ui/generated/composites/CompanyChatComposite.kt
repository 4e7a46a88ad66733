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
 * Only body is an editable field here, with colspan 12, and it is required. postedAt and createdBy
 * come back from the documents and appear in the list, but they have no field in the node. The
 * Posted and Body columns carry header keys. The creator column reads the dotted path
 * createdBy.username from the nested object the search selects. body is also the scalarKeyMatch.
 * The find and save documents select the same fields, including lck and tenant with pid and code.
 */
val CompanyChatComposite: CompositeSpec by lazy { CompositeSpec(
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
                path = "postedAt",
                headerKey = "POSTED_AT",
                headerKeyAlt = "POSTED_AT",
                headerLiteral = "Posted",
            ),
            ColumnSpec(path = "createdBy.username", headerLiteral = "Created By Username"),
            ColumnSpec(
                path = "body",
                headerKey = "BODY",
                headerKeyAlt = "BODY",
                headerLiteral = "Body",
            ),
        ),
        searchQueryText = "query CompanyMessageSearch(\$request: CompanyMessageSearchRequestInput!) {\n  searchCompanyMessages(request: \$request) {\n    rows {\n      pid\n      body\n      postedAt\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n      createdBy {\n        pid\n        username\n      }\n    }\n    totalRows\n  }\n}",
    ),
    listOf(),
    listOf(),
    listOf(),
    listOf(),
    null,
    // ---- Single-document round-trip ops ----
    CompositeDocuments(
        findQueryText = "query CompanyMessageGet(\$pid: ID!) {\n  companyMessage(pid: \$pid) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        findField = "companyMessage",
        saveMutationText = "mutation UpsertCompanyMessage(\$input: CompanyMessageInput!) {\n  upsertCompanyMessage(input: \$input) {\n    pid\n    body\n    postedAt\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        saveField = "upsertCompanyMessage",
    ),
    // ---- The column tree ----
    NodeSpec(
        name = "",
        page = "Message",
        optgroup = "Message to everyone",
        showAdd = true,
        titleField = "Company Message",
        multiWix = "CompanyMessage",
        scalarKeyMatch = listOf("body"),
        presentation = Presentation.INLINE,
        fields = listOf(
            CompositeFieldSpec(
                webix = "body",
                path = "body",
                label = "Body",
                control = Control.TEXTAREA,
                colspan = 12,
                required = true,
            ),
        ),
        selfRef = true,
    ),
) }
