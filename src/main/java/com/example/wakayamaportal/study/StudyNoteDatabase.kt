/*
 * Stores study notes, collections and deleted-note timestamps as SQLite rows keyed by kind and id,
 * while exposing them through a string-per-key API shaped like SharedPreferences. Callers read a
 * whole kind as one JSON string with getString and write through an Editor. The Editor's commit
 * validates every pending value, then diffs each against the stored rows inside one transaction.
 * On first creation the legacy preferences are copied in, and backup and restore wrap the same
 * three keys in a JSON document. Every read and commit holds the shared companion lock.
 */
package com.example.wakayamaportal.study

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class StudyNoteDatabase(
    context: Context,
    name: String = DATABASE,
    private val legacyName: String = PREFERENCES,
) : SQLiteOpenHelper(context, name, null, VERSION) {

    private val appContext = context.applicationContext

    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE records (kind TEXT NOT NULL, id TEXT NOT NULL, " +
                "ordinal INTEGER NOT NULL, body TEXT NOT NULL, PRIMARY KEY(kind,id))",
        )
        db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // Every legacy value is validated before anything is written, so one malformed entry
        // aborts creation instead of leaving a partial copy.
        val preferences = appContext.getSharedPreferences(legacyName, Context.MODE_PRIVATE)
        val values = KEYS.associateWith { preferences.getString(it, null) }
        values.forEach { (key, value) -> validate(key, value) }
        values.forEach { (key, value) ->
            value?.let {
                // The untouched legacy string is kept in metadata under legacy.<key>, beside the
                // rows split out of it.
                db.insertOrThrow(
                    "metadata",
                    null,
                    ContentValues().apply {
                        put("key", "legacy.$key")
                        put("value", it)
                    },
                )
            }
            // A missing legacy value still goes through replace, which treats null as an empty
            // array or object and so writes no rows.
            db.replace(key, value)
        }
        db.insertOrThrow(
            "metadata",
            null,
            ContentValues().apply {
                put("key", "migration")
                put("value", "preferences-v1")
            },
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change throws; no upgrade path is defined.
        error("Unsupported study-note database version")
    }

    /**
     * Rebuilds one key's JSON from its rows. Deleted ids become an object mapping each id to its
     * stored number, and the other kinds become an array of stored bodies ordered by ordinal, then
     * id. For example, rows b(0) and a(1) give [b-body, a-body]. Any key outside the three
     * constants makes require throw.
     */
    fun getString(key: String, fallback: String?): String? = synchronized(lock) {
        require(key in KEYS)
        val notes = JSONArray()
        val deleted = JSONObject()
        readableDatabase.query(
            "records",
            arrayOf("id", "body"),
            "kind=?",
            arrayOf(key),
            null,
            null,
            "ordinal,id",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                if (key == DELETED) deleted.put(cursor.getString(0), cursor.getString(1).toLong())
                else notes.put(JSONObject(cursor.getString(1)))
            }
        }
        if (key == DELETED) deleted.toString() else notes.toString()
    }

    fun edit(): Editor = Editor()

    /**
     * Each key becomes {"type":"string","value":...}. Calling getString inside the lock works
     * because synchronized is reentrant.
     */
    fun backupDocument(): JSONObject = synchronized(lock) {
        JSONObject().apply {
            KEYS.forEach { key -> put(key, JSONObject().put("type", "string").put("value", getString(key, null))) }
        }
    }

    /**
     * A key absent from values yields null, which commit turns into clearing every row of that
     * kind. A present item whose type is not string stops the restore before anything is written.
     */
    fun restoreDocument(values: JSONObject): Boolean = synchronized(lock) {
        val editor = edit()
        KEYS.forEach { key ->
            val item = values.optJSONObject(key)
            require(item == null || item.optString("type") == "string") { "学習ノートのバックアップ形式を読み取れません。" }
            editor.putString(key, item?.getString("value"))
        }
        editor.commit()
    }

    inner class Editor {
        /**
         * Pending values per key; putting the same key twice keeps only the last value.
         */
        private val changes = linkedMapOf<String, String?>()
        fun putString(key: String, value: String?): Editor = apply { changes[key] = value }
        /**
         * Every pending key is validated before the transaction opens, and all replacements share
         * one transaction, so either every key is updated or none is. The result is true or an
         * exception, and changes stay in the map after commit.
         */
        fun commit(): Boolean = synchronized(lock) {
            changes.forEach { (key, value) -> validate(key, value) }
            val db = writableDatabase
            db.beginTransaction()
            try {
                changes.forEach { (key, value) -> db.replace(key, value) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            true
        }
    }

    /**
     * Null passes unchecked because it means clear. Deleted ids must be non-blank with positive
     * numbers; notes and collections are handed to decodeStudyNotes or decodeStudyCollections.
     */
    private fun validate(key: String, raw: String?) {
        require(key in KEYS)
        if (raw == null) return
        if (key == DELETED) {
            val values = JSONObject(raw)
            values.keys().forEach { id -> require(id.isNotBlank() && values.getLong(id) > 0) }
        } else if (key == NOTES) decodeStudyNotes(raw) else decodeStudyCollections(raw)
    }

    /**
     * Diffs one kind's rows against raw: ids absent from raw are deleted, and each id is upserted
     * only when its ordinal or body differs.
     */
    private fun SQLiteDatabase.replace(key: String, raw: String?) {
        // For a repeated id the later body wins, but the id keeps the position of its first
        // occurrence, because LinkedHashMap keeps insertion order.
        val rows = linkedMapOf<String, String>()
        if (key == DELETED) JSONObject(raw ?: "{}").let { values ->
            values.keys().forEach { values.getLong(it).let { value -> rows[it] = value.toString() } }
        } else JSONArray(raw ?: "[]").let { values ->
            repeat(values.length()) { index ->
                values.getJSONObject(index).let { value -> rows[value.getString("id")] = value.toString() }
            }
        }
        val existing = linkedMapOf<String, Pair<Int, String>>()
        query(
            "records",
            arrayOf("id", "ordinal", "body"),
            "kind=?",
            arrayOf(key),
            null,
            null,
            null,
        ).use { cursor -> while (cursor.moveToNext()) existing[cursor.getString(0)] = cursor.getInt(1) to cursor.getString(2) }
        // Example: stored a(0), b(1) and raw [b, c] delete a, rewrite b at ordinal 0 and insert c
        // at ordinal 1.
        existing.keys.minus(rows.keys).forEach { id -> delete("records", "kind=? AND id=?", arrayOf(key, id)) }
        rows.entries.forEachIndexed { ordinal, (id, body) ->
            if (existing[id] != ordinal to body) {
                // insertWithOnConflict returns -1 on failure, and check turns that into an
                // exception that abandons the surrounding transaction.
                check(
                    insertWithOnConflict(
                        "records",
                        null,
                        ContentValues().apply {
                            put("kind", key)
                            put("id", id)
                            put("ordinal", ordinal)
                            put("body", body)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    ) != -1L,
                ) { "学習ノートを保存できませんでした。" }
            }
        }
    }

    companion object {
        const val NOTES = "notes_json"
        const val COLLECTIONS = "collections_json"
        const val DELETED = "deleted_note_ids_json"
        private const val VERSION = 1
        private const val DATABASE = "study_notes_v1.db"
        private const val PREFERENCES = "wakayama_study_notes"
        /**
         * One lock shared by every instance, so helpers at different paths still serialize against
         * each other.
         */
        val lock = Any()
        private val KEYS = listOf(NOTES, COLLECTIONS, DELETED)

        private val instances = ConcurrentHashMap<String, StudyNoteDatabase>()
        /**
         * Caches one helper per absolute database path, always built from the application context
         * with the default names.
         */
        fun get(context: Context): StudyNoteDatabase = instances.computeIfAbsent(
            context.getDatabasePath(DATABASE).absolutePath,
        ) { StudyNoteDatabase(context.applicationContext) }
    }
}
