/*
 * Queries project_items for one project's rows and decodes the four selected columns into ItemRow
 * values.
 */
package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

// Items under a project, ordered by position.
suspend fun fetchProjectItems(projectId: String): List<ItemRow> =
    Repo.db.from("project_items")
        .select(Columns.raw("id, name, position, done_at")) {
            // A project id with no matching rows yields an empty list.
            filter { eq("project_id", projectId) }
            // Sorts ascending by position.
            order("position", Order.ASCENDING)
        }
        .decodeList()
