/*
 * Names a fixed set of UI symbols as plain enum constants with no properties; declaration order
 * sets each constant's ordinal.
 */
package com.example.wakayamaportal.hub

// ─── UI Symbol ──────────────────────────────────────

enum class UiSymbol {
    Home,
    Tasks,
    Book,
    Note,
    More,
    Plus,
    Search,
    ChevronRight,
    Back,
    Calendar,
    Clock,
    Mic,
    Folder,
    Edit,
    Settings,
    Refresh,

    Cloud,
    Sun,
    Close,
    Check,
    Grid,
    University,
    Shield,
    ArrowUp,
    ArrowDown,
    Play,
    Pause,
    Stop,
    Trash,
    Filter,
    Star,
    Link
}
