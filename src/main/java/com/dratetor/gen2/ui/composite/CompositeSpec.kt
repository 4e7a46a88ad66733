package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.flow.FlowStationOf

/**
 * Le spec d'une fiche composite.
 */
data class CompositeSpec(
    val name: String,
    val label: String,
    val menuLabel: String,
    val checkpoint: String,
    val root: String,
    /** Libellé humain de la racine. */
    val rootLabel: String,
    /** Relation racine → comte ; peut être null. */
    val tenantRelation: String?,
    /** Champ de la racine portant le code comte. */
    val tenantField: String,
    /** Racine unique par comte. */
    val singular: Boolean,
    /** Autorise le bouton « Créer ». */
    val create: Boolean,
    /** Autorise l'import ; faux par défaut. */
    val importable: Boolean = false,
    /** La liste du dashboard ; peut être null. */
    val list: CompositeListSpec?,
    /** Déclencheurs de lecture seule. */
    val readOnlyWhen: List<ReadOnlyRule>,
    /** Boutons d'action du bandeau. Vide = pas de bandeau. */
    val actions: List<CompositeAction> = emptyList(),
    /** Saisie assistée par les fichiers d'un lot. Vide = rien. */
    val seeds: List<CompositeSeed> = emptyList(),
    /** Documents physiques d'état. */
    val reports: List<CompositeReport> = emptyList(),
    /** Station de flow rattachée au root de cette fiche ; null par défaut. */
    val flow: FlowStationOf? = null,
    /** Documents logiques visibles. */
    val documents: CompositeDocuments,
    /** Le root-frame de la fiche. */
    val node: NodeSpec,
)
