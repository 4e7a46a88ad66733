package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

/**
 * title, kind, startsAt and endsAt are immutable, while location and description stay editable
 * after creation.
 */
val CalendarEventSpec: EntitySpec = run {
    // title is the single key, and the immutable flag keeps it fixed after creation.
    val keys = listOf("title")
    val fields = listOf(
        FieldSpec(
            key = "pid",
            label = "Pid",
            control = Control.TEXT,
            immutable = true,
        ),
        FieldSpec(
            key = "title",
            label = "Title",
            control = Control.TEXT,
            managed = true,
            immutable = true,
        ),
        FieldSpec(
            key = "kind",
            label = "Kind",
            control = Control.TEXT,
            managed = true,
            immutable = true,
        ),
        FieldSpec(
            key = "startsAt",
            label = "Starts",
            control = Control.DATETIME,
            managed = true,
            immutable = true,
        ),
        FieldSpec(
            key = "endsAt",
            label = "Ends",
            control = Control.DATETIME,
            managed = true,
            immutable = true,
        ),
        FieldSpec(
            key = "location",
            label = "Location",
            control = Control.TEXT,
            managed = true,
        ),
        FieldSpec(
            key = "description",
            label = "Description",
            control = Control.TEXTAREA,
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
            key = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            immutable = true,
            relationship = true,
            reference = true,
        ),
    )
    // Only scalar fields get columns here, so createdBy, tenant and the attendee collection have
    // none.
    val columns = listOf(
        ColumnSpec(key = "title", label = "Title", sortField = "TITLE", filterProperty = "TITLE"),
        ColumnSpec(key = "kind", label = "Kind", sortField = "KIND", filterProperty = "KIND"),
        ColumnSpec(key = "startsAt", label = "Starts", sortField = "STARTS_AT", filterProperty = "STARTS_AT"),
        ColumnSpec(key = "endsAt", label = "Ends", sortField = "ENDS_AT", filterProperty = "ENDS_AT"),
        ColumnSpec(key = "location", label = "Location", sortField = "LOCATION", filterProperty = "LOCATION"),
        ColumnSpec(key = "description", label = "Description", sortField = "DESCRIPTION", filterProperty = "DESCRIPTION"),
    )
    // createdBy is managed and required but has no picker, unlike tenant.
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
            key = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            bindings = listOf("code"),
            managed = false,
            picker = tenantPicker,
        ),
        RelationshipSpec(
            key = "calendarEventAttendees",
            label = "Calendar Event Attendees",
            kind = RelationKind.ONE_TO_MANY,
            target = "CalendarEventAttendee",
            targetLabel = "Calendar Event Attendee",
            bindings = listOf("name"),
            managed = false,
            ownerEntity = "CALENDAR_EVENT",
            ownerField = "calendarEvent",
            collection = true,
        ),
    )
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // The upsert response selects the same set as get, so a saved record comes back with the same
    // shape as a loaded one.
    val documents = Documents(
        search = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n      pid\n      title\n      kind\n      startsAt\n      endsAt\n      location\n      description\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        searchAll = null,
        get = "query CalendarEventGet(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCalendarEvent(\$input: CalendarEventInput!) {\n  upsertCalendarEvent(input: \$input) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCalendarEvent(\$pid: ID!) {\n  deleteCalendarEvent(pid: \$pid)\n}",
    )
    EntitySpec(
        key = "CalendarEvent",
        title = "Calendar Event",
        permission = "SCREEN_CRUD_CALENDAR_EVENT",
        writePermission = "CALENDAR_EVENT_WRITE",
        sealed = false,
        keys = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        extraRelationships = extraRelationships,
        extraKeys = extraKeys,
        fixedFilter = false,
        singular = "calendarEvent",
        pluralRoot = "calendarEvents",
        searchOp = "searchCalendarEvents",
        requestArg = "request",
        canGoLive = false,
        upsertOp = "upsertCalendarEvent",
        deleteOp = "deleteCalendarEvent",
        documents = documents,
    )
}
