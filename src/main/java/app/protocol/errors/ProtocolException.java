/*
 * Declares an empty checked exception carrying no fields or behaviour of its own.
 */
package app.protocol.errors;

public class ProtocolException extends Exception {
}
