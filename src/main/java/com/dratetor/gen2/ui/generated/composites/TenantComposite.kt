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

val tenantComposite: CompositeSpec by lazy { CompositeSpec(
    name = "Tenant",
    label = "Tenant",
    menuLabel = "Tenants",
    checkpoint = "SCREEN_COMPOSITE_TENANT",
    root = "Tenant",
    rootLabel = "Tenant",
    tenantRelation = null,
    tenantField = "code",
    singular = false,
    importable = true,
    create = false,
    list = CompositeListSpec(
        columns = listOf(ColumnSpec("code", "Tenant Code", "CODE", "CODE"), ColumnSpec("status", "Status", "STATUS", "STATUS"), ColumnSpec("soho", "Business"), ColumnSpec("parentTenant.code", "Parent Tenant Code", "PARENT_TENANT__CODE", "PARENT_TENANT__CODE")),
        document = """query TenantSearch(${'$'}request: TenantSearchRequestInput!) {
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
    reports = listOf(),
    seeds = listOf(),
    readOnlyWhen = listOf(),
    flow = null,
    documents = CompositeDocuments(get = """query TenantGet(${'$'}pid: ID!) {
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
}""", getField = "tenant", upsert = """mutation UpsertTenant(${'$'}input: TenantInput!) {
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
    node = NodeSpec(
        path = "",
        label = "Tenant",
        heading = "Tenant",
        entity = "Tenant",
        entityLabel = "Tenant",
        displayFields = listOf("code"),
        presentation = Presentation.INLINE,
        component = "TenantSecurity",
        fields = listOf(
            CompositeFieldSpec("code", "code", "Tenant Code", Control.TEXT, required = true, span = 4, readOnly = true),
            CompositeFieldSpec("status", "status", "Status", Control.CHOICE, span = 4, options = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
            CompositeFieldSpec("parentTenant", "parentTenant", "Parent Tenant", Control.REFERENCE, span = 4, relationship = RelationshipSpec(name = "parentTenant", label = "Parent Tenant",kind = RelationKind.FOREIGN_KEY, target = "Tenant", targetLabel = "Tenant", displayFields = listOf("code"), nullable = true, picker = tenantPicker)),
            CompositeFieldSpec("createdBy", "createdBy", "Created By", Control.REFERENCE, span = 4, readOnly = true, relationship = RelationshipSpec(name = "createdBy", label = "Created By",kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, picker = appUserPicker)),
        ),
        children = listOf(
            NodeSpec(
                path = "soho", label = "Business Details", entity = "Soho", entityLabel = "Soho", displayFields = listOf("fname", "sname", "busName"), presentation = Presentation.INLINE, modes = listOf(NodeMode.CREATE), 
                fields = listOf(
                    CompositeFieldSpec("soho.busName", "busName", "Business Name", Control.TEXT, required = true, span = 6),
                    CompositeFieldSpec("soho.fname", "fname", "First Name", Control.TEXT, span = 3),
                    CompositeFieldSpec("soho.sname", "sname", "Surname", Control.TEXT, span = 3),
                ),
                children = listOf(
                    NodeSpec(
                        path = "soho.contLoc", label = "Contact Details", entity = "ContactLocation", entityLabel = "Contact Location", displayFields = listOf("name"), presentation = Presentation.INLINE, modes = listOf(NodeMode.CREATE), 
                        fields = listOf(
                            CompositeFieldSpec("soho.contLoc.name", "name", "Contact Name", Control.TEXT, required = true, span = 6),
                            CompositeFieldSpec("soho.contLoc.email", "email", "Email", Control.TEXT, span = 6),
                        ),
                        read = NodeRead(document = """query TenantSohoContLocGet(${'$'}pid: ID!) {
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
}""", field = "tenant", arg = "pid", anchor = "", path = listOf("soho", "contLoc")),
                    ),
                ),
                read = NodeRead(document = """query TenantSohoGet(${'$'}pid: ID!) {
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
}""", field = "tenant", arg = "pid", anchor = "", path = listOf("soho")),
            ),
            NodeSpec(
                path = "appusers", label = "Users", entity = "AppUser", entityLabel = "App User", displayFields = listOf("username"), presentation = Presentation.TABLE, relationship = "appusers",
            ),
        ),
    ),
) }
