/*
 * Names the two environments a subscription can belong to.
 */
package io.fenteno.ext

internal enum class PLYEnvironment {
    PRODUCTION,
    SANDBOX
}
