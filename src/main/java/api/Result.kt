package api

sealed class Result<out H> {
    data class Success<out G>(val value: G) : Result<G>()
    data class Failure(val error: Exception) : Result<Nothing>()
}
