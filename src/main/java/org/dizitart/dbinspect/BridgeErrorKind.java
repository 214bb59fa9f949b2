package org.dizitart.dbinspect;

/**
 * The failure kinds the bridge answers with. A {@link BridgeException} carries one, named on the
 * wire by its {@link #wireName()}.
 */
public enum BridgeErrorKind {

  /** The underlying adapter or engine failed. */
  ADAPTER("adapter"),

  /** The request is not allowed. */
  FORBIDDEN("forbidden"),

  /** The request could not be understood or resolved. */
  BAD_REQUEST("badRequest"),

  /** The server is locked. */
  LOCKED("locked"),

  /** Authentication failure. */
  AUTH("auth"),

  /** Wrong or missing password. */
  PASSWORD("password"),

  /** An unexpected internal error in the server. */
  INTERNAL("internal");

  /**
   * Only the wire name is sent, so renaming a constant leaves the wire form unchanged, while
   * changing a wire name changes what clients receive.
   */
  private final String wireName;

  BridgeErrorKind(String wireName) {
    this.wireName = wireName;
  }

  /** The name this kind has on the wire. */
  public String wireName() {
    return wireName;
  }
}
