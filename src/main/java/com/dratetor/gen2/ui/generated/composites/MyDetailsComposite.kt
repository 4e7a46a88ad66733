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

val myDetailsComposite: CompositeSpec by lazy { CompositeSpec(
    name = "MyDetails",
    label = "My Details",
    menuLabel = "My Details",
    checkpoint = "SCREEN_COMPOSITE_MY_DETAILS",
    root = "AppUser",
    rootLabel = "App User",
    tenantRelation = null,
    tenantField = "code",
    singular = true,
    importable = false,
    create = false,
    list = null,
    actions = listOf(),
    reports = listOf(),
    seeds = listOf(),
    readOnlyWhen = listOf(),
    flow = null,
    documents = CompositeDocuments(get = """query AppUserGet(${'$'}pid: ID!) {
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
}""", getField = "appUser", upsert = """mutation UpsertAppUser(${'$'}input: AppUserInput!) {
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
    node = NodeSpec(
        path = "",
        label = "My Details",
        heading = "Account",
        entity = "AppUser",
        entityLabel = "App User",
        displayFields = listOf("username"),
        presentation = Presentation.INLINE,
        fields = listOf(
            CompositeFieldSpec("username", "username", "Username", Control.TEXT, required = true, span = 4, readOnly = true),
            CompositeFieldSpec("email", "email", "Email (sign-in)", Control.TEXT, span = 5, readOnly = true),
            CompositeFieldSpec("status", "status", "Status", Control.CHOICE, span = 3, readOnly = true, options = listOf(FieldOption("DRAFT", "DRAFT"), FieldOption("ACTIVE", "ACTIVE"), FieldOption("SUSPENDED", "SUSPENDED"), FieldOption("ARCHIVED", "ARCHIVED"), FieldOption("DELETED", "DELETED"))),
            CompositeFieldSpec("createdBy", "createdBy", "Created By", Control.REFERENCE, span = 4, readOnly = true, relationship = RelationshipSpec(name = "createdBy", label = "Created By",kind = RelationKind.FOREIGN_KEY, target = "AppUser", targetLabel = "App User", displayFields = listOf("username"), nullable = true, picker = appUserPicker)),
        ),
        children = listOf(
            NodeSpec(
                path = "config", label = "Preferences", entity = "AppUserConfig", entityLabel = "App User Config", displayFields = listOf("pid"), presentation = Presentation.INLINE, modes = listOf(NodeMode.CREATE), 
                fields = listOf(
                    CompositeFieldSpec("config.theme", "theme", "Theme", Control.INTEGER, span = 4, options = listOf(FieldOption("1", "Professional"), FieldOption("2", "Business"), FieldOption("3", "Expressive"), FieldOption("4", "Northstar"), FieldOption("5", "Blush"), FieldOption("6", "Midnight Rose"))),
                    CompositeFieldSpec("config.expertMode", "expertMode", "Expert Mode", Control.CHECKBOX, span = 4),
                ),
                read = NodeRead(document = """query MyDetailsConfigGet(${'$'}pid: ID!) {
  appUser(pid: ${'$'}pid) {
    pid
    config {
      pid
      theme
      expertMode
      lck
    }
  }
}""", field = "appUser", arg = "pid", anchor = "", path = listOf("config")),
            ),
            NodeSpec(
                path = "soho", label = "Personal Details", entity = "Soho", entityLabel = "Soho", displayFields = listOf("fname", "sname", "busName"), presentation = Presentation.INLINE, modes = listOf(NodeMode.CREATE), 
                fields = listOf(
                    CompositeFieldSpec("soho.fname", "fname", "First Name", Control.TEXT, span = 4),
                    CompositeFieldSpec("soho.sname", "sname", "Surname", Control.TEXT, required = true, span = 4),
                ),
                children = listOf(
                    NodeSpec(
                        path = "soho.contLoc", label = "Contact Details", entity = "ContactLocation", entityLabel = "Contact Location", displayFields = listOf("name"), presentation = Presentation.INLINE, modes = listOf(NodeMode.CREATE), 
                        fields = listOf(
                            CompositeFieldSpec("soho.contLoc.name", "name", "Contact Name", Control.TEXT, required = true, span = 6),
                            CompositeFieldSpec("soho.contLoc.email", "email", "Email", Control.TEXT, span = 6),
                        ),
                        read = NodeRead(document = """query MyDetailsSohoContLocGet(${'$'}pid: ID!) {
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
}""", field = "appUser", arg = "pid", anchor = "", path = listOf("soho", "contLoc")),
                    ),
                ),
                read = NodeRead(document = """query MyDetailsSohoGet(${'$'}pid: ID!) {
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
}""", field = "appUser", arg = "pid", anchor = "", path = listOf("soho")),
            ),
        ),
    ),
) }
