package com.example.wakayamaportal.hub

/** Weather buckets drawn as desk pixel icons. */
internal enum class DeskWeather { Clear, PartlyCloudy, Cloudy, Fog, Rain, Snow, Thunder, Unknown }
