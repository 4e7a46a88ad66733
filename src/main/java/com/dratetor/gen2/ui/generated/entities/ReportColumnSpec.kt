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
    label = "Report Column",
    checkpoint = "SCREEN_CRUD_REPORT_COLUMN",
    writeCode = "REPORT_COLUMN_WRITE",
    linkTable = false,
    displayFields = listOf("name"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT),
        FieldSpec("seq", "Seq", Control.INTEGER, editable = true),
        FieldSpec("name", "Name", Control.TEXT, editable = true),
        FieldSpec("fieldPath", "Field Path", Control.TEXT, editable = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true),
        FieldSpec("width", "Width", Control.INTEGER, editable = true),
        FieldSpec("align", "Align", Control.TEXT, editable = true),
        FieldSpec("format", "Format", Control.TEXT, editable = true),
        FieldSpec("aggregate", "Aggregate", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("reportSection", "Report Section", Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "seq", label = "Seq", sortKey = "SEQ", filterKey = "SEQ"),
        ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
        ColumnSpec(key = "fieldPath", label = "Field Path", sortKey = "FIELD_PATH", filterKey = "FIELD_PATH"),
        ColumnSpec(key = "label", label = "Label", sortKey = "LABEL", filterKey = "LABEL"),
        ColumnSpec(key = "width", label = "Width", sortKey = "WIDTH", filterKey = "WIDTH"),
        ColumnSpec(key = "align", label = "Align", sortKey = "ALIGN", filterKey = "ALIGN"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "reportSection", label = "Report Section", kind = RelationKind.FOREIGN_KEY, target = "ReportSection", targetLabel = "Report Section", displayFields = listOf("label"), nullable = true, picker = reportSectionPicker),
    ),
    emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "reportColumn",
    listField = "reportColumns",
    searchField = "searchReportColumns",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReportColumn",
    deleteField = "deleteReportColumn",
    documents = Documents(
        search = """query ReportColumnSearch(${'$'}request: ReportColumnSearchRequestInput!) {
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
        list = null,
        get = """query ReportColumnGet(${'$'}pid: ID!) {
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
