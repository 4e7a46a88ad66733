package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.reportPicker

/** Report Param (REPORT_PARAM) — an input parameter of a report. */
val reportParamSpec = EntitySpec(
    name = "ReportParam",
    label = "Report Param",
    checkpoint = "SCREEN_CRUD_REPORT_PARAM",
    writeCode = "REPORT_PARAM_WRITE",
    linkTable = false,
    displayFields = listOf("name"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT),
        FieldSpec("seq", "Seq", Control.INTEGER, editable = true),
        FieldSpec("name", "Name", Control.TEXT, editable = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true),
        FieldSpec("kind", "Kind", Control.TEXT, editable = true),
        FieldSpec("targetEntity", "Target Entity", Control.TEXT, editable = true),
        FieldSpec("boundPath", "Bound Path", Control.TEXT, editable = true),
        FieldSpec("required", "Required", Control.CHECKBOX, editable = true),
        FieldSpec("dflt", "Dflt", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("report", "Report", Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "seq", label = "Seq", sortKey = "SEQ", filterKey = "SEQ"),
        ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
        ColumnSpec(key = "label", label = "Label", sortKey = "LABEL", filterKey = "LABEL"),
        ColumnSpec(key = "kind", label = "Kind", sortKey = "KIND", filterKey = "KIND"),
        ColumnSpec(key = "targetEntity", label = "Target Entity", sortKey = "TARGET_ENTITY", filterKey = "TARGET_ENTITY"),
        ColumnSpec(key = "boundPath", label = "Bound Path", sortKey = "BOUND_PATH", filterKey = "BOUND_PATH"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "report", label = "Report", kind = RelationKind.FOREIGN_KEY, target = "Report", targetLabel = "Report", displayFields = listOf("code"), nullable = true, picker = reportPicker),
    ),
    emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "reportParam",
    listField = "reportParams",
    searchField = "searchReportParams",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReportParam",
    deleteField = "deleteReportParam",
    documents = Documents(
        search = """query ReportParamSearch(${'$'}request: ReportParamSearchRequestInput!) {
  searchReportParams(request: ${'$'}request) {
    rows {
      pid
      seq
      name
      label
      kind
      targetEntity
      boundPath
      required
      dflt
      lck
      report {
        pid
        code
      }
    }
    totalRows
  }
}""",
        list = null,
        get = """query ReportParamGet(${'$'}pid: ID!) {
  reportParam(pid: ${'$'}pid) {
    pid
    seq
    name
    label
    kind
    targetEntity
    boundPath
    required
    dflt
    lck
    report {
      pid
      code
    }
  }
}""",
        upsert = """mutation UpsertReportParam(${'$'}input: ReportParamInput!) {
  upsertReportParam(input: ${'$'}input) {
    pid
    seq
    name
    label
    kind
    targetEntity
    boundPath
    required
    dflt
    lck
    report {
      pid
      code
    }
  }
}""",
        delete = """mutation DeleteReportParam(${'$'}pid: ID!) {
  deleteReportParam(pid: ${'$'}pid)
}""",
    ),
)
