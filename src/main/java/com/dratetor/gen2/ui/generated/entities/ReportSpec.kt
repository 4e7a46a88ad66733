package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

/** Report (REPORT) — a report definition: a root entity, parameters and sections. */
val reportSpec = EntitySpec(
    name = "Report",
    label = "Report",
    checkpoint = "SCREEN_CRUD_REPORT",
    writeCode = "REPORT_WRITE",
    linkTable = false,
    displayFields = listOf("code"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT),
        FieldSpec("code", "Code", Control.TEXT, editable = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true),
        FieldSpec("rootEntity", "Root Entity", Control.TEXT, editable = true),
        FieldSpec("overlayRef", "Overlay Ref", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("tenant", "Tenant", Control.REFERENCE),
    ),
    columns = listOf(
        ColumnSpec(key = "code", label = "Code", sortKey = "CODE", filterKey = "CODE"),
        ColumnSpec(key = "label", label = "Label", sortKey = "LABEL", filterKey = "LABEL"),
        ColumnSpec(key = "rootEntity", label = "Root Entity", sortKey = "ROOT_ENTITY", filterKey = "ROOT_ENTITY"),
        ColumnSpec(key = "overlayRef", label = "Overlay Ref", sortKey = "OVERLAY_REF", filterKey = "OVERLAY_REF"),
    ),
    relationships = listOf(
        RelationshipSpec(name = "tenant", label = "Tenant", kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = false, picker = tenantPicker),
        RelationshipSpec(name = "reportParams", label = "Report Params", kind = RelationKind.ONE_TO_MANY, target = "ReportParam", targetLabel = "Report Param", displayFields = listOf("name"), nullable = true, linkMember = "REPORT", inverseField = "report"),
        RelationshipSpec(name = "reportSections", label = "Report Sections", kind = RelationKind.ONE_TO_MANY, target = "ReportSection", targetLabel = "Report Section", displayFields = listOf("label"), nullable = true, linkMember = "REPORT", inverseField = "report"),
    ),
    emptyList(),
    owned = emptyList(),
    readOnly = false,
    singleField = "report",
    listField = "reports",
    searchField = "searchReports",
    searchArg = "request",
    listNeedsTenantCode = false,
    upsertField = "upsertReport",
    deleteField = "deleteReport",
    documents = Documents(
        search = """query ReportSearch(${'$'}request: ReportSearchRequestInput!) {
  searchReports(request: ${'$'}request) {
    rows {
      pid
      code
      label
      rootEntity
      overlayRef
      lck
      tenant {
        pid
        code
      }
    }
    totalRows
  }
}""",
        list = null,
        get = """query ReportGet(${'$'}pid: ID!) {
  report(pid: ${'$'}pid) {
    pid
    code
    label
    rootEntity
    overlayRef
    lck
    tenant {
      pid
      code
    }
  }
}""",
        upsert = """mutation UpsertReport(${'$'}input: ReportInput!) {
  upsertReport(input: ${'$'}input) {
    pid
    code
    label
    rootEntity
    overlayRef
    lck
    tenant {
      pid
      code
    }
  }
}""",
        delete = """mutation DeleteReport(${'$'}pid: ID!) {
  deleteReport(pid: ${'$'}pid)
}""",
    ),
)
