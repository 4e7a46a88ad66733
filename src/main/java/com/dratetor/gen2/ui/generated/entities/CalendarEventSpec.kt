/*
 * Defines the EntitySpec for calendar events, the parent side of the attendee relationship. A run
 * block builds fields, columns, relationships and GraphQL documents as locals and returns the
 * EntitySpec made from them. Beside two foreign keys, a ONE_TO_MANY relationship points at
 * CalendarEventAttendee. It has no FieldSpec or column here, and no document selects it, so
 * attendees are not part of any row this spec loads.
 */
package com.dratetor.gen2.ui.generated.entities

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.Documents
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.FieldSpec
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import com.dratetor.gen2.ui.generated.tenantPicker

val calendarEventSpec: EntitySpec = run {
    // title is the display value and matches the displayFields that the calendarEvent relationship
    // in CalendarEventAttendeeSpec asks for.
    val keys = listOf("title")
    // title, kind, startsAt and endsAt are both editable and createOnly, while location and
    // description are editable only; startsAt and endsAt use DATETIME and description uses
    // TEXTAREA.
    val fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            createOnly = true,
        ),
        FieldSpec(
            name = "title",
            label = "Title",
            control = Control.TEXT,
            editable = true,
            createOnly = true,
        ),
        FieldSpec(
            name = "kind",
            label = "Kind",
            control = Control.TEXT,
            editable = true,
            createOnly = true,
        ),
        FieldSpec(
            name = "startsAt",
            label = "Starts",
            control = Control.DATETIME,
            editable = true,
            createOnly = true,
        ),
        FieldSpec(
            name = "endsAt",
            label = "Ends",
            control = Control.DATETIME,
            editable = true,
            createOnly = true,
        ),
        FieldSpec(
            name = "location",
            label = "Location",
            control = Control.TEXT,
            editable = true,
        ),
        FieldSpec(
            name = "description",
            label = "Description",
            control = Control.TEXTAREA,
            editable = true,
        ),
        FieldSpec(
            name = "lck",
            label = "Lck",
            control = Control.INTEGER,
        ),
        FieldSpec(
            name = "createdBy",
            label = "Created By",
            control = Control.REFERENCE,
        ),
        FieldSpec(
            name = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            createOnly = true,
        ),
    )
    // Every column is a scalar with sort and filter keys in the upper-snake pattern, so startsAt
    // gives STARTS_AT; createdBy and tenant have no column.
    val columns = listOf(
        ColumnSpec(key = "title", label = "Title", sortKey = "TITLE", filterKey = "TITLE"),
        ColumnSpec(key = "kind", label = "Kind", sortKey = "KIND", filterKey = "KIND"),
        ColumnSpec(key = "startsAt", label = "Starts", sortKey = "STARTS_AT", filterKey = "STARTS_AT"),
        ColumnSpec(key = "endsAt", label = "Ends", sortKey = "ENDS_AT", filterKey = "ENDS_AT"),
        ColumnSpec(key = "location", label = "Location", sortKey = "LOCATION", filterKey = "LOCATION"),
        ColumnSpec(key = "description", label = "Description", sortKey = "DESCRIPTION", filterKey = "DESCRIPTION"),
    )
    // linkMember CALENDAR_EVENT is the upper-snake form of inverseField calendarEvent, which is
    // the name of the foreign-key relationship in CalendarEventAttendeeSpec that points back here.
    // createdBy is owned and not nullable with no picker, and tenant is nullable and chosen
    // through tenantPicker.
    val relationships = listOf(
        RelationshipSpec(
            name = "createdBy",
            label = "Created By",
            kind = RelationKind.FOREIGN_KEY,
            target = "AppUser",
            targetLabel = "App User",
            displayFields = listOf("username"),
            owned = true,
            nullable = false,
        ),
        RelationshipSpec(
            name = "tenant",
            label = "Tenant",
            kind = RelationKind.FOREIGN_KEY,
            target = "Tenant",
            targetLabel = "Tenant",
            displayFields = listOf("code"),
            owned = false,
            picker = tenantPicker,
            nullable = true,
        ),
        RelationshipSpec(
            name = "calendarEventAttendees",
            label = "Calendar Event Attendees",
            kind = RelationKind.ONE_TO_MANY,
            target = "CalendarEventAttendee",
            targetLabel = "Calendar Event Attendee",
            displayFields = listOf("name"),
            owned = false,
            linkMember = "CALENDAR_EVENT",
            inverseField = "calendarEvent",
            nullable = true,
        ),
    )
    // Both lists are empty, so childCollections and owned get nothing; the attendee collection is
    // declared in relationships instead.
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // Backslash-escaped dollar signs keep the GraphQL variables out of Kotlin templating. Search
    // rows and get and upsert results select the same fields: the scalars including lck, then pid
    // and one display field each for createdBy and tenant. list is null.
    val documents = Documents(
        search = "query CalendarEventSearch(\$request: CalendarEventSearchRequestInput!) {\n  searchCalendarEvents(request: \$request) {\n    rows {\n      pid\n      title\n      kind\n      startsAt\n      endsAt\n      location\n      description\n      lck\n      createdBy {\n        pid\n        username\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query CalendarEventGet(\$pid: ID!) {\n  calendarEvent(pid: \$pid) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCalendarEvent(\$input: CalendarEventInput!) {\n  upsertCalendarEvent(input: \$input) {\n    pid\n    title\n    kind\n    startsAt\n    endsAt\n    location\n    description\n    lck\n    createdBy {\n      pid\n      username\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCalendarEvent(\$pid: ID!) {\n  deleteCalendarEvent(pid: \$pid)\n}",
    )
    // readOnly is false with both upsertField and deleteField set; these names equal the root
    // fields in the upsert and delete documents.
    EntitySpec(
        name = "CalendarEvent",
        label = "Calendar Event",
        checkpoint = "SCREEN_CRUD_CALENDAR_EVENT",
        writeCode = "CALENDAR_EVENT_WRITE",
        linkTable = false,
        displayFields = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        childCollections = extraRelationships,
        owned = extraKeys,
        readOnly = false,
        singleField = "calendarEvent",
        listField = "calendarEvents",
        searchField = "searchCalendarEvents",
        searchArg = "request",
        listNeedsTenantCode = false,
        upsertField = "upsertCalendarEvent",
        deleteField = "deleteCalendarEvent",
        documents = documents,
    )
}
