/*
 * Defines the EntitySpec for calendar event attendees, a writable entity tied to a calendar event
 * and a tenant. Local lists of fields, columns and three foreign-key relationships are built in a
 * run block together with four GraphQL documents. The final EntitySpec call combines them and is
 * the block's value. The search, get and upsert documents select the same scalars and, for each
 * relationship, pid plus that relationship's displayFields, so rows from search, get and upsert
 * share one shape.
 */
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

val calendarEventAttendeeSpec: EntitySpec = run {
    // name is the display value; CalendarEventSpec lists name as the displayFields of its
    // calendarEventAttendees relationship, matching this key.
    val keys = listOf("name")
    // Only name and email set editable; pid, name, calendarEvent and tenant set createOnly, and
    // lck and createdBy set neither flag.
    val fields = listOf(
        FieldSpec(
            name = "pid",
            label = "Pid",
            control = Control.TEXT,
            createOnly = true,
        ),
        FieldSpec(
            name = "name",
            label = "Name",
            control = Control.TEXT,
            editable = true,
            createOnly = true,
        ),
        FieldSpec(
            name = "email",
            label = "Email",
            control = Control.TEXT,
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
            name = "calendarEvent",
            label = "Calendar Event",
            control = Control.REFERENCE,
            createOnly = true,
        ),
        FieldSpec(
            name = "tenant",
            label = "Tenant",
            control = Control.REFERENCE,
            createOnly = true,
        ),
    )
    // name and email carry sort and filter keys in the upper-snake pattern; the two reference
    // columns set neither, and tenant has no column at all.
    val columns = listOf(
        ColumnSpec(key = "name", label = "Name", sortKey = "NAME", filterKey = "NAME"),
        ColumnSpec(key = "email", label = "Email", sortKey = "EMAIL", filterKey = "EMAIL"),
        ColumnSpec(key = "createdBy", label = "Created By"),
        ColumnSpec(key = "calendarEvent", label = "Calendar Event"),
    )
    // createdBy is owned, not nullable and has no picker; calendarEvent and tenant are nullable
    // and each takes its picker from the generated package. Their displayFields, title and code,
    // are the subfields the documents select under those references.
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
            name = "calendarEvent",
            label = "Calendar Event",
            kind = RelationKind.FOREIGN_KEY,
            target = "CalendarEvent",
            targetLabel = "Calendar Event",
            displayFields = listOf("title"),
            owned = false,
            picker = calendarEventPicker,
            nullable = true,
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
    )
    // Both empty lists are passed on as childCollections and owned.
    val extraRelationships = emptyList<RelationshipSpec>()
    val extraKeys = emptyList<String>()
    // list is null while search, get, upsert and delete are set. The upsert takes one
    // CalendarEventAttendeeInput and returns the same selection as get, and delete takes only a
    // pid and selects nothing back.
    val documents = Documents(
        search = "query CalendarEventAttendeeSearch(\$request: CalendarEventAttendeeSearchRequestInput!) {\n  searchCalendarEventAttendees(request: \$request) {\n    rows {\n      pid\n      name\n      email\n      lck\n      createdBy {\n        pid\n        username\n      }\n      calendarEvent {\n        pid\n        title\n      }\n      tenant {\n        pid\n        code\n      }\n    }\n    totalRows\n  }\n}",
        list = null,
        get = "query CalendarEventAttendeeGet(\$pid: ID!) {\n  calendarEventAttendee(pid: \$pid) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        upsert = "mutation UpsertCalendarEventAttendee(\$input: CalendarEventAttendeeInput!) {\n  upsertCalendarEventAttendee(input: \$input) {\n    pid\n    name\n    email\n    lck\n    createdBy {\n      pid\n      username\n    }\n    calendarEvent {\n      pid\n      title\n    }\n    tenant {\n      pid\n      code\n    }\n  }\n}",
        delete = "mutation DeleteCalendarEventAttendee(\$pid: ID!) {\n  deleteCalendarEventAttendee(pid: \$pid)\n}",
    )
    // upsertField and deleteField repeat the root field names inside the upsert and delete
    // documents, and singleField and searchField do the same for get and search.
    EntitySpec(
        name = "CalendarEventAttendee",
        label = "Calendar Event Attendee",
        checkpoint = "SCREEN_CRUD_CALENDAR_EVENT_ATTENDEE",
        writeCode = "CALENDAR_EVENT_ATTENDEE_WRITE",
        linkTable = false,
        displayFields = keys,
        fields = fields,
        columns = columns,
        relationships = relationships,
        childCollections = extraRelationships,
        owned = extraKeys,
        readOnly = false,
        singleField = "calendarEventAttendee",
        listField = "calendarEventAttendees",
        searchField = "searchCalendarEventAttendees",
        searchArg = "request",
        listNeedsTenantCode = false,
        upsertField = "upsertCalendarEventAttendee",
        deleteField = "deleteCalendarEventAttendee",
        documents = documents,
    )
}
