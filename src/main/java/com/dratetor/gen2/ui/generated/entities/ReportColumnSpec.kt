package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.reportSectionPicker

/** Report Column (REPORT_COLUMN) — one column of a report section. */
val reportColumnSpec = EntitySpec(
    name = "ReportColumn",
    displayName = "Report Column",
    uiScreenKey = "SCREEN_CRUD_REPORT_COLUMN",
    permissionHint = "REPORT_COLUMN_WRITE",
    persisted = false,
    keyFields = listOf("name"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, include = true),
        FieldSpec("seq", "Seq", Control.INTEGER, editable = true, include = true),
        FieldSpec("name", "Name", Control.TEXT, editable = true, include = true),
        FieldSpec("fieldPath", "Field Path", Control.TEXT, editable = true, include = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true, include = true),
        FieldSpec("width", "Width", Control.INTEGER, editable = true),
        FieldSpec("align", "Align", Control.TEXT, editable = true),
        FieldSpec("format", "Format", Control.TEXT, editable = true),
        FieldSpec("aggregate", "Aggregate", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("reportSection", "Report Section", Control.REFERENCE, include = true, isReferencePath = true),
    ),
    columns = listOf(
        ColumnSpec(field = "seq", header = "Seq", i18nKey = "SEQ", lovDomain = "SEQ"),
        ColumnSpec(field = "name", header = "Name", i18nKey = "NAME", lovDomain = "NAME"),
        ColumnSpec(field = "fieldPath", header = "Field Path", i18nKey = "FIELD_PATH", lovDomain = "FIELD_PATH"),
        ColumnSpec(field = "label", header = "Label", i18nKey = "LABEL", lovDomain = "LABEL"),
        ColumnSpec(field = "width", header = "Width", i18nKey = "WIDTH", lovDomain = "WIDTH"),
        ColumnSpec(field = "align", header = "Align", i18nKey = "ALIGN", lovDomain = "ALIGN"),
    ),
    relationships = listOf(
        RelationshipSpec(property = "reportSection", name = "Report Section", kind = RelationKind.FOREIGN_KEY, targetEntity = "ReportSection", targetQuery = "Report Section", displayPaths = listOf("label"), required = false, pickerScreen = reportSectionPicker),
    ),
    emptyList(),
    labelCandidates = emptyList(),
    versioned = false,
    queryGet = "reportColumn",
    queryPage = "reportColumns",
    queryPage_search = "searchReportColumns",
    searchPayload = "request",
    searchVersioned = false,
    mutationUpsert = "upsertReportColumn",
    mutationDelete = "deleteReportColumn",
    documents = Documents(
        listSearch = """query ReportColumnSearch(${'$'}request: ReportColumnSearchRequestInput!) {
  searchReportColumns(request: ${'$'}request) {
    rows {
      pid
      seq
      name
      fieldPath
      label
      width
      align
      format
      aggregate
      lck
      reportSection {
        pid
        label
      }
    }
    totalRows
  }
}""",
        listPage = null,
        getByKey = """query ReportColumnGet(${'$'}pid: ID!) {
  reportColumn(pid: ${'$'}pid) {
    pid
    seq
    name
    fieldPath
    label
    width
    align
    format
    aggregate
    lck
    reportSection {
      pid
      label
    }
  }
}""",
        upsert = """mutation UpsertReportColumn(${'$'}input: ReportColumnInput!) {
  upsertReportColumn(input: ${'$'}input) {
    pid
    seq
    name
    fieldPath
    label
    width
    align
    format
    aggregate
    lck
    reportSection {
      pid
      label
    }
  }
}""",
        delete = """mutation DeleteReportColumn(${'$'}pid: ID!) {
  deleteReportColumn(pid: ${'$'}pid)
}""",
    ),
)
