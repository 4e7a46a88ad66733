package com.dratetor.gen2.ui.generated.composites

import com.dratetor.gen2.ui.composite.CompositeDocuments
import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.CompositeListSpec
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.appUserPicker
import com.dratetor.gen2.ui.generated.calendarEventPicker

/**
 * Built lazily, so this initializer runs on the first read of calendarEventAttendeesComposite
 * rather than when the file loads. The search, find and save documents select the same fields:
 * pid, name, email, lck, createdBy, calendarEvent and tenant. A row from any of them therefore has
 * the same shape, and lck comes back every time. The tenant object is selected with pid and code,
 * matching the "tenant" and "code" arguments. The root node has an empty path, and name is its
 * display field. Only calendarEvent and name are required. createdBy is read-only, and it is the
 * only nullable relationship here. Its username descriptor
 * matches appUserPicker. The list columns createdBy and calendarEvent address the nested objects,
 * whose search rows carry pid plus username and title.
 */
val calendarEventAttendeesComposite: CompositeSpec by lazy { CompositeSpec(
    "CalendarEventAttendees",
    "Calendar Event Attendee",
    "Calendar Event Attendees",
    "SCREEN_COMPOSITE_CALENDAR_EVENT_ATTENDEES",
    "CalendarEventAttendee",
    "Calendar Event Attendee",
    "tenant",
    "code",
    false,
    true,
    false,
    // ---- Composite master list ----
    CompositeListSpec(
        columns = listOf(
            ColumnSpec(
                key = "name",
                sortKey = "NAME",
                filterKey = "NAME",
                label = "Name",
            ),
            ColumnSpec(
                key = "email",
                sortKey = "EMAIL",
                filterKey = "EMAIL",
                label = "Email",
            ),
            ColumnSpec("createdBy", label = "Created By"),
            ColumnSpec("calendarEvent", label = "Calendar Event"),
        ),
        document = "query CalendarEventAttendeeSearch(\$request: CalendarEventAttendeeSearchRequestInput!) {\n  searchCalendarEventAttendees(request: \$request) {\n    rows {\n      pid\n      name\n      email\n      lck\n      createdBy {\n        pid\n        username\n      }\n      calendarEvent {\n        pid\n        title\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
    ),
    listOf(),
    listOf(),
    listOf(),
    listOf(),
    null,
    // ---- Single-document round-trip ops ----
    CompositeDocuments(
        get = "query CalendarEventAttendeeGet(\$pid: ID!) {\n  calendarEventAttendee(pid: \$pid) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        getField = "calendarEventAttendee",
        upsert = "mutation UpsertCalendarEventAttendee(\$input: CalendarEventAttendeeInput!) {\n  upsertCalendarEventAttendee(input: \$input) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsertField = "upsertCalendarEventAttendee",
    ),
    // ---- The column tree ----
    NodeSpec(
        path = "",
        label = "Calendar Event Attendee",
        heading = "Calendar Event Attendee",
        expanded = true,
        entity = "CalendarEventAttendee",
        entityLabel = "Calendar Event Attendee",
        displayFields = listOf("name"),
        presentation = Presentation.INLINE,
        fields = listOf(
            CompositeFieldSpec(
                name = "calendarEvent",
                path = "calendarEvent",
                label = "Calendar Event",
                control = Control.REFERENCE,
                required = true,
                span = 6,
                relationship = RelationshipSpec(
                    name = "calendarEvent",
                    label = "Calendar Event",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "CalendarEvent",
                    targetLabel = "Calendar Event",
                    displayFields = listOf("title"),
                    nullable = false,
                    picker = calendarEventPicker,
                ),
            ),
            CompositeFieldSpec(
                name = "name",
                path = "name",
                label = "Name",
                control = Control.TEXT,
                required = true,
                span = 6,
            ),
            CompositeFieldSpec(
                name = "email",
                path = "email",
                label = "Email",
                control = Control.TEXT,
                span = 6,
            ),
            CompositeFieldSpec(
                name = "createdBy",
                path = "createdBy",
                label = "Created By",
                control = Control.REFERENCE,
                span = 4,
                readOnly = true,
                relationship = RelationshipSpec(
                    name = "createdBy",
                    label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    target = "AppUser",
                    targetLabel = "App User",
                    displayFields = listOf("username"),
                    nullable = true,
                    picker = appUserPicker,
                ),
            ),
        ),
    ),
) }
