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
import com.dratetor.gen2.ui.generated.AppUserPicker
import com.dratetor.gen2.ui.generated.CalendarEventPicker

/**
 * Built lazily, so this initializer runs on the first read of CalendarEventAttendeesComposite
 * rather than when the file loads. The search, find and save documents select the same fields:
 * pid, name, email, lck, createdBy, calendarEvent and tenant. A row from any of them therefore has
 * the same shape, and lck comes back every time. The tenant object is selected with pid and code,
 * matching the "tenant" and "code" arguments. The root node has an empty name, and name is its
 * scalarKeyMatch. Only calendarEvent and name are required. createdBy is hidden, read-only and
 * remote, and it is the only relationship here with imToFkBack set. Its username descriptor
 * matches AppUserPicker. The list columns createdBy and calendarEvent address the nested objects,
 * whose search rows carry pid plus username and title.
 */
val CalendarEventAttendeesComposite: CompositeSpec by lazy { CompositeSpec(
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
                path = "name",
                headerKey = "NAME",
                headerKeyAlt = "NAME",
                headerLiteral = "Name",
            ),
            ColumnSpec(
                path = "email",
                headerKey = "EMAIL",
                headerKeyAlt = "EMAIL",
                headerLiteral = "Email",
            ),
            ColumnSpec("createdBy", headerLiteral = "Created By"),
            ColumnSpec("calendarEvent", headerLiteral = "Calendar Event"),
        ),
        searchQueryText = "query CalendarEventAttendeeSearch(\$request: CalendarEventAttendeeSearchRequestInput!) {\n  searchCalendarEventAttendees(request: \$request) {\n    rows {\n      pid\n      name\n      email\n      lck\n      createdBy {\n        pid\n        username\n      }\n      calendarEvent {\n        pid\n        title\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
    ),
    listOf(),
    listOf(),
    listOf(),
    listOf(),
    null,
    // ---- Single-document round-trip ops ----
    CompositeDocuments(
        findQueryText = "query CalendarEventAttendeeGet(\$pid: ID!) {\n  calendarEventAttendee(pid: \$pid) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        findField = "calendarEventAttendee",
        saveMutationText = "mutation UpsertCalendarEventAttendee(\$input: CalendarEventAttendeeInput!) {\n  upsertCalendarEventAttendee(input: \$input) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        saveField = "upsertCalendarEventAttendee",
    ),
    // ---- The column tree ----
    NodeSpec(
        name = "",
        page = "Calendar Event Attendee",
        optgroup = "Calendar Event Attendee",
        showAdd = true,
        multiWix = "CalendarEventAttendee",
        titleField = "Calendar Event Attendee",
        scalarKeyMatch = listOf("name"),
        presentation = Presentation.INLINE,
        fields = listOf(
            CompositeFieldSpec(
                webix = "calendarEvent",
                path = "calendarEvent",
                label = "Calendar Event",
                control = Control.REFERENCE,
                required = true,
                colspan = 6,
                relationship = RelationshipSpec(
                    name = "calendarEvent",
                    label = "Calendar Event",
                    kind = RelationKind.FOREIGN_KEY,
                    targetEntity = "CalendarEvent",
                    targetLabel = "Calendar Event",
                    descriptorFields = listOf("title"),
                    imToFkBack = false,
                    picker = CalendarEventPicker,
                ),
            ),
            CompositeFieldSpec(
                webix = "name",
                path = "name",
                label = "Name",
                control = Control.TEXT,
                required = true,
                colspan = 6,
            ),
            CompositeFieldSpec(
                webix = "email",
                path = "email",
                label = "Email",
                control = Control.TEXT,
                colspan = 6,
            ),
            CompositeFieldSpec(
                webix = "createdBy",
                path = "createdBy",
                label = "Created By",
                control = Control.REFERENCE,
                colspan = 4,
                remote = true,
                hidden = true,
                readOnly = true,
                relationship = RelationshipSpec(
                    name = "createdBy",
                    label = "Created By",
                    kind = RelationKind.FOREIGN_KEY,
                    targetEntity = "AppUser",
                    targetLabel = "App User",
                    descriptorFields = listOf("username"),
                    imToFkBack = true,
                    picker = AppUserPicker,
                ),
            ),
        ),
        selfRef = true,
    ),
) }
