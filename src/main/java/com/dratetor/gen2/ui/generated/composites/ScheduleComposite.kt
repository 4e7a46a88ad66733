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

val ScheduleComposite: CompositeSpec by lazy { CompositeSpec(
    page = "Schedule",
    title = "Meeting or event",
    navLabel = "Schedule",
    screenConstant = "SCREEN_COMPOSITE_SCHEDULE",
    aggregateRoot = "CalendarEvent",
    singularLabel = "Calendar Event",
    tenantFilterPath = "tenant",
    labelPath = "code",
    isHeroOne = false,
    supportsExport = true,
    imperativeCreate = false,
    list = CompositeListSpec(
        columns = listOf(ColumnSpec("startsAt", "Starts", "STARTS_AT", "STARTS_AT"), ColumnSpec("endsAt", "Ends", "ENDS_AT", "ENDS_AT"), ColumnSpec("title", "Title", "TITLE", "TITLE"), ColumnSpec("kind", "Kind", "KIND", "KIND"), ColumnSpec("location", "Location", "LOCATION", "LOCATION"), ColumnSpec("createdBy.username", "Created By Username")),
        queryDoc = """query CalendarEventSearch(${'$'}request: CalendarEventSearchRequestInput!) {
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
    exportFormats = listOf(),
    exportColumns = listOf(),
    fieldActions = listOf(),
    workflow = null,
    documents = CompositeDocuments(queryDoc = """query CalendarEventGet(${'$'}pid: ID!) {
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
}""", rootField = "calendarEvent", upsertDoc = """mutation UpsertCalendarEvent(${'$'}input: CalendarEventInput!) {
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
    root = NodeSpec(
        path = "",
        section = "Meeting or event",
        sectionSub = "Details",
        typeName = "CalendarEvent",
        simpleName = "Calendar Event",
        labelFields = listOf("title"),
        defaultPresentation = Presentation.INLINE,
        isRoot = true,
        tenantScoped = true,
        fields = listOf(
            CompositeFieldSpec("title", "title", "Title", Control.TEXT, required = true, colSpan = 6),
            CompositeFieldSpec("kind", "kind", "Kind", Control.TEXT, required = true, colSpan = 3, fieldOptions = listOf(FieldOption("MEETING", "MEETING"), FieldOption("EVENT", "EVENT"))),
            CompositeFieldSpec("startsAt", "startsAt", "Starts", Control.DATETIME, required = true, colSpan = 3),
            CompositeFieldSpec("endsAt", "endsAt", "Ends", Control.DATETIME, required = true, colSpan = 3),
            CompositeFieldSpec("location", "location", "Location", Control.TEXT, colSpan = 9),
            CompositeFieldSpec("description", "description", "Description", Control.TEXTAREA, colSpan = 12),
        ),
        children = listOf(
            NodeSpec(
                path = "calendarEventAttendees", section = "Invited", isRoot = true, typeName = "CalendarEventAttendee", simpleName = "Calendar Event Attendee", labelFields = listOf("name"), defaultPresentation = Presentation.TABLE, nested = true, to = "calendarEventAttendees", tenantScoped = true,
            ),
        ),
    ),
) }
