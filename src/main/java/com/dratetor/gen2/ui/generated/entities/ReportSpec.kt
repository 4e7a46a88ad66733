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
    displayName = "Report",
    uiScreenKey = "SCREEN_CRUD_REPORT",
    permissionHint = "REPORT_WRITE",
    persisted = false,
    keyFields = listOf("code"),
    fields = listOf(
        FieldSpec("pid", "Pid", Control.TEXT, include = true),
        FieldSpec("code", "Code", Control.TEXT, editable = true, include = true),
        FieldSpec("label", "Label", Control.TEXT, editable = true, include = true),
        FieldSpec("rootEntity", "Root Entity", Control.TEXT, editable = true, include = true),
        FieldSpec("overlayRef", "Overlay Ref", Control.TEXT, editable = true),
        FieldSpec("lck", "Lck", Control.INTEGER),
        FieldSpec("tenant", "Tenant", Control.REFERENCE, isReferencePath = true, reference = true),
    ),
    columns = listOf(
        ColumnSpec(field = "code", header = "Code", i18nKey = "CODE", lovDomain = "CODE"),
        ColumnSpec(field = "label", header = "Label", i18nKey = "LABEL", lovDomain = "LABEL"),
        ColumnSpec(field = "rootEntity", header = "Root Entity", i18nKey = "ROOT_ENTITY", lovDomain = "ROOT_ENTITY"),
        ColumnSpec(field = "overlayRef", header = "Overlay Ref", i18nKey = "OVERLAY_REF", lovDomain = "OVERLAY_REF"),
    ),
    relationships = listOf(
        RelationshipSpec(property = "tenant", name = "Tenant", kind = RelationKind.FOREIGN_KEY, targetEntity = "Tenant", targetQuery = "Tenant", displayPaths = listOf("code"), required = true, pickerScreen = tenantPicker),
        RelationshipSpec(property = "reportParams", name = "Report Params", kind = RelationKind.ONE_TO_MANY, targetEntity = "ReportParam", targetQuery = "Report Param", displayPaths = listOf("name"), required = false, inversePath = "REPORT", inverseProperty = "report", children = true),
        RelationshipSpec(property = "reportSections", name = "Report Sections", kind = RelationKind.ONE_TO_MANY, targetEntity = "ReportSection", targetQuery = "Report Section", displayPaths = listOf("label"), required = false, inversePath = "REPORT", inverseProperty = "report", children = true),
    ),
    emptyList(),
    labelCandidates = emptyList(),
    versioned = false,
    queryGet = "report",
    queryPage = "reports",
    queryPage_search = "searchReports",
    searchPayload = "request",
    searchVersioned = false,
    mutationUpsert = "upsertReport",
    mutationDelete = "deleteReport",
    documents = Documents(
        listSearch = """query ReportSearch(${'$'}request: ReportSearchRequestInput!) {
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
        listPage = null,
        getByKey = """query ReportGet(${'$'}pid: ID!) {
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
