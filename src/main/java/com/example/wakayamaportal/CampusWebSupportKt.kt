/*
 * Holds the campus portal main page URL and the public syllabus search URL, exposed to Java as
 * CampusWebSupportKt.
 */
@file:JvmName("CampusWebSupportKt")

package com.example.wakayamaportal

const val CAMPUS_HOME_URL =
    "https://kmags.wakayama-u.ac.jp/campusweb/campussmart.do?page=main"

const val PUBLIC_SYLLABUS_SEARCH_URL = "https://web.wakayama-u.ac.jp/syllabus/sylsearch/"
