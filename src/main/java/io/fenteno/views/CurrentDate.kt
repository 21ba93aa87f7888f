/*
 * Gives the current time, as a new Date on each read.
 */
package io.fenteno.views

import java.util.Date

internal val currentDate: Date
    get() = Date()
