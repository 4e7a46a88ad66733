package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.data.HistorySpec

/**
 * requestVar and rootField must match the $request variable and the searchAuditHeaders field named
 * in the query text.
 */
val historySpec: HistorySpec = HistorySpec(
    query = "query History(\$request: AuditHeaderSearchRequestInput!) {\n  searchAuditHeaders(request: \$request) {\n    totalRows\n    rows {\n      pid tstamp txn action entity refPid actor actorKind via\n      auditLines { field oldValue newValue }\n    }\n  }\n}",
    rootField = "searchAuditHeaders",
    requestVar = "request",
    labelField = "REF_PID",
    actorField = "TXN",
    asOfField = "TSTAMP",
)
