/*
 * Checked exception with no message or fields, thrown when the tracks request fails.
 */
package com.zallevik.service.exceptions;

public class AuthException extends Exception {
}
