package api

sealed class Result<out H> {
    data class Success<out G>(val data: G) : Result<G>()
    data class Failure(val error: Exception) : Result<Nothing>()
}
