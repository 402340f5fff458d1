/*
 * Pulls the user's Moodle tasks and courses into the local hub store. It combines iCalendar
 * exports, fetched without cookies, with dashboard, course-list and calendar HTML pages fetched
 * using the WebView's stored session cookies. Each public entry point runs under
 * HubTaskSyncCoordinator.withTaskSnapshotLock and loads the stored tasks first, so that re-parsed
 * tasks keep their status and flags by key; results are then deduplicated and ordered with
 * TaskSort. One mutable blockers list is passed down through the fetch and parse helpers to
 * collect problems, and that list, plus fixed parser notes, is saved as pending sources and
 * returned.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.webkit.CookieManager
import com.example.wakayamaportal.sync.IncrementalSyncManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Needs a Context only to derive the application context and the HubLocalStore; all other state
 * lives in the store, so each sync pass reads fresh data.
 */
class MoodleSyncEngine(context: Context) {
    /**
     * Kept so IncrementalSyncManager can record a source snapshot after tasks are saved, without
     * holding on to a short-lived context.
     */
    private val appContext = context.applicationContext
    private val store = HubLocalStore(context)

    /**
     * The blockers field holds the same list that was passed to savePendingSources, so callers see
     * exactly what was persisted.
     */
    data class MoodleSyncResult(
        val tasks: List<HubTask>,
        val courses: List<HubCourse>,
        val blockers: List<String>,
    )

    /**
     * Chooses between a full cookie-based sync and a calendar-only sync, depending on whether the
     * WebView has cookies for the Moodle base URL.
     */
    fun syncFromStoredSession(): MoodleSyncResult = HubTaskSyncCoordinator.withTaskSnapshotLock {
        syncFromStoredSessionLocked()
    }

    private fun syncFromStoredSessionLocked(): MoodleSyncResult {
        val cookies = CookieManager.getInstance()
            .getCookie(MOODLE_BASE_URL)
        // With no cookies, a calendar-only pass is tried first and returned as is if it produced
        // any task; otherwise its blockers are dropped and replaced by the missing-cookie note
        // plus the default notes.
        if (cookies.isNullOrBlank()) {
            val calendarResult = syncFromCalendarOnly()
            if (calendarResult.tasks.isNotEmpty()) {
                return calendarResult
            }
            val blockers = defaultBlockers(listOf("Moodle login cookies are not available"))
            store.savePendingSources(blockers)
            return MoodleSyncResult(
                tasks = emptyList(),
                courses = emptyList(),
                blockers = blockers,
            )
        }
        return sync(cookies)
    }

    fun sync(cookies: String): MoodleSyncResult = HubTaskSyncCoordinator.withTaskSnapshotLock {
        syncLocked(cookies)
    }

    /**
     * The order matters: the initial-sync check and the existing-task map are taken from the store
     * before anything in this pass is saved, so re-parsed tasks inherit stored status and due
     * dates.
     */
    private fun syncLocked(cookies: String): MoodleSyncResult {
        val blockers = mutableListOf<String>()
        val existingTasks = store.loadTasks()
        // True only when no task sync time was ever recorded and no stored task counts as a synced
        // Moodle task; in that case expired tasks are trimmed before saving.
        val isBackfillOnlyInitialSync = store.loadSyncState().lastTaskSyncAtMillis == null &&
            existingTasks.none { it.isSyncedMoodleTask() }
        store.seedDoneTaskFingerprintsFromCurrentTasks()
        val existingTasksByKey = existingTasks.associateBy { it.key }
        // Calendar tasks are passed to mergeTasks before dashboard tasks, and mergeTasks keeps the
        // first task for each key, so calendar data wins when both sources yield the same key.
        val calendarTasks = fetchCalendarTasks(existingTasksByKey, blockers)
        val dashboardHtml = fetchHtml(
            url = "https://moodle2026.wakayama-u.ac.jp/2026/my/",
            cookies = cookies,
            label = "dashboard(my/)",
            blockers = blockers,
        )
        val dashboardTasks = dashboardHtml?.let { parseDashboardTasks(it, existingTasksByKey, blockers) }.orEmpty()
        // A page that loaded but yielded no tasks gets this note in addition to the one
        // parseDashboardTasks adds itself.
        if (dashboardTasks.isEmpty() && dashboardHtml != null) {
            blockers += "dashboard task list was not detected"
        }
        val calendarHtml = fetchCalendarHtml(cookies, blockers)
        val enrichedCalendarTasks = enrichTasksWithCalendarLinks(calendarTasks, calendarHtml, blockers)
        var tasks = mergeTasks(
            enrichedCalendarTasks,
            dashboardTasks,
        )
        // When neither source produced tasks, the stored tasks are used so course counts and the
        // returned result are still filled; they are not saved again, because the save below needs
        // fresh tasks.
        if (tasks.isEmpty()) {
            tasks = store.loadTasks()
        }
        val coursesHtml = fetchHtml(
            url = "https://moodle2026.wakayama-u.ac.jp/2026/my/courses.php",
            cookies = cookies,
            label = "my/courses.php",
            blockers = blockers,
        )
        val parsedCourses = coursesHtml?.let { parseCourses(it, tasks, blockers) }.orEmpty()
        if (parsedCourses.isEmpty() && coursesHtml != null) {
            blockers += "my/courses.php course list was not detected"
        }
        // Stays null when no calendar page was fetched, which differs from an empty list: the
        // course save below runs whenever a page was fetched, even if it yielded no courses.
        val calendarCourses = calendarHtml?.let { parseCalendarFilterCourses(it, tasks) }
        // The courses page is listed first, so its entry wins over a calendar-filter entry that
        // has the same key.
        val courses = mergeCourses(
            parsedCourses,
            calendarCourses.orEmpty(),
        )
        val nextCourses = if (courses.isNotEmpty()) courses else store.loadCourses()
        // Course names on tasks are rewritten to the canonical course titles before the start/end
        // pairs are collapsed.
        var mergedTasks = canonicalizeTaskCourses(tasks, nextCourses).collapseMoodleStartEndPairs()
        if (isBackfillOnlyInitialSync) {
            mergedTasks = mergedTasks.dropExpiredMoodleTasksForInitialSync(System.currentTimeMillis())
        }
        // Tasks are saved only when a live source produced some; they are merged with whatever the
        // store holds at that moment, and the snapshot is taken from the reloaded store, not from
        // mergedTasks.
        if (calendarTasks.isNotEmpty() || dashboardTasks.isNotEmpty()) {
            store.saveTasks(mergeWithRetainedLocalTasks(mergedTasks))
            IncrementalSyncManager.recordMoodleSourceSnapshot(appContext, store.loadTasks())
        }
        // Saves nextCourses even when it came from the store, as long as either course source page
        // was fetched.
        if (coursesHtml != null || calendarCourses != null) {
            store.saveCourses(nextCourses)
        }
        store.cleanupLegacyGeneratedTasks()
        val pendingBlockers = defaultBlockers(blockers)
        store.savePendingSources(pendingBlockers)
        return MoodleSyncResult(
            tasks = mergedTasks,
            courses = nextCourses,
            blockers = pendingBlockers,
        )
    }

    /**
     * Same setup as syncLocked, limited to the iCalendar exports; the returned tasks are only the
     * calendar tasks, not the merged store contents, and courses come from the store unchanged.
     */
    private fun syncFromCalendarOnly(): MoodleSyncResult {
        val blockers = mutableListOf<String>()
        val existingTasks = store.loadTasks()
        val isBackfillOnlyInitialSync = store.loadSyncState().lastTaskSyncAtMillis == null &&
            existingTasks.none { it.isSyncedMoodleTask() }
        store.seedDoneTaskFingerprintsFromCurrentTasks()
        val existingTasksByKey = existingTasks.associateBy { it.key }
        val calendarTasks = fetchCalendarTasks(existingTasksByKey, blockers)
        val initialSyncTasks = if (isBackfillOnlyInitialSync) {
            calendarTasks.dropExpiredMoodleTasksForInitialSync(System.currentTimeMillis())
        } else {
            calendarTasks
        }
        // The save condition checks the untrimmed calendarTasks, so a pass whose tasks are all
        // expired still merges an empty list with the store and records a snapshot.
        if (calendarTasks.isNotEmpty()) {
            store.saveTasks(mergeWithRetainedLocalTasks(initialSyncTasks))
            IncrementalSyncManager.recordMoodleSourceSnapshot(appContext, store.loadTasks())
        }
        store.cleanupLegacyGeneratedTasks()
        val pendingBlockers = defaultBlockers(blockers)
        store.savePendingSources(pendingBlockers)
        return MoodleSyncResult(
            tasks = initialSyncTasks,
            courses = store.loadCourses(),
            blockers = pendingBlockers,
        )
    }

    /**
     * Reads the main calendar URL and the per-course URLs from the store, trims them, drops blanks
     * and duplicates, then fetches and parses each one; a failed fetch adds nothing to the list
     * but leaves a blocker.
     */
    private fun fetchCalendarTasks(
        existingTasksByKey: Map<String, HubTask>,
        blockers: MutableList<String>,
    ): List<HubTask> {
        val calendarUrls = (listOf(store.loadMoodleCalendarUrl()) + store.loadMoodleCourseCalendarUrls())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (calendarUrls.isEmpty()) {
            blockers += "Moodle calendar URL is not configured"
            return emptyList()
        }
        // The first URL is labelled as the main export only when it equals the stored main URL;
        // every other URL is labelled as a course export in blocker messages.
        val tasks = calendarUrls.flatMapIndexed { index, url ->
            val label = if (index == 0 && url == store.loadMoodleCalendarUrl()) {
                "calendar export(.ics)"
            } else {
                "course calendar export(.ics)"
            }
            val icsText = fetchText(
                url = url,
                label = label,
                blockers = blockers,
            )
            if (icsText == null) {
                emptyList()
            } else {
                MoodleIcalParser.parseTasks(
                    icsText,
                    existingTasksByKey,
                )
            }
        }
            .distinctBy { it.key }
            .sortedWith(TaskSort)
        // Added even when every fetch failed, so one pass can report both the HTTP failures and
        // this note.
        if (tasks.isEmpty()) {
            blockers += "Moodle calendar URL did not return events"
        }
        return tasks
    }

    /**
     * Fetches a URL without cookies and follows redirects, with 15-second connect and read
     * timeouts; a non-200 status adds a blocker with the code, and any exception adds the
     * communication-error blocker; both cases return null.
     */
    private fun fetchText(
        url: String,
        label: String,
        blockers: MutableList<String>,
    ): String? {
        return runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = true
            val status = connection.responseCode
            if (status != 200) {
                blockers += "$label の取得に失敗しました (HTTP $status)"
                connection.disconnect()
                // Because runCatching is inline, this return exits fetchText itself with null, and
                // getOrElse is not reached.
                return null
            }
            connection.inputStream.bufferedReader().use { it.readText() }.also {
                connection.disconnect()
            }
        }.getOrElse {
            blockers += "$label の取得中に通信エラーが発生しました"
            null
        }
    }

    /**
     * The order of the arguments sets priority: the first task seen for each key is kept and later
     * ones with the same key are discarded before sorting.
     */
    private fun mergeTasks(vararg parts: List<HubTask>): List<HubTask> {
        return parts.flatMap { it }
            .distinctBy { it.key }
            .sortedWith(TaskSort)
    }

    /**
     * Reads the store at call time, so it must run before the store is overwritten in the same
     * pass.
     */
    private fun mergeWithRetainedLocalTasks(syncedTasks: List<HubTask>): List<HubTask> {
        return mergeMoodleTaskSnapshot(syncedTasks, store.loadTasks())
            .sortedWith(TaskSort)
    }

    /**
     * Deduplicates on the course key, or on the title when the key is blank, and keeps the first
     * course seen; the result is sorted by lower-cased title.
     */
    private fun mergeCourses(vararg parts: List<HubCourse>): List<HubCourse> {
        val seen = HashSet<String>()
        return parts
            .flatMap { it }
            .filter { course ->
                val dedupeKey = course.key.ifBlank { course.title }
                seen.add(dedupeKey)
            }
            .sortedBy { it.title.lowercase(Locale.getDefault()) }
    }

    /**
     * A task's course name is replaced by the first course whose match key equals, contains or is
     * contained in the task's key; for example, a task key "linearalgebra" matches a course key
     * "linearalgebrai(2nd)" and takes that course's title.
     */
    private fun canonicalizeTaskCourses(tasks: List<HubTask>, courses: List<HubCourse>): List<HubTask> {
        if (tasks.isEmpty() || courses.isEmpty()) return tasks
        return tasks.map { task ->
            val taskKey = task.courseTitle.toCourseMatchKey()
            // A blank key would be contained in every course key, so such tasks are left alone.
            if (taskKey.isBlank()) return@map task
            val canonicalCourse = courses.firstOrNull { course ->
                val courseKey = course.title.toCourseMatchKey()
                courseKey == taskKey || courseKey.contains(taskKey) || taskKey.contains(courseKey)
            }
            if (canonicalCourse == null || canonicalCourse.title == task.courseTitle) {
                task
            } else {
                task.copy(courseTitle = canonicalCourse.title)
            }
        }
    }

    /**
     * Tries the upcoming-events view first and falls back to the plain calendar view only if that
     * fetch returned null; both use the same label, so two identical failure notes are merged
     * later by defaultBlockers.
     */
    private fun fetchCalendarHtml(
        cookies: String,
        blockers: MutableList<String>,
    ): String? {
        val upcomingUrl = "https://moodle2026.wakayama-u.ac.jp/2026/calendar/view.php?view=upcoming"
        val overviewUrl = "https://moodle2026.wakayama-u.ac.jp/2026/calendar/view.php"
        return fetchHtml(
            url = upcomingUrl,
            cookies = cookies,
            label = "calendar/view.php",
            blockers = blockers,
        ) ?: fetchHtml(
            url = overviewUrl,
            cookies = cookies,
            label = "calendar/view.php",
            blockers = blockers,
        )
    }

    /**
     * Finds each task's calendar event by its comparable title, trying an exact match first and
     * then a substring match in either direction, and fills in course, source type and URL from
     * that event.
     */
    private fun enrichTasksWithCalendarLinks(
        tasks: List<HubTask>,
        calendarHtml: String?,
        blockers: MutableList<String>,
    ): List<HubTask> {
        if (tasks.isEmpty()) {
            return tasks
        }
        if (calendarHtml.isNullOrBlank()) {
            return tasks
        }
        val calendarLinks = parseCalendarActivityLinks(calendarHtml)
        if (calendarLinks.isEmpty()) {
            blockers += "Moodle calendar HTML did not include activity links"
            return tasks
        }
        return tasks.map { task ->
            val taskTitleKey = task.title.toComparableEventTitle()
            val match = calendarLinks.firstOrNull { link ->
                link.titleKey == taskTitleKey
            } ?: calendarLinks.firstOrNull { link ->
                link.titleKey.contains(taskTitleKey) || taskTitleKey.contains(link.titleKey)
            }
            if (match == null) {
                task
            } else {
                // A course title of "Moodle" (any case) or a blank one is replaced by the event's
                // course; an existing sourceUrl is kept; sourceType comes from the event URL, then
                // from the event component, then from the task.
                task.copy(
                    courseTitle = (task.courseTitle.takeUnless { it.equals("Moodle", ignoreCase = true) } ?: "")
                        .ifBlank { match.courseTitle },
                    sourceType = inferSourceTypeFromUrl(match.activityUrl, match.component.ifBlank { task.sourceType }),
                    sourceUrl = task.sourceUrl.ifBlank { match.activityUrl },
                )
            }
        }
    }

    /**
     * Each event element gives a title (from the data-event-title attribute, or else the first
     * .name, h3 or h2 text) and a /mod/ link, preferring the one in the card footer; events
     * missing either one are skipped, and duplicate (title key, URL) pairs are dropped.
     */
    private fun parseCalendarActivityLinks(calendarHtml: String): List<CalendarActivityLink> {
        val document = Jsoup.parse(calendarHtml, MOODLE_BASE_URL)
        return document.select("[data-type=event]")
            .mapNotNull { event ->
                val rawTitle = event.attr("data-event-title").ifBlank {
                    event.selectFirst(".name, h3, h2")?.text().orEmpty()
                }
                val title = rawTitle.normalizeText()
                val activityLink = event.selectFirst(".card-footer a[href*=/mod/]")
                    ?: event.selectFirst("a[href*=/mod/]")
                // absUrl resolves the link against the base URL given to Jsoup.parse; the raw href
                // is used only when it cannot be resolved.
                val activityUrl = activityLink?.absUrl("href")
                    ?.ifBlank { activityLink.attr("href") }
                    .orEmpty()
                if (title.isBlank() || activityUrl.isBlank()) {
                    return@mapNotNull null
                }
                CalendarActivityLink(
                    titleKey = title.toComparableEventTitle(),
                    activityUrl = activityUrl,
                    component = event.attr("data-event-component").orEmpty(),
                    eventType = event.attr("data-event-eventtype").orEmpty(),
                    courseTitle = event.selectFirst("a[href*=/course/view.php]").normalizeText(),
                    courseUrl = event.selectFirst("a[href*=/course/view.php]")?.absUrl("href").orEmpty(),
                )
            }
            .distinctBy { it.titleKey to it.activityUrl }
    }

    /**
     * The first matching /mod/ path segment decides the type; otherwise the fallback is used
     * without its "mod_" prefix, so a component "mod_lesson" becomes "lesson".
     */
    private fun inferSourceTypeFromUrl(urlValue: String?, fallback: String): String {
        val url = urlValue.orEmpty()
        return when {
            url.contains("/mod/assign/") -> "assign"
            url.contains("/mod/quiz/") -> "quiz"
            url.contains("/mod/feedback/") -> "feedback"
            url.contains("/mod/forum/") -> "forum"
            url.contains("/mod/resource/") -> "resource"
            url.contains("/mod/url/") -> "url"
            url.contains("/mod/page/") -> "page"
            else -> fallback.removePrefix("mod_")
        }
    }

    /**
     * Removes the Japanese deadline, open/close and survey-end phrases that calendar event names
     * add, so "Quiz 2 の受験可能期間の終了" and the task title "Quiz 2" compare equal; the spaced forms are
     * removed before the bare ones.
     */
    private fun String.toComparableEventTitle(): String {
        return this
            .normalizeText()
            .replace(" の提出期限", "")
            .replace("の提出期限", "")
            .replace(" の受験可能期間の終了", "")
            .replace("の受験可能期間の終了", "")
            .replace(" の受験可能期間の開始", "")
            .replace("の受験可能期間の開始", "")
            .replace(" (アンケート終了)", "")
            .trim()
    }

    /**
     * A null element gives an empty string, so selector misses can be chained with ifBlank.
     */
    private fun org.jsoup.nodes.Element?.normalizeText(): String {
        return this?.text().normalizeText()
    }

    /**
     * Sends the session cookies and does not follow redirects, so an expired session shows up as a
     * 301, 302 or 303 status and is reported as an SSO redirect rather than as the login page's
     * HTML.
     */
    private fun fetchHtml(
        url: String,
        cookies: String,
        label: String,
        blockers: MutableList<String>,
    ): String? {
        return runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Cookie", cookies)
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false

            val status = connection.responseCode
            if (status != 200) {
                when (status) {
                    302, 301, 303 -> blockers += "$label がSSOリダイレクトになり、アプリ内同期では追跡できません"
                    else -> blockers += "$label の取得に失敗しました (HTTP $status)"
                }
                connection.disconnect()
                return null
            }

            connection.inputStream.bufferedReader().use { it.readText() }.also {
                connection.disconnect()
            }
        }.getOrElse {
            blockers += "$label の取得中に通信エラーが発生しました"
            null
        }
    }

    /**
     * Builds one task per dashboard activity link, keyed by its URL with the base prefix removed;
     * a later anchor with the same key overwrites the earlier one, and the result is sorted at the
     * end.
     */
    private fun parseDashboardTasks(
        html: String,
        existingTasksByKey: Map<String, HubTask>,
        blockers: MutableList<String>,
    ): List<HubTask> {
        val document: Document = Jsoup.parse(html, MOODLE_BASE_URL)
        val anchors = selectTaskAnchors(document)
        val tasks = linkedMapOf<String, HubTask>()
        anchors.forEach { anchor ->
            val sourceUrl = anchor.absUrl("href").ifBlank { anchor.attr("href") }
            if (sourceUrl.isBlank()) {
                return@forEach
            }
            val key = buildTaskKey(sourceUrl)
            // The nearest enclosing li, article, div or section supplies the fallback title, the
            // course name, the due date and the summary text.
            val container = anchor.closest("li, article, div, section") ?: anchor.parent()
            val title = anchor.text().normalizeText().ifBlank { inferTitle(container) }
            if (title.isBlank()) {
                return@forEach
            }
            val rowText = container?.text().normalizeText()
            val dueAtMillis = extractDueAtMillis(rowText)
            val typeGuess = when {
                sourceUrl.contains("/mod/assign/") -> "assign"
                sourceUrl.contains("/mod/quiz/") -> "quiz"
                sourceUrl.contains("/mod/feedback/") -> "feedback"
                else -> "activity"
            }
            // Status, statusUpdatedAt, isNew and isImportant come from the stored task with the
            // same key; a task not seen before starts as NEW, with 0, true and false.
            val existingTask = existingTasksByKey[key]
            tasks[key] = HubTask(
                key = key,
                title = title,
                courseTitle = extractCourseTitle(container),
                dueAtMillis = dueAtMillis ?: existingTask?.dueAtMillis,
                sourceType = typeGuess,
                sourceUrl = sourceUrl,
                summary = rowText,
                status = existingTask?.status ?: TaskStatus.NEW,
                statusUpdatedAt = existingTask?.statusUpdatedAt ?: 0L,
                isNew = existingTask?.isNew ?: true,
                isImportant = existingTask?.isImportant ?: false,
            )
        }
        if (tasks.isEmpty()) {
            blockers += "dashboard activity links were not detected"
        }
        return tasks.values.sortedWith(TaskSort)
    }

    /**
     * Course cards can match more than one selector or be nested, so the seen set keeps only the
     * first card for each course key.
     */
    private fun parseCourses(
        html: String,
        tasks: List<HubTask>,
        blockers: MutableList<String>,
    ): List<HubCourse> {
        val document = Jsoup.parse(html, MOODLE_BASE_URL)
        val cards = document.select("[data-region=course-content], [data-course-id], .course-card")
        val seen = linkedSetOf<String>()
        val groupedTasks = tasks.groupBy { it.courseTitle.toCourseMatchKey() }
        val courses = cards.mapNotNull { card ->
            val dataCourseId = card.attr("data-course-id").ifBlank {
                card.selectFirst("[data-course-id]")?.attr("data-course-id").orEmpty()
            }
            val link = card.selectFirst("a[href*=/course/view.php?id=]") ?: return@mapNotNull null
            val courseUrl = link.absUrl("href").ifBlank { link.attr("href") }
            val title = card.selectFirst(".coursename, .multiline, .aalink")
                .normalizeText()
                .ifBlank { link.text().normalizeText() }
            if (courseUrl.isBlank() || title.isBlank()) {
                return@mapNotNull null
            }
            // Uses the data-course-id of the card or of a descendant; otherwise the text after
            // "id=" in the course URL, so a link ending in "view.php?id=42" gives "42".
            val key = dataCourseId.ifBlank { courseUrl.substringAfter("id=", courseUrl) }
            if (!seen.add(key)) {
                return@mapNotNull null
            }
            // Tasks are matched to the course by course match key; nearestDueAtMillis is the
            // earliest known due time, and newTaskCount counts new tasks not marked DONE.
            val courseTasks = groupedTasks[title.toCourseMatchKey()].orEmpty()
            HubCourse(
                key = key,
                title = title,
                url = courseUrl,
                nearestDueAtMillis = courseTasks.mapNotNull { it.dueAtMillis }.minOrNull(),
                newTaskCount = courseTasks.count { it.isNew && it.status != TaskStatus.DONE },
                itemCount = courseTasks.size,
            )
        }
        if (courses.isEmpty()) {
            blockers += "Course card selector did not match dashboard HTML"
        }
        return courses.sortedBy { it.title.lowercase(Locale.getDefault()) }
    }

    /**
     * Reads courses from the calendar's course filter options, using each option value as the key
     * and building the course URL from it.
     */
    private fun parseCalendarFilterCourses(
        calendarHtml: String,
        tasks: List<HubTask>,
    ): List<HubCourse> {
        val document = Jsoup.parse(calendarHtml, MOODLE_BASE_URL)
        val groupedTasks = tasks.groupBy { it.courseTitle.toCourseMatchKey() }
        return document.select("#calendar-course-filter option[value], select[name=course] option[value]")
            .mapNotNull { option ->
                val key = option.attr("value").normalizeText()
                val title = option.text().normalizeText()
                // Skips blank values and titles, the value "1" and the option labelled "すべてのコース".
                if (key.isBlank() || key == "1" || title.isBlank() || title == "すべてのコース") {
                    return@mapNotNull null
                }
                val courseTasks = groupedTasks[title.toCourseMatchKey()].orEmpty()
                val sourceUrl = "https://moodle2026.wakayama-u.ac.jp/2026/course/view.php?id=$key"
                HubCourse(
                    key = key,
                    title = title,
                    url = sourceUrl,
                    nearestDueAtMillis = courseTasks.mapNotNull { it.dueAtMillis }.minOrNull(),
                    newTaskCount = courseTasks.count { it.isNew && it.status != TaskStatus.DONE },
                    itemCount = courseTasks.size,
                )
            }
            .distinctBy { it.key }
            .sortedBy { it.title.lowercase(Locale.getDefault()) }
    }

    /**
     * Selectors are listed from most to least specific: timeline block, calendar month block, then
     * anywhere on the page; flatMap keeps that order, so deduplication by URL keeps the first
     * appearance.
     */
    private fun selectTaskAnchors(document: Document): List<Element> {
        val selectors = listOf(
            "#block-timeline a[href*=/mod/assign/view.php]",
            "#block-timeline a[href*=/mod/quiz/view.php]",
            "#block-timeline a[href*=/mod/feedback/view.php]",
            "#block_calendar_month a[href*=/mod/assign/view.php]",
            "#block_calendar_month a[href*=/mod/quiz/view.php]",
            "#block_calendar_month a[href*=/mod/feedback/view.php]",
            "a[href*=/mod/assign/view.php][href*=action=]",
            "a[href*=/mod/quiz/view.php]",
            "a[href*=/mod/feedback/view.php]",
        )
        return selectors.flatMap { selector -> document.select(selector) }
            .distinctBy { it.absUrl("href").ifBlank { it.attr("href") } }
    }

    private fun inferTitle(container: Element?): String {
        if (container == null) return ""
        return container.selectFirst(".activityname, .instancename, .event-name, strong")
            .normalizeText()
    }

    /**
     * Falls back to "Moodle", which enrichTasksWithCalendarLinks treats as a placeholder it may
     * replace.
     */
    private fun extractCourseTitle(container: Element?): String {
        if (container == null) return "Moodle"
        return container.selectFirst(".course-name, .coursename, .categoryname, .text-muted, small")
            .normalizeText()
            .ifBlank { "Moodle" }
    }

    /**
     * Takes the first month/day in the text, with an optional hour:minute up to 8 non-digits
     * later, and defaults to 23:59 when no time is given; the date is placed in the current year,
     * and moved to the next year if that is more than six months ago.
     */
    private fun extractDueAtMillis(text: String): Long? {
        if (text.isBlank()) return null
        val match = DATE_TIME_REGEX.find(text) ?: return null
        val month = match.groupValues[1].toIntOrNull() ?: return null
        val day = match.groupValues[2].toIntOrNull() ?: return null
        val hour = match.groupValues[3].toIntOrNull() ?: 23
        val minute = match.groupValues[4].toIntOrNull() ?: 59
        val calendar = Calendar.getInstance().apply {
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val now = Calendar.getInstance().apply {
            add(Calendar.MONTH, -6)
        }
        // For example, on 15 December the cutoff is 15 June, so "1/10 17:00" first falls on 10
        // January of this year, is before the cutoff, and moves to next January.
        if (calendar.before(now)) {
            calendar.add(Calendar.YEAR, 1)
        }
        return calendar.timeInMillis
    }

    /**
     * A URL outside the base is kept whole as its key; otherwise, "<base>/mod/quiz/view.php?id=7"
     * gives "/mod/quiz/view.php?id=7".
     */
    private fun buildTaskKey(url: String): String {
        return url.substringAfter(MOODLE_BASE_URL, url)
    }

    /**
     * Turns non-breaking spaces into spaces, collapses whitespace runs and trims; null becomes
     * empty.
     */
    private fun String?.normalizeText(): String {
        return orEmpty()
            .replace('\u00A0', ' ')
            .replace(WHITESPACE_REGEX, " ")
            .trim()
    }

    private fun String.toCourseMatchKey(): String {
        // Strips spacing, numeric suffixes and full-width brackets so course names from different pages match
        val normalized = normalizeText()
            .lowercase(Locale.JAPAN)
            .replace("\\s+".toRegex(), "")
            .replace("　", "")
            .replace(Regex("_\\d+$"), "")
            .replace("（", "(")
            .replace("）", ")")
        // A key starting with "ds" and containing "誘い" has its first "ds" replaced by
        // "データサイエンスへの", so the short and long forms of that name give the same key.
        return if (normalized.startsWith("ds") && normalized.contains("誘い")) {
            normalized.replaceFirst("ds", "データサイエンスへの")
        } else {
            normalized
        }
    }

    /**
     * The four fixed notes are always added after the given messages, and exact duplicates are
     * removed with the first order kept, so the result is never empty.
     */
    private fun defaultBlockers(extra: List<String>): List<String> {
        return (extra + listOf(
            "mod/assign/view.php detail parser is not verified",
            "mod/resource/view.php parser is not verified",
            "course/view.php variant parser is not verified",
            "forum page parser is not verified",
        )).distinct()
    }

    /**
     * One calendar event's comparable title key and links, used to enrich iCalendar tasks.
     */
    private data class CalendarActivityLink(
        val titleKey: String,
        val activityUrl: String,
        val component: String,
        val eventType: String,
        val courseTitle: String,
        val courseUrl: String,
    )

    companion object {
        /**
         * Used for the cookie lookup, as the base for resolving relative links in Jsoup, and as
         * the prefix stripped from task keys.
         */
        private const val MOODLE_BASE_URL = "https://moodle2026.wakayama-u.ac.jp/2026"
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14; WakayamaPortal)"
        /**
         * Groups 1 and 2 are month and day; groups 3 and 4 (hour and minute) are optional, so
         * "5/20 (Mon) 17:00" reads as 20 May at 17:00.
         */
        private val DATE_TIME_REGEX =
            Regex("(\\d{1,2})/(\\d{1,2})(?:\\D{0,8}(\\d{1,2}):(\\d{2}))?")
        private val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * Important tasks come first, then tasks with a due time before those without one, then
         * the earliest due time first.
         */
        private val TaskSort = compareByDescending<HubTask> { it.isImportant }
            .thenBy { it.dueAtMillis == null }
            .thenBy { it.dueAtMillis ?: Long.MAX_VALUE }
    }
}
