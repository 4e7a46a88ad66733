package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.calendarEventPicker
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * Every field is selected by all four documents. Adding a field means adding it to search, get and
 * the upsert response.
 */
val CalendarEventAttendeeSpec: EntitySpec = run {
    // name is the single key and is immutable, so it cannot change once the row exists.
    val keys = listOf("name")
    val fields = listOf(
        FieldSpec(
            key = "pid",
            label = "Pid",
            control = Control.TEXT,
            immutable = true,
        ),
        FieldSpec(
            key = "name",
            label = "Name",
            control = Control.TEXT,
            managed = true,
            immutable = true,
        ),
        FieldSpec(
            key = "email",
            label = "Email",
            control = Control.TEXT,
            managed = true,
        ),
        FieldSpec(
            key = "lck",
            label = "Lck",
            control = Control.INTEGER,
        ),
        FieldSpec(
            key = "createdBy",
            label = "Created By",
            control = Control.REFERENCE,
        ),
        FieldSpec(
            key = "calendarEvent",
            label = "Calendar Event",
            control = Control.REFERENCE,
            immutable = true,
            relationship = true,
        ),
        FieldSpec(
            key = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            immutable = true,
            relationship = true,
            reference = true,
        ),
    )
    // createdBy and calendarEvent have no sortField or filterProperty, so these columns name no
    // sort or filter. tenant is a field but has no column.
    val columns = listOf(
        ColumnSpec(key = "name", label = "Name", sortField = "NAME", filterProperty = "NAME"),
        ColumnSpec(key = "email", label = "Email", sortField = "EMAIL", filterProperty = "EMAIL"),
        ColumnSpec(key = "createdBy", label = "Created By"),
        ColumnSpec(key = "calendarEvent", label = "Calendar Event"),
    )
    // Each binding is the subfield the documents select under that relation, e.g. createdBy reads
    // username and calendarEvent reads title. Changing a binding means changing those selections.
    val relationships = listOf(
        RelationshipSpec(
            key = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            bindings = listOf("username"),
            managed = true,
            required = true,
        ),
        RelationshipSpec(
            key = "calendarEvent",
            label = "Calendar Event",
            kind = RelationKind.FOREIGN_KEY,
            target = "CalendarEvent",
            targetLabel = "Calendar Event",
            bindings = listOf("title"),
            managed = false,
            picker = calendarEventPicker,
        ),
        RelationshipSpec(
            key = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            bindings = listOf("code"),
            managed = false,
            picker = tenantPicker,
        ),
    )
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // Every document selects pid under each relation besides its binding subfield.
    val documents = Documents(
        search = "query CalendarEventAttendeeSearch(\$request: CalendarEventAttendeeSearchRequestInput!) {\n  searchCalendarEventAttendees(request: \$request) {\n    rows {\n      pid\n      name\n      email\n      lck\n      createdBy {\n        pid\n        username\n      }\n      calendarEvent {\n        pid\n        title\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        searchAll = null,
        get = "query CalendarEventAttendeeGet(\$pid: ID!) {\n  calendarEventAttendee(pid: \$pid) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCalendarEventAttendee(\$input: CalendarEventAttendeeInput!) {\n  upsertCalendarEventAttendee(input: \$input) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCalendarEventAttendee(\$pid: ID!) {\n  deleteCalendarEventAttendee(pid: \$pid)\n}",
    )
    EntitySpec(
        key = "CalendarEventAttendee",
        title = "Calendar Event Attendee",
        permission = "SCREEN_CRUD_CALENDAR_EVENT_ATTENDEE",
        writePermission = "CALENDAR_EVENT_ATTENDEE_WRITE",
        sealed = false,
        keys = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        extraRelationships = extraRelationships,
        extraKeys = extraKeys,
        fixedFilter = false,
        singular = "calendarEventAttendee",
        pluralRoot = "calendarEventAttendees",
        searchOp = "searchCalendarEventAttendees",
        requestArg = "request",
        canGoLive = false,
        upsertOp = "upsertCalendarEventAttendee",
        deleteOp = "deleteCalendarEventAttendee",
        documents = documents,
    )
}
