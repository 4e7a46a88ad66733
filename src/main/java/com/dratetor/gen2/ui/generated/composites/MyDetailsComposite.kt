package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.NodeMode
import com.dratetor.gen2.ui.composite.NodeRead
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker

// GENERATED — composite screen "MyDetails". Do not edit by hand.

val MyDetailsComposite: CompositeSpec by lazy { CompositeSpec(
    page = "MyDetails",
    title = "My Details",
    navLabel = "My Details",
    screenConstant = "SCREEN_COMPOSITE_MY_DETAILS",
    aggregateRoot = "AppUser",
    singularLabel = "App User",
    tenantFilterPath = null,
    labelPath = "code",
    isHeroOne = true,
    supportsExport = false,
    imperativeCreate = false,
    list = null,
    actions = listOf(),
    exportFormats = listOf(),
    exportColumns = listOf(),
    fieldActions = listOf(),
    workflow = null,
    documents = CompositeDocuments(queryDoc = """query AppUserGet(${'$'}pid: ID!) {
  appUser(pid: ${'$'}pid) {
    pid
    username
    email
    status
    twoFactorRequired
    lck
    createdBy {
      pid
      username
    }
    config {
      pid
    }
    soho {
      pid
      fname
      sname
      busName
    }
  }
}""", rootField = "appUser", upsertDoc = """mutation UpsertAppUser(${'$'}input: AppUserInput!) {
  upsertAppUser(input: ${'$'}input) {
    pid
    username
    email
    status
    twoFactorRequired
    lck
    createdBy {
      pid
      username
    }
    config {
      pid
    }
    soho {
      pid
      fname
      sname
      busName
    }
  }
}""", upsertField = "upsertAppUser"),
    root = NodeSpec(
        path = "",
        section = "My Details",
        sectionSub = "Account",
        typeName = "AppUser",
        simpleName = "App User",
        labelFields = listOf("username"),
        defaultPresentation = Presentation.INLINE,
        isRoot = true,
        fields = listOf(
            CompositeFieldSpec("username", "username", "Username", Control.TEXT, required = true, colSpan = 4, readOnly = true),
            CompositeFieldSpec("email", "email", "Email (sign-in)", Control.TEXT, colSpan = 5, readOnly = true),
            CompositeFieldSpec("status", "status", "Status", Control.CHOICE, colSpan = 3, readOnly = true, fieldOptions = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
            CompositeFieldSpec("createdBy", "createdBy", "Created By", Control.REFERENCE, colSpan = 4, readOnly = true, hidden = true, relationship = RelationshipSpec(fieldName = "createdBy", label = "Created By",kind = RelationKind.FOREIGN_KEY, targetType = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, form = appUserPicker)),
        ),
        children = listOf(
            NodeSpec(
                path = "config", section = "Preferences", typeName = "AppUserConfig", simpleName = "App User Config", labelFields = listOf("pid"), defaultPresentation = Presentation.INLINE, allowedModes = listOf(NodeMode.CREATE), nested = true,
                fields = listOf(
                    CompositeFieldSpec("config.theme", "theme", "Theme", Control.INTEGER, colSpan = 4, fieldOptions = listOf(FieldOption("1", "Professional"), FieldOption("2", "Business"), FieldOption("3", "Expressive"), FieldOption("4", "Northstar"), FieldOption("5", "Blush"), FieldOption("6", "Midnight Rose"))),
                    CompositeFieldSpec("config.expertMode", "expertMode", "Expert Mode", Control.CHECKBOX, colSpan = 4),
                ),
                read = NodeRead(queryDoc = """query MyDetailsConfigGet(${'$'}pid: ID!) {
  appUser(pid: ${'$'}pid) {
    pid
    config {
      pid
      theme
      expertMode
      lck
    }
  }
}""", rootField = "appUser", idVar = "pid", parentVar = "", selectionPath = listOf("config")),
            ),
            NodeSpec(
                path = "soho", section = "Personal Details", typeName = "Soho", simpleName = "Soho", labelFields = listOf("fname", "sname", "busName"), defaultPresentation = Presentation.INLINE, allowedModes = listOf(NodeMode.CREATE), nested = true,
                fields = listOf(
                    CompositeFieldSpec("soho.fname", "fname", "First Name", Control.TEXT, colSpan = 4),
                    CompositeFieldSpec("soho.sname", "sname", "Surname", Control.TEXT, required = true, colSpan = 4),
                ),
                children = listOf(
                    NodeSpec(
                        path = "soho.contLoc", section = "Contact Details", typeName = "ContactLocation", simpleName = "Contact Location", labelFields = listOf("name"), defaultPresentation = Presentation.INLINE, allowedModes = listOf(NodeMode.CREATE), nested = true,
                        fields = listOf(
                            CompositeFieldSpec("soho.contLoc.name", "name", "Contact Name", Control.TEXT, required = true, colSpan = 6),
                            CompositeFieldSpec("soho.contLoc.email", "email", "Email", Control.TEXT, colSpan = 6),
                        ),
                        read = NodeRead(queryDoc = """query MyDetailsSohoContLocGet(${'$'}pid: ID!) {
  appUser(pid: ${'$'}pid) {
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
}""", rootField = "appUser", idVar = "pid", parentVar = "", selectionPath = listOf("soho", "contLoc")),
                    ),
                ),
                read = NodeRead(queryDoc = """query MyDetailsSohoGet(${'$'}pid: ID!) {
  appUser(pid: ${'$'}pid) {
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
}""", rootField = "appUser", idVar = "pid", parentVar = "", selectionPath = listOf("soho")),
            ),
        ),
    ),
) }
