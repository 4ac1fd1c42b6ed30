package com.seltatra.app.ui.screens

import kotlin.comparisons.compareValues

private class MoveAtDescendingComparator : Comparator<Move> {
    /**
     * Swapped arguments give descending order, so larger at values sort first.
     */
    override fun compare(o1: Move, o2: Move) =
        compareValues(o2.at, o1.at)
}
