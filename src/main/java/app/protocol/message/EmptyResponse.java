/*
 * Type 11 with no body; it overrides neither encode nor decode.
 */
package app.protocol.message;

public class EmptyResponse extends Message {
  public EmptyResponse() {
    type = 11;
  }
}
