/*
 * Sorts project members so that managers come first.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.ProjectMember

// Orders managers before other members.
class TeamCardManagerComparator : Comparator<ProjectMember> {
    /**
     * The swapped arguments make true sort before false, and equal flags give 0.
     */
    override fun compare(a: ProjectMember, b: ProjectMember): Int =
        compareValues(b.isManager, a.isManager)
}
