package com.seltatra.app.data

import io.github.jan.supabase.exceptions.SupabaseEncodingException
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object Repo {

    // —— Reads ——
    suspend fun treasury(officeId: String): Treasury? =
        db.from("office_treasury").select { filter { eq("office_id", officeId) } }
            .decodeAs<List<Treasury?>>().firstOrNull()

    /**
     * The group and account reads start before the project query and run alongside it. They are
     * awaited only once the project list has been decoded, and its rows are then filled in place.
     */
    suspend fun projectsWithAccounts(officeId: String, status: String = "active"): List<ProjectWithAccount> = coroutineScope {
        val grouplinksD = async { db.from("project_groups").select { filter { eq("office_id", officeId) } }.decodeList<ProjectGroupLink>() }
        val accountsD = async { db.from("project_accounts").select { filter { eq("office_id", officeId) } }.decodeList<ProjectAccount>() }
        db.from("projects").select(Columns.raw("id, name, status, treasury_policy, client:clients(full_name)")) {
            filter { eq("office_id", officeId); eq("status", status) }
            order("created_at", Order.DESCENDING)
        }.decodeList<ProjectWithAccount>()
            .also { list ->
                val grouplinks = grouplinksD.await(); val accounts = accountsD.await()
                // Counts link rows per (project id, kind) pair. A pair with no rows is absent from
                // the map, so the lookups below fall back to 0.
                val links = grouplinks.groupBy { it.projectId to it.kind }.mapValues { e -> e.value.size }
                val accByProject = accounts.groupBy { it.projectId }
                list.forEach { p ->
                    p.accounts = accByProject[p.id]?.sortedBy { it.createdAt } ?: emptyList()
                    p.fundingCount = links[p.id to "funding"] ?: 0
                    p.worksCount = links[p.id to "works"] ?: 0
                }
            }
    }

    /**
     * The caller's block supplies the filters. A null limit returns every matching row.
     * Memberships is joined three times, so each embed names its foreign key to tell the spender,
     * forwarder and reviewer apart.
     */
    suspend fun expenses(block: PostgrestFilterBuilder.() -> Unit, orderBy: String, ascending: Boolean, limit: Long? = null): List<ExpenseRow> =
        db.from("expenses").select(
            Columns.raw("*, project:projects(name), item:project_items(name), worker:workers(full_name, trade), spender:memberships!expenses_spender_id_fkey(full_name, role), forwarder:memberships!expenses_forwarded_by_fkey(full_name), reviewer:memberships!expenses_reviewed_by_fkey(full_name)")
        ) { filter(block); order(orderBy, if (ascending) Order.ASCENDING else Order.DESCENDING); if (limit != null) limit(limit) }
            .decodeList<ExpenseRow>()

    /**
     * Rows are newest first unless ascending is set. A null limit leaves the result unbounded.
     */
    suspend fun grants(block: PostgrestFilterBuilder.() -> Unit, ascending: Boolean = false, limit: Long? = null): List<GrantRow> =
        db.from("custody_grants").select(
            Columns.raw("*, member:memberships!custody_grants_membership_id_fkey(full_name, role), giver:memberships!custody_grants_given_by_fkey(full_name)")
        ) { filter(block); order("created_at", if (ascending) Order.ASCENDING else Order.DESCENDING); if (limit != null) limit(limit) }
            .decodeList<GrantRow>()

    /**
     * The signed link expires ten minutes after it is created.
     */
    @Throws(SupabaseEncodingException::class)
    suspend fun signedReceiptUrl(path: String): String =
        Supa.storage.from("receipts").createSignedUrl(path, 10.minutes)

    suspend fun engineerHome(me: Membership): EngineerHome = coroutineScope {
        val membersD = async {
            db.from("project_members").select { filter { eq("membership_id", me.id); eq("is_manager", true) } }
                .decodeList<ProjectMember>()
        }
        val workersD = async {
            db.from("workers").select { filter { eq("membership_id", me.id); eq("active", true) } }.decodeList<Worker>()
        }
        val raw = db.from("projects").select(Columns.raw("id, name, treasury_policy, client:clients(full_name)")) {
            filter { eq("office_id", me.officeId); eq("status", "active") }
            order("created_at", Order.DESCENDING)
        }.decodeList<ProjectWithAccount>()
        // The manager filter runs on the client. Only active office projects where this membership
        // has is_manager true are kept.
        val managedIds = membersD.await().map { it.projectId }.toSet()
        EngineerHome(myProjects = raw.filter { it.id in managedIds }, myWorkers = workersD.await())
    }

    suspend fun engineerProjects(officeId: String): List<EngProject> {
        return db.from("projects").select(Columns.raw("id, name, address, client:clients(full_name), items:project_items(id, name, position, done_at), members:project_members(is_manager, membership_id)")) {
            filter { eq("office_id", officeId); eq("status", "active") }
            order("created_at", Order.DESCENDING)
        }.decodeList<EngProject>()
    }

    suspend fun accountantHome(office: Office): AccountantHome = coroutineScope {
        val openExP = async {
            db.from("expenses").select(Columns.raw("*, project:projects(name, treasury_policy), item:project_items(name), worker:workers(full_name, trade), spender:memberships!expenses_spender_id_fkey(full_name, role)")) {
                filter { eq("vault_status", "in_vault") }
                order("created_at", Order.ASCENDING)
            }.decodeList<ExpenseRow>()
        }
        val openHandoffsP = async {
            val rows = db.from("handoffs").select(Columns.raw("*, giver:memberships!giver_id(full_name, role)")) {
                filter { eq("office_id", office.id); eq("status", "open") }
                order("created_at", Order.ASCENDING)
            }.decodeList<HandoffRow>()
            // Open handoffs start with an empty set.
            HandoffState(rows, emptySet())
        }
        val treasuryP = async { treasury(office.id) }
        // Every load of the accountant home calls rotateVentCode, running alongside the reads.
        val ventCodeP = async { rotateVentCode(office.id) }
        val fxP = async { fxForOffice(office) }
        AccountantHome(openExP.await(), openHandoffsP.await(), treasuryP.await(), ventCodeP.await(), fxP.await())
    }

    suspend fun ownerHome(office: Office): OwnerHome = coroutineScope {
        val vaultP = async { db.from("expenses").select { filter { eq("vault_status", "in_vault") } }.decodeList<Expense>() }
        val forwardedP = async { db.from("expenses").select { filter { eq("vault_status", "forwarded") } }.decodeList<Expense>() }
        val projectsP = async { db.from("projects").select { filter { eq("office_id", office.id); eq("status", "active") } }.decodeList<Project>() }
        val membersP = async { db.from("memberships").select { filter { eq("office_id", office.id); eq("active", true) } }.decodeList<Membership>() }
        // This waits on the project read. When there are no active projects it returns an empty
        // list without sending an isIn filter that has no ids.
        val itemsP = async { if (projectsP.await().isEmpty()) emptyList() else db.from("project_items").select { filter { isIn("project_id", projectsP.await().map { it.id }) } }.decodeList<ProjectItem>() }
        val treasuryP = async { treasury(office.id) }
        // fxForOffice is called only after the other reads have finished, so it is not run in
        // parallel with them.
        OwnerHome(
            vaultExpenses = vaultP.await(), forwardedExpenses = forwardedP.await(),
            projects = projectsP.await(), members = membersP.await(),
            projectItems = itemsP.await(), treasury = treasuryP.await(),
            fx = fxForOffice(office)
        )
    }

    suspend fun auditLog(officeId: String, limit: Long): List<AuditRow> =
        db.from("audit_log").select(Columns.raw("id, action, details, created_at, actor:memberships(full_name, role)")) {
            filter { eq("office_id", officeId) }
            order("created_at", Order.DESCENDING)
            limit(limit)
        }.decodeList<AuditRow>()

}
