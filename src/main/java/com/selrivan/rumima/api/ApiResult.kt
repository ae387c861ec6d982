/*
 * Holds a storage call's result: the single Ok object on success, or Err with a message to show
 * the user.
 */
package com.selrivan.rumima.api

/** Outcome of a storage call: Ok, or Err with a message for the user. */
sealed class ApiResult {
    object Ok : ApiResult()
    data class Err(val message: String) : ApiResult()
}
