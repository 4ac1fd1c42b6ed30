/*
 * Orders workers by comparing their fullName values with natural ordering.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Worker

internal class WorkerByFullName : Comparator<Worker> {
    override fun compare(a: Worker, b: Worker): Int = compareValues(a.fullName, b.fullName)
}
