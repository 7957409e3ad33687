package com.telmerex.transformer;

import com.telmerex.DeliveryException;

/**
 * Exception thrown when a TCDL transformation fails.
 *
 * @see com.telmerex.DeliveryException
 */
public class TCDLTransformerException extends DeliveryException {

  /**
   * Constructor.
   *
   * @param message the detail message, saved for later retrieval by the {@link #getMessage()} method.
   */
  public TCDLTransformerException(String message) {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param message   the detail message, saved for later retrieval by
   *                  the {@link #getMessage()} method.
   * @param throwable the cause, which is saved for later retrieval by
   *                  the {@link #getCause()} method.  (A <tt>null</tt> value is permitted, and indicates that the
   *                  cause is nonexistent or unknown.)
   */
  public TCDLTransformerException(String message, Throwable throwable) {
    super(message, throwable);
  }

  /**
   * Constructor.
   *
   * @param throwable the cause, which is saved for later retrieval by
   *                  the {@link #getCause()} method.  (A <tt>null</tt> value is permitted, and indicates that the
   *                  cause is nonexistent or unknown.)
   */
  public TCDLTransformerException(Throwable throwable) {
    // Passes a single space rather than null as the message.
    this(" ", throwable);
  }

  /**
   * Returns the cause of this exception.
   *
   * @return cause that was set during construction
   * @deprecated use {@link #getCause()} instead
   */
  @SuppressWarnings("unused")
  @Deprecated
  public Throwable getDetail() {
    // Returns the same value as getCause().
    return getCause();
  }

}
