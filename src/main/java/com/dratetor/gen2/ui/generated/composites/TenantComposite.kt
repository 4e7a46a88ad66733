package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.NodeMode
import com.dratetor.gen2.ui.composite.NodeRead
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.tenantPicker

// GENERATED — composite screen "Tenant". Do not edit by hand.

val TenantComposite: CompositeSpec by lazy { CompositeSpec(
    page = "Tenant",
    title = "Tenant",
    navLabel = "Tenants",
    screenConstant = "SCREEN_COMPOSITE_TENANT",
    aggregateRoot = "Tenant",
    singularLabel = "Tenant",
    tenantFilterPath = null,
    labelPath = "code",
    isHeroOne = false,
    supportsExport = true,
    imperativeCreate = false,
    list = CompositeListSpec(
        columns = listOf(ColumnSpec("code", "Tenant Code", "CODE", "CODE"), ColumnSpec("status", "Status", "STATUS", "STATUS"), ColumnSpec("soho", "Business"), ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE")),
        queryDoc = """query TenantSearch(${'$'}request: TenantSearchRequestInput!) {
  searchTenants(request: ${'$'}request) {
    rows {
      pid
      code
      status
      twoFactorRequired
      lck
      createdBy {
        pid
        username
      }
      soho {
        pid
        fname
        sname
        busName
      }
      parentTenant {
        pid
        code
      }
    }
    totalRows
  }
}""",
    ),
    actions = listOf(),
    exportFormats = listOf(),
    exportColumns = listOf(),
    fieldActions = listOf(),
    workflow = null,
    documents = CompositeDocuments(queryDoc = """query TenantGet(${'$'}pid: ID!) {
  tenant(pid: ${'$'}pid) {
    pid
    code
    status
    twoFactorRequired
    lck
    createdBy {
      pid
      username
    }
    soho {
      pid
      fname
      sname
      busName
    }
    parentTenant {
      pid
      code
    }
  }
}""", rootField = "tenant", upsertDoc = """mutation UpsertTenant(${'$'}input: TenantInput!) {
  upsertTenant(input: ${'$'}input) {
    pid
    code
    status
    twoFactorRequired
    lck
    createdBy {
      pid
      username
    }
    soho {
      pid
      fname
      sname
      busName
    }
    parentTenant {
      pid
      code
    }
  }
}""", upsertField = "upsertTenant"),
    root = NodeSpec(
        path = "",
        section = "Tenant",
        sectionSub = "Tenant",
        typeName = "Tenant",
        simpleName = "Tenant",
        labelFields = listOf("code"),
        defaultPresentation = Presentation.INLINE,
        isRoot = true,
        accessDomain = "TenantSecurity",
        fields = listOf(
            CompositeFieldSpec("code", "code", "Tenant Code", Control.TEXT, required = true, colSpan = 4, readOnly = true),
            CompositeFieldSpec("status", "status", "Status", Control.CHOICE, colSpan = 4, fieldOptions = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
            CompositeFieldSpec("parentTenant", "parentTenant", "Parent Tenant", Control.REFERENCE, colSpan = 4, relationship = RelationshipSpec(fieldName = "parentTenant", label = "Parent Tenant",kind = RelationKind.FOREIGN_KEY, targetType = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = true, form = tenantPicker)),
            CompositeFieldSpec("createdBy", "createdBy", "Created By", Control.REFERENCE, colSpan = 4, readOnly = true, hidden = true, locationField = true, relationship = RelationshipSpec(fieldName = "createdBy", label = "Created By",kind = RelationKind.FOREIGN_KEY, targetType = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, form = appUserPicker)),
        ),
        children = listOf(
            NodeSpec(
                path = "soho", section = "Business Details", typeName = "Soho", simpleName = "Soho", labelFields = listOf("fname", "sname", "busName"), defaultPresentation = Presentation.INLINE, allowedModes = listOf(NodeMode.CREATE), nested = true,
                fields = listOf(
                    CompositeFieldSpec("soho.busName", "busName", "Business Name", Control.TEXT, required = true, colSpan = 6),
                    CompositeFieldSpec("soho.fname", "fname", "First Name", Control.TEXT, colSpan = 3),
                    CompositeFieldSpec("soho.sname", "sname", "Surname", Control.TEXT, colSpan = 3),
                ),
                children = listOf(
                    NodeSpec(
                        path = "soho.contLoc", section = "Contact Details", typeName = "ContactLocation", simpleName = "Contact Location", labelFields = listOf("name"), defaultPresentation = Presentation.INLINE, allowedModes = listOf(NodeMode.CREATE), nested = true,
                        fields = listOf(
                            CompositeFieldSpec("soho.contLoc.name", "name", "Contact Name", Control.TEXT, required = true, colSpan = 6),
                            CompositeFieldSpec("soho.contLoc.email", "email", "Email", Control.TEXT, colSpan = 6),
                        ),
                        read = NodeRead(queryDoc = """query TenantSohoContLocGet(${'$'}pid: ID!) {
  tenant(pid: ${'$'}pid) {
    pid
    soho {
      pid
      contLoc {
        pid
        name
        email
        lck
        tenant {
          pid
          code
        }
      }
    }
  }
}""", rootField = "tenant", idVar = "pid", parentVar = "", selectionPath = listOf("soho", "contLoc")),
                    ),
                ),
                read = NodeRead(queryDoc = """query TenantSohoGet(${'$'}pid: ID!) {
  tenant(pid: ${'$'}pid) {
    pid
    soho {
      pid
      fname
      sname
      busName
      lck
      contLoc {
        pid
        name
      }
      tenant {
        pid
        code
      }
    }
  }
}""", rootField = "tenant", idVar = "pid", parentVar = "", selectionPath = listOf("soho")),
            ),
            NodeSpec(
                path = "appusers", section = "Users", typeName = "AppUser", simpleName = "App User", labelFields = listOf("username"), defaultPresentation = Presentation.TABLE, nested = true, to = "appusers",
            ),
        ),
    ),
) }
