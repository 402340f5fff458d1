@file:JvmName("CourseVisibilityKt")

package com.example.wakayamaportal.hub

import java.text.Normalizer
import java.util.Locale

// Folds width variants, case and all whitespace (including the ideographic space) out of a title.
fun courseVisibilityKey(title: String): String = Normalizer
	.normalize(title, Normalizer.Form.NFKC)
	.lowercase(Locale.ROOT)
	.replace(Regex("[\\s\\u3000]+"), "")
