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
    displayName = "Report Section",
    uiScreenKey = "SCREEN_CRUD_REPORT_SECTION",
    permissionHint = "REPORT_SECTION_WRITE",
    persisted = false,
    keyFields = listOf("label"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, include = true),
        FieldSpec("seq", "Seq", Control.INTEGER, editable = true, include = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true, include = true),
        FieldSpec("overPath", "Over Path", Control.TEXT, editable = true),
        FieldSpec("groupBy", "Group By", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("report", "Report", Control.REFERENCE, include = true, isReferencePath = true),
    ),
    columns = listOf(
        ColumnSpec(field = "seq", header = "Seq", i18nKey = "SEQ", lovDomain = "SEQ"),
        ColumnSpec(field = "label", header = "Label", i18nKey = "LABEL", lovDomain = "LABEL"),
        ColumnSpec(field = "overPath", header = "Over Path", i18nKey = "OVER_PATH", lovDomain = "OVER_PATH"),
        ColumnSpec(field = "groupBy", header = "Group By", i18nKey = "GROUP_BY", lovDomain = "GROUP_BY"),
        ColumnSpec(field = "report", header = "Report"),
    ),
    relationships = listOf(
        RelationshipSpec(property = "report", name = "Report", kind = RelationKind.FOREIGN_KEY, targetEntity = "Report", targetQuery = "Report", displayPaths = listOf("code"), required = false, pickerScreen = reportPicker),
        RelationshipSpec(property = "reportColumns", name = "Report Columns", kind = RelationKind.ONE_TO_MANY, targetEntity = "ReportColumn", targetQuery = "Report Column", displayPaths = listOf("name"), required = false, inversePath = "REPORT_SECTION", inverseProperty = "reportSection", children = true),
    ),
    emptyList(),
    labelCandidates = emptyList(),
    versioned = false,
    queryGet = "reportSection",
    queryPage = "reportSections",
    queryPage_search = "searchReportSections",
    searchPayload = "request",
    searchVersioned = false,
    mutationUpsert = "upsertReportSection",
    mutationDelete = "deleteReportSection",
    documents = Documents(
        listSearch = """query ReportSectionSearch(${'$'}request: ReportSectionSearchRequestInput!) {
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
        listPage = null,
        getByKey = """query ReportSectionGet(${'$'}pid: ID!) {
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
