/*
 * Holds the app's task data as one Cache in a StateFlow, loaded from a JSON file and rewritten
 * whole after every edit. User actions change the cache first, then queue a server call on a
 * one-at-a-time coroutine scope, so pages update at once and server calls never overlap. syncAll
 * replaces lists and tasks with the server's, while list order, hidden flags and task order stay
 * on the device only.
 */
package com.syvefen.readerstasks.data

import com.syvefen.readerstasks.caldav.CalDavClient
import com.syvefen.readerstasks.caldav.CalDavException
import com.syvefen.readerstasks.caldav.Ics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.util.UUID

/**
 * The url is the key of a list in the tasks and order maps of Cache; hidden exists only on the
 * device.
 */
data class ListInfo(val url: String, val name: String, val hidden: Boolean = false)

/** One task as the server holds it; the fields the pages show are read from its iCalendar text. */
data class TaskRow(val href: String, val etag: String?, val ics: String) {
    /**
     * Parsed in the constructor, so copy(ics = ...) parses the new text again.
     */
    val summary: String = Ics.text(ics, "SUMMARY").orEmpty()
    val due: LocalDate? = Ics.due(ics)
    val completed: Boolean = Ics.completed(ics)
}

/** What the device keeps between runs: the lists in the user's order, their tasks and the task order. */
data class Cache(
    val lists: List<ListInfo> = emptyList(),
    val currentList: String? = null,
    val syncedAt: Long = 0,
    val tasks: Map<String, List<TaskRow>> = emptyMap(),
    val order: Map<String, List<String>> = emptyMap(),
)

sealed class SyncState {
    object Idle : SyncState()
    object Running : SyncState()
    data class Error(val reason: CalDavException.Reason, val message: String) : SyncState()
}

/**
 * The task lists and tasks. Every edit shows in [cache] at once and is written to the server in
 * the background, one server call after another; a failure shows in [sync].
 */
class Store(private val file: File, private val prefs: Prefs) {
    private val _cache = MutableStateFlow(load())
    val cache: StateFlow<Cache> = _cache
    private val _sync = MutableStateFlow<SyncState>(SyncState.Idle)
    val sync: StateFlow<SyncState> = _sync
    /**
     * limitedParallelism(1) lets at most one server operation run at a time. Every failure is
     * caught in server, so one failed call does not stop later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Tasks missing from the saved order go last, and sortedBy is stable, so they keep their
     * cached order: order [b, a] with tasks a, b, c gives b, a, c.
     */
    fun openTasks(list: String): List<TaskRow> {
        val order = cache.value.order[list].orEmpty()
        return cache.value.tasks[list].orEmpty().filter { !it.completed }
            .sortedBy { order.indexOf(it.href).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    fun doneTasks(list: String) = cache.value.tasks[list].orEmpty().filter { it.completed }

    /**
     * A fresh cache has syncedAt 0 and is therefore always stale.
     */
    fun isStale() = System.currentTimeMillis() - cache.value.syncedAt > STALE_MS

    /** Runs [op] against the server after the calls queued before it. */
    private fun server(op: (CalDavClient) -> Unit) = scope.launch {
        try {
            // Settings are read when the operation runs, not when it is queued.
            val s = prefs.settings.value
            if (!s.hasAccount) throw CalDavException("no account", CalDavException.Reason.NO_ACCOUNT)
            op(CalDavClient(s.serverUrl, s.username, s.password))
        } catch (e: CalDavException) {
            // Only syncAll sets Running and Idle, so an error stays shown until a later full sync
            // succeeds.
            _sync.value = SyncState.Error(e.reason, e.message.orEmpty())
        } catch (e: Exception) {
            _sync.value = SyncState.Error(CalDavException.Reason.OTHER, e.message ?: e.javaClass.simpleName)
        }
    }

    /** Brings every task list and its tasks from the server; the order and hidden flags stay. */
    fun syncAll() {
        _sync.value = SyncState.Running
        server { client ->
            val remote = client.taskLists()
            // Every list is fetched before the cache is touched, so a failure part way leaves the
            // cache as it was.
            val tasks = remote.associate { l -> l.url to client.tasks(l.url).map { TaskRow(it.href, it.etag, it.ics) } }
            edit { c ->
                val names = remote.associate { it.url to it.name }
                // Lists still on the server keep their place and hidden flag but take the server's
                // name. New lists are appended and missing ones dropped, so local [A, B] with
                // remote [B, C] gives [B, C]. The tasks map is replaced whole.
                val kept = c.lists.filter { it.url in names }.map { it.copy(name = names[it.url]!!) }
                c.copy(lists = kept + remote.filter { r -> kept.none { it.url == r.url } },
                    currentList = c.currentList.takeIf { it in names }, tasks = tasks, syncedAt = System.currentTimeMillis())
            }
            _sync.value = SyncState.Idle
        }
    }

    fun selectList(url: String) = edit { it.copy(currentList = url) }
    fun setCurrentList(url: String) = selectList(url)

    fun setHidden(url: String, hidden: Boolean) =
        edit { c -> c.copy(lists = c.lists.map { if (it.url == url) it.copy(hidden = hidden) else it }) }

    /** Moves a list past its next visible neighbour up (-1) or down (+1). */
    fun move(url: String, delta: Int) = edit { c ->
        val l = c.lists.toMutableList()
        val i = l.indexOfFirst { it.url == url }
        var j = i + delta
        // Hidden lists are skipped: in [A, hidden B, C], moving C up (-1) passes B and lands at
        // index 0, giving [C, A, B].
        while (j in l.indices && l[j].hidden) j += delta
        // With no visible neighbour in that direction, or an unknown url, the cache stays as it
        // was.
        if (i < 0 || j !in l.indices) c else c.copy(lists = l.apply { add(j, removeAt(i)) })
    }

    /** Deletes the list on the server and from the app. */
    fun removeList(url: String) {
        edit { c ->
            c.copy(lists = c.lists.filter { it.url != url }, tasks = c.tasks - url, order = c.order - url,
                currentList = c.currentList.takeIf { it != url })
        }
        server { it.delete(url, null) }
    }

    fun add(list: String, summary: String) {
        val uid = UUID.randomUUID().toString()
        // The UID also names the resource, so list .../chores/ gives .../chores/<uid>.ics. The
        // null etag makes put create the task only if nothing is there yet.
        val row = TaskRow(list.trimEnd('/') + "/$uid.ics", null, Ics.newTodo(uid, summary))
        // The new task goes last among the open tasks, and hrefs of completed tasks drop out of
        // the saved order.
        edit { c ->
            c.copy(tasks = c.tasks + (list to c.tasks[list].orEmpty() + row),
                order = c.order + (list to openTasks(list).map { it.href } + row.href))
        }
        push(list, row.href)
    }

    fun setCompleted(list: String, row: TaskRow, done: Boolean) = change(list, row, Ics.setCompleted(row.ics, done))

    /** Sets the title and due date; a null [newDue] keeps the due date unless [clearDue]. */
    fun rename(list: String, row: TaskRow, newSummary: String, newDue: LocalDate?, clearDue: Boolean) =
        change(list, row, Ics.edit(row.ics, mapOf(
            "SUMMARY" to Ics.summary(newSummary),
            "DUE" to Ics.dueLine(newDue ?: row.due.takeUnless { clearDue }),
        )))

    fun delete(list: String, row: TaskRow) {
        edit { c -> c.copy(tasks = c.tasks + (list to c.tasks[list].orEmpty().filter { it.href != row.href })) }
        server { client -> client.delete(row.href, row.etag) }
    }

    fun reorder(list: String, ordered: List<TaskRow>) = edit { c -> c.copy(order = c.order + (list to ordered.map { it.href })) }

    private fun change(list: String, row: TaskRow, ics: String) {
        // Only the text changes here; the etag is replaced when push finishes.
        edit { c -> c.copy(tasks = c.tasks + (list to c.tasks[list].orEmpty().map { if (it.href == row.href) it.copy(ics = ics) else it })) }
        push(list, row.href)
    }

    /** Writes the task as the cache holds it when its turn comes, with the etag it has then. */
    private fun push(list: String, href: String) = server { client ->
        val row = cache.value.tasks[list]?.firstOrNull { it.href == href } ?: return@server
        // The row is read when its turn comes, so several quick edits each send the latest text,
        // and a task deleted meanwhile is skipped.
        val etag = client.put(href, row.ics, row.etag)
        // Only the etag is set, so text edited while the PUT ran is kept for the next queued push.
        edit { c -> c.copy(tasks = c.tasks + (list to c.tasks[list].orEmpty().map { if (it.href == href) it.copy(etag = etag) else it })) }
    }

    private fun edit(f: (Cache) -> Cache) {
        // updateAndGet may run f more than once when updates race, so f must only compute the new
        // Cache.
        val c = _cache.updateAndGet(f)
        synchronized(file) { file.writeText(toJson(c).toString()) }
    }

    /**
     * A missing file, bad JSON or any missing key yields an empty Cache.
     */
    private fun load(): Cache = runCatching {
        val o = JSONObject(file.readText())
        fun <T> JSONArray.each(f: JSONArray.(Int) -> T) = (0 until length()).map { f(it) }
        fun <T> JSONObject.byKey(f: (JSONArray) -> T) = keys().asSequence().associateWith { f(getJSONArray(it)) }
        Cache(
            lists = o.getJSONArray("lists").each { getJSONObject(it).run { ListInfo(getString("url"), getString("name"), getBoolean("hidden")) } },
            currentList = o.optString("currentList").ifEmpty { null },
            syncedAt = o.getLong("syncedAt"),
            tasks = o.getJSONObject("tasks").byKey { a ->
                a.each { getJSONObject(it).run { TaskRow(getString("href"), optString("etag").ifEmpty { null }, getString("ics")) } }
            },
            order = o.getJSONObject("order").byKey { a -> a.each { getString(it) } },
        )
    }.getOrDefault(Cache())

    /**
     * A null etag or currentList is written as an empty string, which load turns back into null.
     */
    private fun toJson(c: Cache) = JSONObject()
        .put("lists", JSONArray(c.lists.map { JSONObject().put("url", it.url).put("name", it.name).put("hidden", it.hidden) }))
        .put("currentList", c.currentList ?: "")
        .put("syncedAt", c.syncedAt)
        .put("tasks", JSONObject(c.tasks.mapValues { (_, rows) -> JSONArray(rows.map { JSONObject().put("href", it.href).put("etag", it.etag ?: "").put("ics", it.ics) }) }))
        .put("order", JSONObject(c.order.mapValues { JSONArray(it.value) }))

    companion object {
        const val STALE_MS = 5 * 60_000L
    }
}
