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
    displayName = "Report Param",
    uiScreenKey = "SCREEN_CRUD_REPORT_PARAM",
    permissionHint = "REPORT_PARAM_WRITE",
    persisted = false,
    keyFields = listOf("name"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, include = true),
        FieldSpec("seq", "Seq", Control.INTEGER, editable = true, include = true),
        FieldSpec("name", "Name", Control.TEXT, editable = true, include = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true, include = true),
        FieldSpec("kind", "Kind", Control.TEXT, editable = true, include = true),
        FieldSpec("targetEntity", "Target Entity", Control.TEXT, editable = true),
        FieldSpec("boundPath", "Bound Path", Control.TEXT, editable = true, include = true),
        FieldSpec("required", "Required", Control.CHECKBOX, editable = true, include = true),
        FieldSpec("dflt", "Dflt", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("report", "Report", Control.REFERENCE, include = true, isReferencePath = true),
    ),
    columns = listOf(
        ColumnSpec(field = "seq", header = "Seq", i18nKey = "SEQ", lovDomain = "SEQ"),
        ColumnSpec(field = "name", header = "Name", i18nKey = "NAME", lovDomain = "NAME"),
        ColumnSpec(field = "label", header = "Label", i18nKey = "LABEL", lovDomain = "LABEL"),
        ColumnSpec(field = "kind", header = "Kind", i18nKey = "KIND", lovDomain = "KIND"),
        ColumnSpec(field = "targetEntity", header = "Target Entity", i18nKey = "TARGET_ENTITY", lovDomain = "TARGET_ENTITY"),
        ColumnSpec(field = "boundPath", header = "Bound Path", i18nKey = "BOUND_PATH", lovDomain = "BOUND_PATH"),
    ),
    relationships = listOf(
        RelationshipSpec(property = "report", name = "Report", kind = RelationKind.FOREIGN_KEY, targetEntity = "Report", targetQuery = "Report", displayPaths = listOf("code"), required = false, pickerScreen = reportPicker),
    ),
    emptyList(),
    labelCandidates = emptyList(),
    versioned = false,
    queryGet = "reportParam",
    queryPage = "reportParams",
    queryPage_search = "searchReportParams",
    searchPayload = "request",
    searchVersioned = false,
    mutationUpsert = "upsertReportParam",
    mutationDelete = "deleteReportParam",
    documents = Documents(
        listSearch = """query ReportParamSearch(${'$'}request: ReportParamSearchRequestInput!) {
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
        listPage = null,
        getByKey = """query ReportParamGet(${'$'}pid: ID!) {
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
