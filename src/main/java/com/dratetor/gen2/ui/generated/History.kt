package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.data.HistorySpec

/**
 * arg and field must match the $request variable and the searchAuditHeaders field named
 * in the query text.
 */
val historySpec: HistorySpec = HistorySpec(
    document = "query History(\$request: AuditHeaderSearchRequestInput!) {\n  searchAuditHeaders(request: \$request) {\n    totalRows\n    rows {\n      pid tstamp txn action entity refPid actor actorKind via\n      auditLines { field oldValue newValue }\n    }\n  }\n}",
    field = "searchAuditHeaders",
    arg = "request",
    byRow = "REF_PID",
    byTxn = "TXN",
    byMoment = "TSTAMP",
)
