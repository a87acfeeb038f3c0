/*
 * Signals that a connection has no reader to flush for async reads.
 */
package app.listener;

public class ReaderUnavailableException extends Exception {
  public ReaderUnavailableException(String e) {
    super(e);
  }
}
