/*
 * An unchecked exception type that declares no members of its own.
 */
package com.obdavio.android.exception;

public final class AppException extends RuntimeException {

}
