package de.vallador.shared.data.network.util

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import java.nio.channels.UnresolvedAddressException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Extension function to map the success value of a [NetworkResult] to another type,
 * while passing through any errors.
 *
 * @param T The type of the success value of the original [NetworkResult].
 * @param E The type of the error (must be a subtype of [Error]).
 * @param R The type of the success value for the new [NetworkResult].
 * @param map A lambda function that takes a [T] and returns an [R].
 * @return A [NetworkResult] containing the mapped success value of type [R] or the original error of type [E].
 */
fun <T, E : Error, R : Any> NetworkResult<T, E>.map(map: (T) -> R): NetworkResult<R, E> {
  // The Error branch is rebuilt rather than returned, so it takes the new success type R. The map
  // lambda runs only on Success.
  return when (this) {
    is NetworkResult.Error -> NetworkResult.Error(error)
    is NetworkResult.Success -> NetworkResult.Success(map(data))
  }
}

/**
 * Extension function to transform a [NetworkResult] containing a success value of type [T]
 * into a [NetworkResult] containing a success value of type [Unit].
 * This is useful when the success result's data is not needed, only the fact that the operation succeeded.
 *
 * @param T The type of the success value of the original [NetworkResult].
 * @param E The type of the error (must be a subtype of [Error]).
 * @return A [NetworkResult] with a [Unit] success value, retaining the original error if present.
 */
fun <T : Any, E : Error> NetworkResult<T, E>.asEmptyDataResult(): NetworkResult<Unit, E> {
  // The success data is dropped; only the outcome and any error are kept.
  return when (this) {
    is NetworkResult.Error -> NetworkResult.Error(error)
    is NetworkResult.Success -> NetworkResult.Success(Unit)
  }
}

/**
 * Performs the given [action] on the success value of [NetworkResult.Success].
 * This is a side-effect operation and does not modify the [NetworkResult].
 * If the result is an [NetworkResult.Error], the action is not performed.
 *
 * @param T The type of the success value.
 * @param E The type of the error (must be a subtype of [Error]).
 * @param action The action to perform on the success value.
 * @return The original [NetworkResult].
 */
fun <T, E : Error> NetworkResult<T, E>.onSuccess(action: (data: T) -> Unit): NetworkResult<T, E> {
  // The action runs at most once and before the result is returned, so later chained calls see its
  // side effects.
  if (this is NetworkResult.Success<T>) {
    action(this.data)
  }
  return this // Return the original result instance for chaining
}

/**
 * Performs the given [action] on the error value of [NetworkResult.Error].
 * This is a side-effect operation and does not modify the [NetworkResult].
 * If the result is a [NetworkResult.Success], the action is not performed.
 *
 * @param T The type of the success value.
 * @param E The type of the error (must be a subtype of [Error]).
 * @param action The action to perform on the error value.
 * @return The original [NetworkResult].
 */
fun <T, E : Error> NetworkResult<T, E>.onError(action: (error: E) -> Unit): NetworkResult<T, E> {
  if (this is NetworkResult.Error<out E>) {
    action(this.error)
  }
  return this // Return the original result instance for chaining
}

@Suppress("TooGenericExceptionCaught")
suspend inline fun <reified T : Any> HttpClient.makeApiCall(block: HttpRequestBuilder.() -> Unit): NetworkResult<T, NetworkError> {
  // Failures before any response exists return early, so the status mapping below only sees a
  // received response. Catch clauses are tried in order, so the specific types must stay above the
  // generic Exception, or they would be reported as NO_INTERNET.
  val response = try {
    this.request(block)
  } catch (e: UnresolvedAddressException) {
    Napier.e { "Network Error (UnresolvedAddressException): ${e.message}" }
    return NetworkResult.Error(NetworkError.NO_INTERNET)
  } catch (e: SerializationException) {
    Napier.e { "Network Error (SerializationException during request): ${e.message}" }
    return NetworkResult.Error(NetworkError.SERIALIZATION)
  } catch (e: CancellationException) {
    throw e // The caller was cancelled: no result for it
  } catch (e: Exception) { // Catch other potential exceptions from client.request like general IOExceptions
    Napier.e { "Network Error (Generic Exception during request): ${e.message}" }
    return NetworkResult.Error(NetworkError.NO_INTERNET)
  }

  // Only 2xx responses are decoded. Statuses not listed here, such as 400, 403, 404 or an
  // unfollowed 3xx, end in UNKNOWN.
  return when (response.status.value) {
    in 200..299 -> {
      try {
        // A 2xx status does not guarantee Success: a body that cannot be decoded as T gives
        // SERIALIZATION, and any other failure gives UNKNOWN.
        val body = response.body<T>()
        NetworkResult.Success(body)
      } catch (e: SerializationException) {
        Napier.e { "Parse exception (SerializationException in body): ${e.message} for response: ${response.status}" }
        NetworkResult.Error(NetworkError.SERIALIZATION)
      } catch (e: Exception) { // Catch other exceptions during body parsing
        Napier.e { "Parse exception (Generic Exception in body): ${e.message} for response: ${response.status}" }
        NetworkResult.Error(NetworkError.UNKNOWN)
      }
    }
    // These statuses are matched exactly; other 4xx codes fall through to UNKNOWN.
    401 -> NetworkResult.Error(NetworkError.UNAUTHORIZED)
    409 -> NetworkResult.Error(NetworkError.CONFLICT)
    408 -> NetworkResult.Error(NetworkError.REQUEST_TIMEOUT)
    413 -> NetworkResult.Error(NetworkError.PAYLOAD_TOO_LARGE)
    in 500..599 -> { // Generic server errors
      NetworkResult.Error(NetworkError.SERVER_ERROR)
    }

    else -> {
      // For other unhandled client/server errors or redirects not automatically followed
      Napier.e { "Unknown API error. Status: ${response.status.value}" }
      NetworkResult.Error(NetworkError.UNKNOWN)
    }
  }
}

@Suppress("TooGenericExceptionCaught")
suspend inline fun <reified T: Any, reified R : Any> HttpClient.makeResourceApiCall(
  resource: R,
  method: HttpMethod,
  body: Any? = null, // Optional body for POST requests
  noinline block: HttpRequestBuilder.() -> Unit = {}
): NetworkResult<T, NetworkError> {
  val response = try {
    when (method) {
      HttpMethod.Get -> {
        this@makeResourceApiCall.get(resource) {
          block()
        }
      }
      HttpMethod.Post -> {
        this@makeResourceApiCall.post(resource) {
          // With a null body no setBody call is made, so the POST goes out with no content. The
          // block runs after setBody, so a caller can still change the request.
          if (body != null) {
            setBody(body)
          }
          block()
        }
      }
      else -> {
        throw IllegalArgumentException("HTTP method $method not supported by this generic function for resources.")
      }
    }
  } catch (e: UnresolvedAddressException) {
    Napier.e { "Network Error (UnresolvedAddressException): ${e.message}" }
    return NetworkResult.Error(NetworkError.NO_INTERNET)
  } catch (e: SerializationException) {
    Napier.e { "Network Error (SerializationException during request/resource processing): ${e.message}" }
    // Could be a serialization error while encoding the resource into the URL
    return NetworkResult.Error(NetworkError.SERIALIZATION)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    Napier.e { "Network Error (Generic Exception during request): ${e.message}" }
    return NetworkResult.Error(NetworkError.NO_INTERNET)
  }

  // The status mapping matches makeApiCall, so both helpers return the same NetworkError for the
  // same status.
  return when (response.status.value) {
    in 200..299 -> {
      try {
        NetworkResult.Success(response.body<T>())
      } catch (e: SerializationException) {
        Napier.e { "Parse exception (SerializationException in body): ${e.message}" }
        NetworkResult.Error(NetworkError.SERIALIZATION)
      } catch (e: Exception) {
        Napier.e { "Parse exception (Generic Exception in body): ${e.message}" }
        NetworkResult.Error(NetworkError.UNKNOWN)
      }
    }
    401 -> NetworkResult.Error(NetworkError.UNAUTHORIZED)
    409 -> NetworkResult.Error(NetworkError.CONFLICT)
    408 -> NetworkResult.Error(NetworkError.REQUEST_TIMEOUT)
    413 -> NetworkResult.Error(NetworkError.PAYLOAD_TOO_LARGE)
    in 500..599 -> {
      NetworkResult.Error(NetworkError.SERVER_ERROR)
    }
    else -> {
      Napier.e { "Unknown API error. Status: ${response.status.value}" }
      NetworkResult.Error(NetworkError.UNKNOWN)
    }
  }
}
