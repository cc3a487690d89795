/*
 * Holds either a success value or an exception; Failure fits any Result<T>.
 */
package api

sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()
    data class Failure(val error: Exception) : Result<Nothing>()
}
