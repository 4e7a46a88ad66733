package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.composite.CompositeSlots

/** The sections and panels this module provides to composite screens, by name. */
val screenComponents = CompositeSlots(
    sections = mapOf(
        "TenantSecurity" to { SecurityHeaderSection(it, "Who may see and change these members. A tenant controls its own.", "Grantable screens") },
        "GroupSecurity" to { SecurityHeaderSection(it, "Who in this job title may see and change these members.", "Screen permissions") },
        "AccountSecurity" to { CheckpointGridSection(it) },
    ),
    panels = mapOf("ScreenPermissionMatrix" to { ScreenPermissionMatrixPanel(it.modifier) }),
)
