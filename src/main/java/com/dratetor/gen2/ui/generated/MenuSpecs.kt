/*
 * Declares the app's fixed navigation menu as one top-level MenuSpec value, built from three
 * lists: two tabs, four groups that each name a tab by id, and eleven screens that each name a
 * group by id. A screen reaches its tab only through its group's tab id.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.menu.MenuGroup
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSpec
import com.dratetor.gen2.ui.menu.MenuTab
import com.dratetor.gen2.ui.menu.ScreenKind

/**
 * Each group's third argument is a tab id, and each screen's fifth argument is a group id. For
 * example, Scout lists "explore", which is the Explore group, and that group's tab is "explore".
 * Only Schedule and CompanyChat pass a sixth, numeric argument (1 and 2); the other screens leave
 * it out.
 */
val menuSpec: MenuSpec = MenuSpec(
    tabs = listOf(MenuTab("view", "View"), MenuTab("explore", "Explore")),
    groups = listOf(
        MenuGroup("app", "TICKTALK", "view"),
        MenuGroup("settings", "SETTINGS", "view"),
        MenuGroup("explore", "Explore", "explore"),
        MenuGroup("insights", "INSIGHTS", "explore")
    ),
    screens = listOf(
        MenuScreen("CalendarEventAttendees", ScreenKind.FORM, "Calendar Event Attendees", "SCREEN_COMPOSITE_CALENDAR_EVENT_ATTENDEES", "app"),
        MenuScreen("Schedule", ScreenKind.FORM, "Schedule", "SCREEN_COMPOSITE_SCHEDULE", "app", 1),
        MenuScreen("CompanyChat", ScreenKind.FORM, "Company chat", "SCREEN_COMPOSITE_COMPANY_CHAT", "app", 2),
        MenuScreen("Tenant", ScreenKind.FORM, "Tenants", "SCREEN_COMPOSITE_TENANT", "settings"),
        MenuScreen("Groups", ScreenKind.FORM, "User Groups", "SCREEN_COMPOSITE_GROUPS", "settings"),
        MenuScreen("Users", ScreenKind.FORM, "Users", "SCREEN_COMPOSITE_USERS", "settings"),
        MenuScreen("MyDetails", ScreenKind.FORM, "My Details", "SCREEN_COMPOSITE_MY_DETAILS", "settings"),
        MenuScreen("Sphere360", ScreenKind.SPHERE, "360", "SCREEN_COMPOSITE_SPHERE360", "explore"),
        MenuScreen("Scout", ScreenKind.SCOUT, "Scout", "SCREEN_COMPOSITE_SCOUT", "explore"),
        MenuScreen("Assistant", ScreenKind.ASSISTANT, "Assistant", "SCREEN_COMPOSITE_ASSISTANT", "explore"),
        MenuScreen("CompanyCalendar", ScreenKind.DASHBOARD, "Company calendar", "SCREEN_COMPOSITE_COMPANY_CALENDAR", "insights")
    )
)
