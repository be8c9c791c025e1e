package de.vallador.shared.data.network.util

/**
 * An interface representing the result of a network operation.
 * It can either be a successful result containing data of type `D`,
 * or an error result containing an error of type `E`.
 *
 * @param D The type of data returned in case of a successful result.
 * @param E The type of error that implements the [Error] marker interface.
 */
sealed interface NetworkResult<out D, out E : Error> {
    /**
     * Represents a successful result containing data.
     *
     * @param data The data returned from the network operation.
     */
    data class Success<out D>(
        val data: D,
    ) : NetworkResult<D, Nothing>

    /**
     * Represents an error result containing an error of type `E`.
     *
     * @param error The error returned from the network operation.
     */
    data class Error<out E : de.vallador.shared.data.network.util.Error>(
        val error: E,
    ) : NetworkResult<Nothing, E>
}
