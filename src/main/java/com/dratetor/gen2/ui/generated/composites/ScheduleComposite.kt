package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.FieldOption
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control

// GENERATED — composite screen "Schedule". Do not edit by hand.

val scheduleComposite: CompositeSpec by lazy { CompositeSpec(
    name = "Schedule",
    label = "Meeting or event",
    menuLabel = "Schedule",
    checkpoint = "SCREEN_COMPOSITE_SCHEDULE",
    root = "CalendarEvent",
    rootLabel = "Calendar Event",
    tenantRelation = "tenant",
    tenantField = "code",
    singular = false,
    importable = true,
    create = false,
    list = CompositeListSpec(
        columns = listOf(ColumnSpec("startsAt", "Starts", "STARTS_AT", "STARTS_AT"), ColumnSpec("endsAt", "Ends", "ENDS_AT", "ENDS_AT"), ColumnSpec("title", "Title", "TITLE", "TITLE"), ColumnSpec("kind", "Kind", "KIND", "KIND"), ColumnSpec("location", "Location", "LOCATION", "LOCATION"), ColumnSpec("createdBy.username", "Created By Username")),
        document = """query CalendarEventSearch(${'$'}request: CalendarEventSearchRequestInput!) {
  searchCalendarEvents(request: ${'$'}request) {
    rows {
      pid
      title
      kind
      startsAt
      endsAt
      location
      description
      lck
      createdBy {
        pid
        username
      }
      tenant {
        pid
        code
      }
      createdBy {
        pid
        username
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
    documents = CompositeDocuments(get = """query CalendarEventGet(${'$'}pid: ID!) {
  calendarEvent(pid: ${'$'}pid) {
    pid
    title
    kind
    startsAt
    endsAt
    location
    description
    lck
    createdBy {
      pid
      username
    }
    tenant {
      pid
      code
    }
  }
}""", getField = "calendarEvent", upsert = """mutation UpsertCalendarEvent(${'$'}input: CalendarEventInput!) {
  upsertCalendarEvent(input: ${'$'}input) {
    pid
    title
    kind
    startsAt
    endsAt
    location
    description
    lck
    createdBy {
      pid
      username
    }
    tenant {
      pid
      code
    }
  }
}""", upsertField = "upsertCalendarEvent"),
    node = NodeSpec(
        path = "",
        label = "Meeting or event",
        heading = "Details",
        entity = "CalendarEvent",
        entityLabel = "Calendar Event",
        displayFields = listOf("title"),
        presentation = Presentation.INLINE,
        tenantOwned = true,
        fields = listOf(
            CompositeFieldSpec("title", "title", "Title", Control.TEXT, required = true, span = 6),
            CompositeFieldSpec("kind", "kind", "Kind", Control.TEXT, required = true, span = 3, options = listOf(FieldOption("MEETING", "MEETING"), FieldOption("EVENT", "EVENT"))),
            CompositeFieldSpec("startsAt", "startsAt", "Starts", Control.DATETIME, required = true, span = 3),
            CompositeFieldSpec("endsAt", "endsAt", "Ends", Control.DATETIME, required = true, span = 3),
            CompositeFieldSpec("location", "location", "Location", Control.TEXT, span = 9),
            CompositeFieldSpec("description", "description", "Description", Control.TEXTAREA, span = 12),
        ),
        children = listOf(
            NodeSpec(
                path = "calendarEventAttendees", label = "Invited", entity = "CalendarEventAttendee", entityLabel = "Calendar Event Attendee", displayFields = listOf("name"), presentation = Presentation.TABLE, relationship = "calendarEventAttendees", tenantOwned = true,
            ),
        ),
    ),
) }
