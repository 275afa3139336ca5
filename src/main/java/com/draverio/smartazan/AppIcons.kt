package com.draverio.smartazan

import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own set of vector icons, built from SVG path data. */
object AppIcons {

    /** A mosque with a dome and two minarets. */
    val mosque: ImageVector = icon(
        "mosque",
        false,
        "M12 3.2c-.6.9-1 1.4-1 2 0 .3.1.5.3.7C8.2 6.6 6.5 8.8 6.5 11h11c0-2.2-1.7-4.4-4.8-5.1.2-.2.3-.4.3-.7 0-.6-.4-1.1-1-2z",
        "M6 12h12v9h-4v-4a2 2 0 0 0-4 0v4H6z",
        "M2.5 9.5h2V21h-2z",
        "M19.5 9.5h2V21h-2z",
        "M3.5 6.5l1.2 2.4H2.3z",
        "M20.5 6.5l1.2 2.4h-2.4z"
    )

    /** An open book. */
    val book: ImageVector = icon(
        "book",
        false,
        "M3.5 5.2c2.7-1 5.4-.9 7.8.8v13.2c-2.4-1.5-5.1-1.6-7.8-.7z",
        "M20.5 5.2c-2.7-1-5.4-.9-7.8.8v13.2c2.4-1.5 5.1-1.6 7.8-.7z"
    )

    /** A compass. */
    val compass: ImageVector = icon(
        "compass",
        true,
        "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z",
        "M15.8 8.2l-2.3 5.3-5.3 2.3 2.3-5.3z"
    )

    /** A crescent moon with a star. */
    val crescent: ImageVector = icon(
        "crescent",
        false,
        "M13.5 3a9 9 0 1 0 7.4 13.9A7.5 7.5 0 0 1 13.5 3z",
        "M18 4.5l.7 1.6 1.7.2-1.3 1.1.4 1.7-1.5-.9-1.5.9.4-1.7-1.3-1.1 1.7-.2z"
    )

    /** A gear. */
    val gear: ImageVector = icon(
        "gear",
        true,
        "M10.3 2h3.4l.5 2.6c.6.2 1.2.5 1.7.9l2.5-.9 1.7 2.9-2 1.7c.1.6.1 1.2 0 1.8l2 1.7-1.7 2.9-2.5-.9c-.5.4-1.1.7-1.7.9l-.5 2.6h-3.4l-.5-2.6c-.6-.2-1.2-.5-1.7-.9l-2.5.9-1.7-2.9 2-1.7a6 6 0 0 1 0-1.8l-2-1.7 1.7-2.9 2.5.9c.5-.4 1.1-.7 1.7-.9z M12 8.6a3.4 3.4 0 1 0 0 6.8a3.4 3.4 0 1 0 0-6.8z"
    )

    /** A bell. */
    val bell: ImageVector = icon(
        "bell",
        false,
        "M12 2.5a1.5 1.5 0 0 0-1.5 1.5v.7A6 6 0 0 0 6 10.5V16l-2 2v1h16v-1l-2-2v-5.5a6 6 0 0 0-4.5-5.8V4A1.5 1.5 0 0 0 12 2.5z",
        "M10 20a2 2 0 0 0 4 0z"
    )

    /** A bell with a slash. */
    val bellOff: ImageVector = icon(
        "bell-off",
        false,
        "M12 2.5a1.5 1.5 0 0 0-1.5 1.5v.7c-1 .3-1.9.8-2.6 1.5L18 16.3v-5.8a6 6 0 0 0-4.5-5.8V4A1.5 1.5 0 0 0 12 2.5z",
        "M3.3 3.3L2 4.6l4.2 4.2c-.1.6-.2 1.1-.2 1.7V16l-2 2v1h13.4l2 2 1.3-1.3z",
        "M10 20a2 2 0 0 0 4 0z"
    )

    /** A play triangle. */
    val play: ImageVector = icon("play", false, "M8 5v14l11-7z")

    /** A small chevron pointing down. */
    val chevron: ImageVector = icon("chevron", false, "M6.4 8.6L12 14.2l5.6-5.6L19 10l-7 7-7-7z")

    /** Three rows of a square and a bar. */
    val steps: ImageVector = icon(
        "steps",
        false,
        "M4 5h3v3H4z", "M9 5.5h11v2H9z",
        "M4 10.5h3v3H4z", "M9 11h11v2H9z",
        "M4 16h3v3H4z", "M9 16.5h11v2H9z"
    )

    /** A balance scale. */
    val scale: ImageVector = icon(
        "scale",
        false,
        "M11 3h2v3.2l5.5 1.6-.6 1.9-1.3-.4 2.9 6.2a3.5 3.5 0 0 1-7 0l2.4-5.2L13 9.2V19h4v2H7v-2h4V9.2l-1.9-.6 2.4 5.2a3.5 3.5 0 0 1-7 0l2.9-6.2-1.3.4-.6-1.9L11 6.2z"
    )

    /** An information circle. */
    val info: ImageVector = icon(
        "info",
        true,
        "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z M11 10h2v7h-2z M11 6.5h2v2h-2z"
    )

    /** A calendar. */
    val calendar: ImageVector = icon(
        "calendar",
        true,
        "M7 2h2v2h6V2h2v2h2a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2h2z M5 9v10h14V9z"
    )

    /** An open Quran on a stand. */
    val quran: ImageVector = icon(
        "quran",
        true,
        "M12 5.5C10 3.8 7 3 3 3v12c4 0 7 .8 9 2.5c2-1.7 5-2.5 9-2.5V3c-4 0-7 .8-9 2.5z M11 7.2C9.5 6.2 7.5 5.6 5 5.4v7.7c2.3.2 4.3.7 6 1.6z M13 7.2v7.5c1.7-.9 3.7-1.4 6-1.6V5.4c-2.5.2-4.5.8-6 1.8z",
        "M4 17.5l8 4.5l8-4.5l-1-1.7l-7 3.9l-7-3.9z"
    )

    /** A circular-arrow refresh. */
    val refresh: ImageVector = icon(
        "refresh",
        false,
        "M17.65 6.35A7.95 7.95 0 0 0 12 4a8 8 0 1 0 7.73 10h-2.08A6 6 0 1 1 12 6c1.66 0 3.14.69 4.22 1.78L13 11h7V4z"
    )

    /** An arrow leaving a square. */
    val external: ImageVector = icon(
        "external",
        false,
        "M14 3h7v7h-2V6.41l-9.29 9.3l-1.42-1.42L17.59 5H14z",
        "M5 5h6v2H5v12h12v-6h2v6a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z"
    )

    /** A check mark. */
    val check: ImageVector = icon("check", false, "M9.5 16.2L5.3 12l-1.4 1.4l5.6 5.6l11-11l-1.4-1.4z")

    /** A sun with rays. */
    val sun: ImageVector = icon(
        "sun",
        false,
        "M12 7a5 5 0 1 0 0 10a5 5 0 1 0 0-10z",
        "M11 1h2v3h-2z", "M11 20h2v3h-2z", "M1 11h3v2H1z", "M20 11h3v2h-3z",
        "M4.2 5.6l1.4-1.4l2.1 2.1l-1.4 1.4z", "M16.3 17.7l1.4-1.4l2.1 2.1l-1.4 1.4z",
        "M4.2 18.4l2.1-2.1l1.4 1.4l-2.1 2.1z", "M16.3 6.3l2.1-2.1l1.4 1.4l-2.1 2.1z"
    )

    /** A sun rising over the horizon. */
    val sunrise: ImageVector = icon(
        "sunrise",
        false,
        "M6 16a6 6 0 0 1 12 0z",
        "M2 17h20v2H2z",
        "M11 4h2v4h-2z",
        "M3.5 9l1.4-1.4l2.1 2.1l-1.4 1.4z", "M17 9.7l2.1-2.1l1.4 1.4l-2.1 2.1z",
        "M8 21h8v1.5H8z"
    )

    /** A bed. */
    val bed: ImageVector = icon(
        "bed",
        false,
        "M3 6h2v7h14a3 3 0 0 1 3 3v4h-2v-2H5v2H3z",
        "M7 9.5a2 2 0 1 0 4 0a2 2 0 1 0-4 0z",
        "M12 9h6a2 2 0 0 1 2 2v1h-8z"
    )

    /** Two raised open hands. */
    val hands: ImageVector = icon(
        "hands",
        false,
        "M11 21l-4.5-2.2a2 2 0 0 1-1.1-1.8V9.5a1.2 1.2 0 0 1 2.4 0V14h.7V5.3a1.2 1.2 0 0 1 2.4 0V14H11z",
        "M13 21l4.5-2.2a2 2 0 0 0 1.1-1.8V9.5a1.2 1.2 0 0 0-2.4 0V14h-.7V5.3a1.2 1.2 0 0 0-2.4 0V14H13z"
    )

    /** A strand of prayer beads with a tassel. */
    val beads: ImageVector = icon(
        "beads",
        false,
        "M12 2.5a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M7.2 4a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M16.8 4a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M4.3 8.2a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M19.7 8.2a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M4.6 13.2a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M19.4 13.2a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M7.6 17a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M16.4 17a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z",
        "M11 18.5h2v3.5h-2z",
        "M10 21.5h4L12 23.5z"
    )

    /** An upward arrow. */
    val arrow: ImageVector = icon("arrow", false, "M12 2l6 9h-4.5v11h-3V11H6z")

    /** A house. */
    val home: ImageVector = icon("home", false, "M12 3l9 8h-3v9h-5v-6h-2v6H6v-9H3z")

    /** A four-square grid. */
    val grid: ImageVector = icon(
        "grid",
        false,
        "M4 4h7v7H4z", "M13 4h7v7h-7z", "M4 13h7v7H4z", "M13 13h7v7h-7z"
    )

    /** A wristwatch. */
    val watch: ImageVector = icon(
        "watch",
        true,
        "M8 2h8l1 4H7z",
        "M7 18h10l-1 4H8z",
        "M12 5a7 7 0 1 0 0 14a7 7 0 1 0 0-14z M12 7a5 5 0 1 0 0 10a5 5 0 1 0 0-10z",
        "M11.2 8.5h1.6v3.2l2.2 1.3l-.8 1.4l-3-1.8z"
    )

    /** Four larger squares. */
    val widget: ImageVector = icon(
        "widget",
        false,
        "M3 3h8v8H3z", "M13 3h8v8h-8z", "M3 13h8v8H3z", "M13 13h8v8h-8z"
    )

    /** A clock. */
    val clock: ImageVector = icon(
        "clock",
        true,
        "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z M12 4a8 8 0 1 0 0 16a8 8 0 1 0 0-16z",
        "M11 6.5h2v5.1l3.6 2.1l-1 1.7L11 12.7z"
    )

    /** A page with a folded corner and lines of text. */
    val hadith: ImageVector = icon(
        "hadith",
        true,
        "M4 3h11l5 5v13H4z M6 5v14h12V9h-4V5z",
        "M8 11h8v1.6H8z", "M8 14h8v1.6H8z", "M8 17h5v1.6H8z"
    )

    /** Stacked coins. */
    val coins: ImageVector = icon(
        "coins",
        true,
        "M9 3c3.9 0 7 1.3 7 3s-3.1 3-7 3S2 7.7 2 6s3.1-3 7-3z",
        "M2 8.5c0 1.7 3.1 3 7 3s7-1.3 7-3V11c0 1.7-3.1 3-7 3s-7-1.3-7-3z",
        "M2 13.5c0 1.7 3.1 3 7 3c.7 0 1.4 0 2-.1V19c-.6.1-1.3.1-2 .1c-3.9 0-7-1.3-7-3z",
        "M17 11a5 5 0 1 0 0 10a5 5 0 1 0 0-10z M16.3 13v1.1c-.9.2-1.5.8-1.5 1.6c0 1 .8 1.4 1.9 1.7c.7.2.9.3.9.6s-.3.5-.8.5s-.9-.2-1.2-.5l-.7.8c.4.4.9.6 1.4.7V21h1.3v-1.1c.9-.2 1.5-.8 1.5-1.6c0-1-.8-1.4-1.9-1.7c-.7-.2-.9-.3-.9-.6s.3-.5.7-.5c.4 0 .8.2 1 .4l.7-.8c-.3-.3-.8-.5-1.2-.6V13z"
    )

    /** A row of books. */
    val books: ImageVector = icon(
        "books",
        false,
        "M3 4h4v16H3z", "M8 4h4v16H8z", "M13.2 5.1l3.9-1l4 15.5l-3.9 1z"
    )

    /** A heart. */
    val heart: ImageVector = icon(
        "heart",
        false,
        "M12 21l-1.4-1.3C5.4 15 2 11.9 2 8.1C2 5 4.4 2.6 7.5 2.6c1.7 0 3.4.8 4.5 2.1c1.1-1.3 2.8-2.1 4.5-2.1C19.6 2.6 22 5 22 8.1c0 3.8-3.4 6.9-8.6 11.6z"
    )

    /** An eight-pointed star. */
    val star8: ImageVector = icon(
        "star8",
        false,
        "M12 1.5l3 4.3l5.2-.9l-.9 5.2l4.2 2.9l-4.2 3l.9 5.2l-5.2-.9l-3 4.2l-2.9-4.2l-5.2.9l.9-5.2l-4.3-3l4.3-2.9l-.9-5.2l5.2.9z"
    )

    /** A pair of quotation marks. */
    val quote: ImageVector = icon(
        "quote",
        false,
        "M3 17.5c0-4.6 1.7-8.4 5.6-10.5l1 1.6C7.6 10 6.6 11.7 6.4 13.5H10V20H3z",
        "M13 17.5c0-4.6 1.7-8.4 5.6-10.5l1 1.6c-2 1.4-3 3.1-3.2 4.9H20V20h-7z"
    )

    /** A magnifier. */
    val search: ImageVector = icon(
        "search",
        true,
        "M10 3a7 7 0 1 0 4.2 12.6l5.1 5.1l1.4-1.4l-5.1-5.1A7 7 0 0 0 10 3z M10 5a5 5 0 1 0 0 10a5 5 0 1 0 0-10z"
    )

    /** The Kaaba as a cube outline. */
    val kaaba: ImageVector = icon(
        "kaaba",
        false,
        "M12 3l9 3.5v12L12 22l-9-3.5v-12z"
    )

    /** A stop square. */
    val stop: ImageVector = icon("stop", false, "M7 7h10v10H7z")

    /** A location pin. */
    val pin: ImageVector = icon(
        "pin",
        true,
        "M12 2a7 7 0 0 0-7 7c0 5.2 7 13 7 13s7-7.8 7-13a7 7 0 0 0-7-7z M12 6.5a2.5 2.5 0 1 0 0 5a2.5 2.5 0 1 0 0-5z"
    )

    /** A smartphone. */
    val phone: ImageVector = icon(
        "phone",
        true,
        "M7 2h10a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z M7 5v13h10V5z"
    )

    /** A speaker box with a woofer and a tweeter. */
    val speaker: ImageVector = icon(
        "speaker",
        true,
        "M7 2h10a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z M12 10.5a4 4 0 1 0 0 8a4 4 0 1 0 0-8z M12 4.5a1.5 1.5 0 1 0 0 3a1.5 1.5 0 1 0 0-3z"
    )

    /** Three connected nodes. */
    val share: ImageVector = icon(
        "share",
        false,
        "M18 16.1c-.8 0-1.4.3-2 .8l-7.1-4.2c.1-.2.1-.5.1-.7s0-.5-.1-.7L16 7.2c.5.5 1.2.8 2 .8a3 3 0 1 0-3-3c0 .2 0 .5.1.7L8 9.8C7.5 9.3 6.8 9 6 9a3 3 0 1 0 0 6c.8 0 1.5-.3 2-.8l7.1 4.2c-.1.2-.1.4-.1.6a2.9 2.9 0 1 0 3-2.9z"
    )

    /** Two pause bars. */
    val pause: ImageVector = icon("pause", false, "M6 5h4v14H6z", "M14 5h4v14h-4z")

    /** Headphones. */
    val headphones: ImageVector = icon(
        "headphones",
        false,
        "M12 3a9 9 0 0 0-9 9v7a2 2 0 0 0 2 2h3v-8H5v-1a7 7 0 0 1 14 0v1h-3v8h3a2 2 0 0 0 2-2v-7a9 9 0 0 0-9-9z"
    )

    /** A target/bullseye. */
    val target: ImageVector = icon(
        "target",
        true,
        "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z M12 6.5a5.5 5.5 0 1 0 0 11a5.5 5.5 0 1 0 0-11z M12 8.5a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z M12 10.5a1.5 1.5 0 1 0 0 3a1.5 1.5 0 1 0 0-3z"
    )

    /** A plus sign. */
    val plus: ImageVector = icon("plus", false, "M11 5h2v6h6v2h-6v6h-2v-6H5v-2h6z")

    /** A pencil. */
    val edit: ImageVector = icon("edit", false, "M4 17.2V20h2.8l8.3-8.3-2.8-2.8zM19.7 7.3a1 1 0 0 0 0-1.4l-1.6-1.6a1 1 0 0 0-1.4 0l-1.3 1.3 2.8 2.8z")

    /** A list with a plus. */
    val playlistAdd: ImageVector = icon(
        "playlist_add",
        false,
        "M3 6h11v2H3zM3 10h11v2H3zM3 14h7v2H3z",
        "M16 13h2v3h3v2h-3v3h-2v-3h-3v-2h3z"
    )

    /** Two repeat arrows around a dot. */
    val memorize: ImageVector = icon(
        "memorize",
        false,
        "M7 7h10v3l4-4-4-4v3H5v6h2z",
        "M17 17H7v-3l-4 4 4 4v-3h12v-6h-2z",
        "M12 9.5a2.5 2.5 0 1 0 0 5a2.5 2.5 0 1 0 0-5z"
    )
}
