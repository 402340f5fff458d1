/*
 * Stores text documents keyed by id in one SQLite table, reached through FeatureDocumentAccess.
 * get returns one shared instance per process. document(id) returns an accessor whose transaction
 * reads the row, runs the caller's block and commits its writes together.
 */
package com.example.wakayamaportal.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class FeatureDocumentDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "feature_documents_v1.db", null, 1) {

    /**
     * Write-ahead logging lets reads proceed while another connection writes.
     */
    init { setWriteAheadLoggingEnabled(true) }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE documents (id TEXT PRIMARY KEY NOT NULL, body TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change throws instead of migrating or dropping the table.
        error("未対応の保存形式です。既存データは保持しています。")
    }

    fun document(id: String): FeatureDocumentAccess =
        object : FeatureDocumentAccess {
            override fun <T> transaction(block: (String?, (String) -> Unit) -> T): T {
                val db = writableDatabase
                db.beginTransaction()
                try {
                    val current = db.rawQuery(
                        "SELECT body FROM documents WHERE id=?",
                        arrayOf(id)
                    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    val result = block(current) { text ->
                        db.execSQL(
                            "INSERT OR REPLACE INTO documents(id,body) VALUES (?,?)",
                            arrayOf(id, text)
                        )
                    }
                    // Without this mark endTransaction rolls back, so an exception from the block
                    // discards every write it made.
                    db.setTransactionSuccessful()
                    return result
                } finally {
                    db.endTransaction()
                }
            }
        }

    companion object {
        @Volatile private var instance: FeatureDocumentDatabase? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set, and the application
         * context avoids holding an Activity.
         */
        fun get(context: Context): FeatureDocumentDatabase = instance
            ?: synchronized(this) {
                instance ?: FeatureDocumentDatabase(context.applicationContext)
                    .also { instance = it }
            }
    }
}
