package com.dratetor.gen2.ui.components

import androidx.compose.runtime.Composable
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.composite.CompositeSlots
import com.dratetor.gen2.ui.composite.SectionSlot

/** The sections and panels this module provides to composite screens, by name. */
val screenComponents = CompositeSlots(
    sections = mapOf(
        // The keys are the component names the generated composites give their sections.
        "TenantSecurity" to @Composable { slot: SectionSlot -> TenantSecurity(slot) },
        "GroupSecurity" to @Composable { slot: SectionSlot -> GroupSecurity(slot) },
        "AccountSecurity" to @Composable { slot: SectionSlot -> AccountSecurity(slot) },
    ),
    collections = mapOf("ScreenPermissionMatrix" to @Composable { slot: CollectionSlot -> ScreenPermissionMatrix(slot) }),
)
