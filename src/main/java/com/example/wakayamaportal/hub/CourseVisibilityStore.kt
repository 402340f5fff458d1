/*
 * Stores the course visibility settings as one JSON string in private shared preferences. load
 * decodes whatever is stored, passing null when nothing is saved. update reads, transforms and
 * writes the value under a single lock.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import android.content.SharedPreferences

class CourseVisibilityStore(context: Context) {
	private val preferences: SharedPreferences = context.applicationContext
		.getSharedPreferences("wakayama_tt", Context.MODE_PRIVATE)

	fun load(): CourseVisibility {
		return CourseVisibility.fromJson(preferences.getString(Key, null))
	}

	fun update(change: (CourseVisibility) -> CourseVisibility): CourseVisibility {
		// The lock lives in the companion, so updates from every store instance in the process are
		// serialized.
		synchronized(updateLock) {
			val value = change(load())
			// commit writes synchronously; a false result makes check throw IllegalStateException,
			// so no unsaved value is returned.
			check(
				preferences
					.edit()
					.putString(Key, value.toJson())
					.commit()
			) {
				"科目の表示設定を保存できませんでした。"
			}
			return value
		}
	}

	companion object {
		const val Key = "course_visibility_json"
		private val updateLock = Any()
	}
}
