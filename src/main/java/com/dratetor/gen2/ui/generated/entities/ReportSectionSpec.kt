package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.reportPicker

/** Report Section (REPORT_SECTION) — a section of a report, holding report columns. */
val reportSectionSpec = EntitySpec(
    name = "ReportSection",
    label = "Report Section",
    checkpoint = "SCREEN_CRUD_REPORT_SECTION",
    writeCode = "REPORT_SECTION_WRITE",
    linkTable = false,
    displayFields = listOf("label"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT),
        FieldSpec("seq", "Seq", Control.INTEGER, editable = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true),
        FieldSpec("overPath", "Over Path", Control.TEXT, editable = true),
        FieldSpec("groupBy", "Group By", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("report", "Report", Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "seq", label = "Seq", sortKey = "SEQ", filterKey = "SEQ"),
        ColumnSpec(key = "label", label = "Label", sortKey = "LABEL", filterKey = "LABEL"),
        ColumnSpec(key = "overPath", label = "Over Path", sortKey = "OVER_PATH", filterKey = "OVER_PATH"),
        ColumnSpec(key = "groupBy", label = "Group By", sortKey = "GROUP_BY", filterKey = "GROUP_BY"),
        ColumnSpec(key = "report", label = "Report"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "report", label = "Report", kind = RelationKind.FOREIGN_KEY, target = "Report", targetLabel = "Report", displayFields = listOf("code"), nullable = true, picker = reportPicker),
        RelationshipSpec(name = "reportColumns", label = "Report Columns", kind = RelationKind.ONE_TO_MANY, target = "ReportColumn", targetLabel = "Report Column", displayFields = listOf("name"), nullable = true, linkMember = "REPORT_SECTION", inverseField = "reportSection"),
    ),
    emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "reportSection",
    listField = "reportSections",
    searchField = "searchReportSections",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReportSection",
    deleteField = "deleteReportSection",
    documents = Documents(
        search = """query ReportSectionSearch(${'$'}request: ReportSectionSearchRequestInput!) {
  searchReportSections(request: ${'$'}request) {
    rows {
      pid
      seq
      label
      overPath
      groupBy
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
        get = """query ReportSectionGet(${'$'}pid: ID!) {
  reportSection(pid: ${'$'}pid) {
    pid
    seq
    label
    overPath
    groupBy
    lck
    report {
      pid
      code
    }
  }
}""",
        upsert = """mutation UpsertReportSection(${'$'}input: ReportSectionInput!) {
  upsertReportSection(input: ${'$'}input) {
    pid
    seq
    label
    overPath
    groupBy
    lck
    report {
      pid
      code
    }
  }
}""",
        delete = """mutation DeleteReportSection(${'$'}pid: ID!) {
  deleteReportSection(pid: ${'$'}pid)
}""",
    ),
)
