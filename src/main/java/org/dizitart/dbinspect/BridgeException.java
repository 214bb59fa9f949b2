package org.dizitart.dbinspect;

/**
 * A bridge failure that carries its kind. {@link #kind()} says what kind of failure it is, and
 * {@link #detail()}, when not null, is extra context.
 */
public class BridgeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final BridgeErrorKind kind;
  private final String detail;

  /**
   * With this constructor, detail is always null.
   */
  public BridgeException(BridgeErrorKind kind, String message) {
    this(kind, message, null);
  }

  /**
   * The message is what callers such as the snapshot stream pass on to the client. The detail
   * travels separately.
   */
  public BridgeException(BridgeErrorKind kind, String message, String detail) {
    super(message);
    this.kind = kind;
    this.detail = detail;
  }

  /** The {@code auth} failure for a client that is not paired. */
  public static BridgeException authFailure() {
    // Each call returns a new instance, so no exception object is shared between threads.
    return new BridgeException(BridgeErrorKind.AUTH, "not paired");
  }

  /** What kind of failure this is. */
  public BridgeErrorKind kind() {
    return kind;
  }

  /** Extra context, or {@code null} when there is none. */
  public String detail() {
    return detail;
  }
}
