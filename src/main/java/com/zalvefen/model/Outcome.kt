package com.zalvefen.model

/**
 * Result of a step that either yields a value or fails with a readable message. An [Err] carries no
 * value, so it passes through as the error of an outcome of any other value type.
 */
sealed class Outcome<out T> {
    data class Ok<out T>(val value: T) : Outcome<T>()

    data class Err(val message: String) : Outcome<Nothing>()

    companion object {
        fun <T> ok(value: T): Outcome<T> = Ok(value)

        fun err(message: String): Outcome<Nothing> = Err(message)
    }
}
