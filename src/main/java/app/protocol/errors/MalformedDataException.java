package app.protocol.errors;

/**
 * Thrown when a packet buffer runs out of bytes while a value is being read.
 */
public class MalformedDataException extends Exception {
}
