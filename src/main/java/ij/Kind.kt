package ij

/** Enum-like sealed type whose toString is the simple class name */
sealed class Kind {
    object A: Kind() // = "A"
    object B: Kind() // = "B"

    /**
     * Hashing the name keeps the value stable across process runs.
     */
    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = this::class.simpleName!!
}
