package com.dratetor.gen2.ui.crud

// Упорядочивает пилюли фильтра по порядку объявления оператора.
internal class PillOperatorComparator : Comparator<FilterEntry> {
    /**
     * Pills follow the operator enum's ordinal, so reordering its constants reorders the pills.
     */
    override fun compare(a: FilterEntry, b: FilterEntry): Int =
        compareValues(a.operator.ordinal, b.operator.ordinal)
}
