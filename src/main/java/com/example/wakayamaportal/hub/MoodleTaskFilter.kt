package com.example.wakayamaportal.hub

enum class MoodleTaskFilter { ALL, IMPORTANT, WEEK, DONE }
