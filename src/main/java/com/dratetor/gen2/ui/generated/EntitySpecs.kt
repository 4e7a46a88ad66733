/*
 * Gathers the entity and composite specs and binds them, with the shortcut key count and the menu
 * spec, into one Koin module. The entitySpecs list is built when the file's values are
 * initialised, while compositeSpecs is built only on its first read. The module's single
 * definitions are created by Koin on first resolution and then shared by every later injection.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.generated.composites.calendarEventAttendeesComposite
import com.dratetor.gen2.ui.generated.composites.companyChatComposite
import com.dratetor.gen2.ui.generated.composites.groupsComposite
import com.dratetor.gen2.ui.generated.composites.myDetailsComposite
import com.dratetor.gen2.ui.generated.composites.scheduleComposite
import com.dratetor.gen2.ui.generated.composites.tenantComposite
import com.dratetor.gen2.ui.generated.composites.usersComposite
import com.dratetor.gen2.ui.generated.entities.appUserSpec
import com.dratetor.gen2.ui.generated.entities.auditHeaderSpec
import com.dratetor.gen2.ui.generated.entities.auditLineSpec
import com.dratetor.gen2.ui.generated.entities.calendarEventAttendeeSpec
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import com.dratetor.gen2.ui.generated.entities.companyMessageSpec
import com.dratetor.gen2.ui.generated.entities.fcpAppUserLinkSpec
import com.dratetor.gen2.ui.generated.entities.fcpUserGroupLinkSpec
import com.dratetor.gen2.ui.generated.entities.reportColumnSpec
import com.dratetor.gen2.ui.generated.entities.reportParamSpec
import com.dratetor.gen2.ui.generated.entities.reportSectionSpec
import com.dratetor.gen2.ui.generated.entities.reportSpec
import com.dratetor.gen2.ui.generated.entities.screenUserGroupLinkSpec
import com.dratetor.gen2.ui.generated.entities.tenantSpec
import com.dratetor.gen2.ui.generated.entities.userGroupSpec
import com.dratetor.gen2.ui.generated.entities.userGroupUserLinkSpec
import com.dratetor.gen2.ui.generated.entities.userTenantLinkSpec
import com.dratetor.gen2.ui.keys.ShortcutKeys
import org.koin.dsl.module

/**
 * One spec per entity, registered by [generatedModule].
 */
val entitySpecs: List<EntitySpec> = listOf(
    appUserSpec,
    auditHeaderSpec,
    auditLineSpec,
    calendarEventSpec,
    calendarEventAttendeeSpec,
    companyMessageSpec,
    fcpAppUserLinkSpec,
    fcpUserGroupLinkSpec,
    reportSpec,
    reportColumnSpec,
    reportParamSpec,
    reportSectionSpec,
    screenUserGroupLinkSpec,
    tenantSpec,
    userGroupSpec,
    userGroupUserLinkSpec,
    userTenantLinkSpec,
)

/**
 * Built lazily, so the composite values are first read when this list is, such as when Koin first
 * builds CompositeRegistry.
 */
val compositeSpecs: List<CompositeSpec> by lazy { listOf(
        calendarEventAttendeesComposite,
        scheduleComposite,
        companyChatComposite,
        tenantComposite,
        groupsComposite,
        usersComposite,
        myDetailsComposite,
) }

/**
 * Passed unchanged to ShortcutKeys below, and as a const val it is inlined at each use site.
 */
const val screenShortcutKeys: Int = 2

/**
 * Koin module binding [EntityRegistry], [CompositeRegistry],
 * [ShortcutKeys] and the menu spec as singletons.
 */
val generatedModule = module {
    // Koin runs this lambda once, on the first request, and returns the same registry after that.
    // It pairs the spec list with entityNames.
    single { EntityRegistry(entitySpecs, entityNames) }
    // The first resolution reads compositeSpecs, which builds that list unless it has already been
    // read.
    single { CompositeRegistry(compositeSpecs) }
    single { ShortcutKeys(screenShortcutKeys) }
    // menuSpec is returned as it is, so every injection shares that one object.
    single { menuSpec }
}
