package org.dizitart.dbinspect;

/**
 * One open write transaction, which the tool can {@code commit} or {@code rollback}. Adapters
 * that cannot roll a write back do not override {@link BridgeAdapter#beginTransaction()}.
 */
public interface AdapterTransaction {

  /** The adapter that calls inside this transaction go through. */
  BridgeAdapter adapter();

  /** Makes the writes in this transaction permanent. */
  void commit();

  /** Undoes the writes in this transaction. */
  void rollback();
}
