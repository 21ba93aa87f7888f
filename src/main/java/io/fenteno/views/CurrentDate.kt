package io.fenteno.views

import java.util.Date

/** The time of each read. */
internal val currentDate: Date
    get() = Date()
