package de.vallador.shared.data.network.util

/**
 * Marker interface for network-related errors.
 * This interface can be implemented by specific error enums
 * to represent different types of errors that can occur during network operations.
 */
interface Error
