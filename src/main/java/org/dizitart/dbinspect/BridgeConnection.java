package org.dizitart.dbinspect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dispatchable methods answered on one connection: the shared operations built by
 * {@link BridgeMethods#buildMap}, plus connection-local transactions, watches, and a
 * {@code snapshot} that streams its rows as notifications.
 */
public final class BridgeConnection {

  private static final Logger log = LoggerFactory.getLogger("dbinspect");

  /** One daemon executor for every open transaction's idle timer. */
  private static final ScheduledExecutorService IDLE_CLOCK =
      Executors.newSingleThreadScheduledExecutor(
          task -> {
            Thread thread = new Thread(task, "dbinspect-transaction-idle");
            thread.setDaemon(true);
            return thread;
          });

  private final BridgeMethods methods;
  private final Consumer<Map<String, Object>> push;

  /** One open write transaction: the adapter's transaction, a write counter, and its idle timer. */
  private static final class Open {
    private final String txId;
    /** The adapter's transaction, or {@code null} until {@code beginTransaction} returns. */
    private volatile AdapterTransaction transaction;

    private final AtomicInteger writes = new AtomicInteger();
    private volatile ScheduledFuture<?> idle;

    Open(String txId) {
      this.txId = txId;
    }

    /**
     * The method is synchronized so cancelling and rescheduling happen together against another
     * touch or cancel. Each call restarts the full idle period.
     */
    synchronized void touch(long millis, Runnable onExpire) {
      cancelIdle();
      this.idle = IDLE_CLOCK.schedule(onExpire, millis, TimeUnit.MILLISECONDS);
    }

    synchronized void cancelIdle() {
      ScheduledFuture<?> pending = this.idle;
      if (pending != null) {
        // A false argument does not interrupt an expiry that is already running. The map removal
        // in expire decides which end wins.
        pending.cancel(false);
        this.idle = null;
      }
    }
  }

  /** One watched store: the adapter id and the store name. */
  private static final class Key {
    private final String adapterId;
    private final String store;

    Key(String adapterId, String store) {
      this.adapterId = adapterId;
      this.store = store;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof Key)) {
        return false;
      }
      Key that = (Key) other;
      return adapterId.equals(that.adapterId) && store.equals(that.store);
    }

    @Override
    public int hashCode() {
      return Objects.hash(adapterId, store);
    }
  }

  /** What occupies the registry while the adapter's watch call is still running. */
  private static final Runnable RESERVED = () -> {};

  /**
   * An entry holds RESERVED while the adapter's watch call runs, and holds the adapter's stop call
   * afterwards.
   */
  private final Map<Key, Runnable> subscriptions = new ConcurrentHashMap<Key, Runnable>();
  private final AtomicBoolean snapshotting = new AtomicBoolean();
  private final Map<String, BridgeMethods.MethodHandler> map;

  /** Open write transactions, keyed by adapter id - at most one per adapter. */
  private final Map<String, Open> transactions = new ConcurrentHashMap<String, Open>();

  private final AtomicLong txSeq = new AtomicLong();

  /**
   * @param methods the adapter registry and the shared operations
   * @param push delivers a notification to this connection's client, possibly from another thread
   */
  BridgeConnection(BridgeMethods methods, Consumer<Map<String, Object>> push) {
    this.methods = methods;
    this.push = push;
    // The shared operations route through adapterFor and countWrite, so a call under an open
    // transaction uses its adapter. The local entries are put afterwards and replace any of the
    // same name.
    Map<String, BridgeMethods.MethodHandler> built =
        new LinkedHashMap<String, BridgeMethods.MethodHandler>(methods.buildMap(this::adapterFor, this::countWrite));
    built.put("beginTransaction", (Map<String, Object> params, Object requestId) -> begin(params));
    built.put("commitTransaction", (Map<String, Object> params, Object requestId) -> end(params, true));
    built.put("rollbackTransaction", (Map<String, Object> params, Object requestId) -> end(params, false));
    built.put("watch", (Map<String, Object> params, Object requestId) -> watch(params));
    built.put("unwatch", (Map<String, Object> params, Object requestId) -> unwatch(params));
    built.put("snapshot", this::snapshot);
    this.map = built;
  }

  /**
   * The adapter a call answers against: the named adapter, or the adapter of its open
   * transaction. A call under an open transaction also restarts that transaction's idle timer.
   */
  private BridgeAdapter adapterFor(Map<String, Object> params) {
    BridgeAdapter adapter = methods.adapterFor(params);
    Open open = transactions.get(adapter.id());
    if (open == null) {
      return adapter;
    }
    // Every call naming the adapter restarts the timer, reads included.
    open.touch(methods.transactionIdleMillis(), () -> expire(adapter.id()));
    AdapterTransaction transaction = open.transaction;
    // Between registration and the return of beginTransaction, calls still go to the plain
    // adapter.
    return transaction == null ? adapter : transaction.adapter();
  }

  /** Counts one write against the open transaction, if there is one. */
  private void countWrite(String adapterId) {
    Open open = transactions.get(adapterId);
    if (open != null) {
      // Writes are counted only while a transaction is open on that adapter.
      open.writes.incrementAndGet();
    }
  }

  /** Opens a write transaction on the adapter {@code adapterId} names, at most one at a time. */
  private Object begin(Map<String, Object> params) {
    BridgeAdapter adapter = methods.adapterFor(params);
    if (!adapter.capabilities().transactions()) {
      throw new BridgeException(
          BridgeErrorKind.FORBIDDEN,
          "this adapter cannot roll a write back",
          "changes to " + adapter.displayName() + " are permanent when they are accepted");
    }
    Open open = new Open(nextTxId());
    // putIfAbsent lets only one concurrent begin per adapter register. The losing call fails
    // before touching the adapter.
    if (transactions.putIfAbsent(adapter.id(), open) != null) {
      throw new BridgeException(
          BridgeErrorKind.BAD_REQUEST, "a transaction is already open on this adapter");
    }
    try {
      open.transaction = adapter.beginTransaction();
    } catch (RuntimeException failure) {
      // The two-argument remove drops only this Open, never one registered by another call.
      transactions.remove(adapter.id(), open);
      throw failure;
    }
    open.touch(methods.transactionIdleMillis(), () -> expire(adapter.id()));
    log.info("{}: transaction {} opened", adapter.id(), open.txId);
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    result.put("txId", open.txId);
    result.put("adapterId", adapter.id());
    return result;
  }

  /** Commits or rolls back the transaction on the adapter {@code adapterId} names. */
  private Object end(Map<String, Object> params, boolean commit) {
    BridgeAdapter adapter = methods.adapterFor(params);
    // The Open is removed before anything else, and only by the call whose remove succeeds, so a
    // concurrent end, expire or close leaves this transaction to this call. One whose
    // beginTransaction has not returned yet is not open, and stays registered for begin.
    Open open = transactions.get(adapter.id());
    if (open == null || open.transaction == null || !transactions.remove(adapter.id(), open)) {
      throw new BridgeException(
          BridgeErrorKind.BAD_REQUEST,
          "no transaction is open on this adapter");
    }
    open.cancelIdle();
    AdapterTransaction transaction = open.transaction;
    try {
      if (commit) {
        transaction.commit();
      } else {
        transaction.rollback();
      }
    } catch (BridgeException refused) {
      logEnd(adapter, open, commit ? "commit failed" : "rollback failed");
      if (commit) {
        // A failed commit is rolled back.
        rollbackQuietly(adapter, transaction);
      }
      throw refused;
    } catch (RuntimeException broken) {
      log.error(
          "{}: transaction {} {} failed",
          adapter.id(),
          open.txId,
          commit ? "commit" : "rollback",
          broken);
      logEnd(adapter, open, commit ? "commit failed" : "rollback failed");
      if (commit) {
        rollbackQuietly(adapter, transaction);
      }
      throw new BridgeException(
          BridgeErrorKind.ADAPTER,
          "the database refused to " + (commit ? "commit" : "roll back"));
    }
    logEnd(adapter, open, commit ? "commit" : "rollback");
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    result.put("txId", open.txId);
    result.put(commit ? "committed" : "rolledBack", true);
    result.put("writes", open.writes.get());
    return result;
  }

  /** Rolls back after a failed commit; a failure here is logged, never thrown over the real error. */
  private void rollbackQuietly(BridgeAdapter adapter, AdapterTransaction transaction) {
    try {
      transaction.rollback();
    } catch (RuntimeException failure) {
      log.warn("{}: could not roll back after a failed commit", adapter.id(), failure);
    }
  }

  /** Rolls back a transaction that stayed idle too long, and notifies the client. */
  private void expire(String adapterId) {
    // Removing first makes this a no-op when end or close already took the transaction.
    Open open = transactions.remove(adapterId);
    if (open == null) {
      return; // already ended
    }
    open.cancelIdle();
    AdapterTransaction transaction = open.transaction;
    if (transaction != null) {
      try {
        transaction.rollback();
      } catch (RuntimeException failure) {
        log.warn("{}: idle rollback failed", adapterId, failure);
      }
    }
    log.info(
        "{}: transaction {} rolled back after {}ms idle, discarding {} write(s)",
        adapterId,
        open.txId,
        methods.transactionIdleMillis(),
        open.writes.get());
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("adapterId", adapterId);
    params.put("txId", open.txId);
    params.put("reason", "idleTimeout");
    params.put("writes", open.writes.get());
    Map<String, Object> notification = new LinkedHashMap<String, Object>();
    notification.put("jsonrpc", "2.0");
    notification.put("method", "transactionEnded");
    notification.put("params", params);
    // This runs on the idle clock's thread, so push is called off the request thread.
    push.accept(notification);
  }

  /** Logs how a transaction ended. */
  private void logEnd(BridgeAdapter adapter, Open open, String what) {
    log.info("{}: transaction {} {}, {} write(s)", adapter.id(), open.txId, what, open.writes.get());
  }

  /** A transaction id: the clock in hex plus a sequence number. */
  private String nextTxId() {
    // The sequence part keeps ids unique within a connection even if two nanoTime readings match.
    return Long.toHexString(System.nanoTime()) + "-" + txSeq.getAndIncrement();
  }

  /** The dispatchable methods of this connection, by name. */
  Map<String, BridgeMethods.MethodHandler> map() {
    return map;
  }

  /** Whether {@code method} is answered on this connection. */
  public boolean knows(String method) {
    return map.containsKey(method);
  }

  /** Answers one request without a request id. */
  public Object dispatch(String method, Map<String, Object> params) throws Exception {
    return dispatch(method, params, null);
  }

  /**
   * Answers one request, handing the handler its request id. An unknown method fails with a
   * {@link BridgeErrorKind#BAD_REQUEST} carrying the method-not-found message; a handler's
   * failure propagates unchanged.
   */
  public Object dispatch(String method, Map<String, Object> params, Object requestId)
      throws Exception {
    BridgeMethods.MethodHandler handler = map.get(method);
    if (handler == null) {
      throw new BridgeException(BridgeErrorKind.BAD_REQUEST, Rpc.messageFor(Rpc.METHOD_NOT_FOUND));
    }
    return handler.invoke(params, requestId);
  }

  private Object watch(Map<String, Object> params) {
    BridgeAdapter adapter = methods.adapterFor(params);
    String store = BridgeMethods.storeOf(params);
    if (!adapter.capabilities().watch()) {
      throw new BridgeException(
          BridgeErrorKind.FORBIDDEN, "watch is not enabled on this adapter");
    }
    // Repeat watches of a store already watched, or still being reserved, return watching true
    // without subscribing again.
    Key key = new Key(adapter.id(), store);
    // The slot is reserved before the adapter is asked, so concurrent watches of one store
    // subscribe only once.
    if (subscriptions.putIfAbsent(key, RESERVED) == null) {
      try {
        Runnable cancel =
            adapter.watch(
                store, (String event) -> push.accept(changeNotification(adapter.id(), store, event)));
        // This replaces the reservation with the adapter's real stop call.
        subscriptions.put(key, cancel);
      } catch (RuntimeException failure) {
        // A refused watch must not leave the reservation behind.
        subscriptions.remove(key);
        throw failure;
      }
    }
    return watching(true);
  }

  private Object unwatch(Map<String, Object> params) {
    BridgeAdapter adapter = methods.adapterFor(params);
    String store = BridgeMethods.storeOf(params);
    // Unwatching a store that is not watched still answers watching false. A RESERVED entry runs
    // as a no-op.
    Runnable cancel = subscriptions.remove(new Key(adapter.id(), store));
    if (cancel != null) {
      cancel.run();
    }
    return watching(false);
  }

  /**
   * Starts streaming a snapshot on a background thread and returns the acknowledgement at once.
   * Only one snapshot runs per connection at a time.
   */
  private Object snapshot(Map<String, Object> params, Object requestId) {
    // adapterFor is used here, unlike watch, so a snapshot under an open transaction reads through
    // that transaction and restarts its timer.
    BridgeAdapter adapter = adapterFor(params);
    SnapshotRequest request = SnapshotRequest.fromParams(params, adapter.capabilities());
    // The request is parsed before the flag is taken, so an invalid request never occupies the
    // slot. The flag is cleared in stream's finally block.
    if (!snapshotting.compareAndSet(false, true)) {
      throw new BridgeException(
          BridgeErrorKind.BAD_REQUEST,
          "a snapshot is already running on this connection");
    }
    Thread streaming =
        new Thread(() -> stream(adapter, request, requestId), "dbinspect-snapshot");
    streaming.setDaemon(true);
    // The thread starts before this result is returned, so chunks can reach push before the
    // acknowledgement does.
    streaming.start();
    Map<String, Object> acknowledgement = new LinkedHashMap<String, Object>();
    acknowledgement.put("store", request.store());
    acknowledgement.put("requestId", requestId);
    return acknowledgement;
  }

  /** Streams the snapshot chunk by chunk, then sends the terminating frame. */
  private void stream(BridgeAdapter adapter, SnapshotRequest request, Object requestId) {
    // Counters the sink can update: the next chunk sequence and the rows sent so far.
    long[] progress = {0, 0};
    // The counters live in an array because the sink lambda cannot assign local variables. A null
    // failure means success.
    String failure = null;
    try {
      adapter.snapshot(request, (List<Map<String, Object>> rows) -> {
        progress[1] += rows.size();
        push.accept(chunk(requestId, progress[0]++, rows, false, null));
      });
    } catch (BridgeException refused) {
      // A refusal's message goes to the client as it is.
      failure = refused.getMessage();
    } catch (RuntimeException broken) {
      // Unexpected failures are logged; the client only sees a generic message.
      log.error("snapshot of \"{}\" failed", request.store(), broken);
      failure = "internal error";
    } finally {
      // The flag is cleared before the final frame is pushed, so a new snapshot can start before
      // the client sees this one end.
      snapshotting.set(false);
    }
    log.info(
        "{}: snapshot of \"{}\" {} {} row(s){}",
        adapter.id(),
        request.store(),
        failure == null ? "sent" : "stopped after",
        progress[1],
        failure == null ? "" : ": " + failure);
    // The final frame's seq follows the last data chunk. For example, after chunks 0, 1 and 2 it
    // carries seq 3 and no rows.
    push.accept(chunk(requestId, progress[0], Collections.emptyList(), true, failure));
  }

  /** One {@code snapshotChunk} notification; the terminating frame carries {@code done} and, on failure, {@code error}. */
  private static Map<String, Object> chunk(
      Object requestId, long seq, List<Map<String, Object>> rows, boolean done, String error) {
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("requestId", requestId);
    params.put("seq", seq);
    params.put("rows", rows);
    params.put("done", done);
    if (error != null) {
      params.put("error", error);
    }
    Map<String, Object> notification = new LinkedHashMap<String, Object>();
    notification.put("jsonrpc", "2.0");
    notification.put("method", "snapshotChunk");
    notification.put("params", params);
    return notification;
  }

  private static Map<String, Object> changeNotification(String adapterId, String store, String event) {
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("adapterId", adapterId);
    params.put("store", store);
    params.put("event", event);
    params.put("at", System.currentTimeMillis());
    Map<String, Object> notification = new LinkedHashMap<String, Object>();
    notification.put("jsonrpc", "2.0");
    notification.put("method", "change");
    notification.put("params", params);
    return notification;
  }

  private static Map<String, Object> watching(boolean watching) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    result.put("watching", watching);
    return result;
  }

  /** Cancels every subscription and rolls back every open transaction of this connection. */
  public void close() {
    // RESERVED entries run as no-ops.
    for (Runnable cancel : subscriptions.values()) {
      cancel.run();
    }
    subscriptions.clear();
    // The map is iterated over a copy so entries can be removed during the loop.
    for (Map.Entry<String, Open> entry : new LinkedHashMap<String, Open>(transactions).entrySet()) {
      Open open = entry.getValue();
      // One that another call already took is left to it. One still beginning stays registered,
      // so the idle expiry that begin starts rolls it back.
      if (open.transaction == null || !transactions.remove(entry.getKey(), open)) {
        continue;
      }
      // The timer is cancelled before the rollback so the idle expiry does not also fire for this
      // transaction.
      open.cancelIdle();
      try {
        open.transaction.rollback();
        log.info(
            "{}: transaction {} rolled back because the connection closed, discarding {} write(s)",
            entry.getKey(),
            open.txId,
            open.writes.get());
      } catch (RuntimeException failure) {
        log.warn("{}: rollback on close failed", entry.getKey(), failure);
      }
    }
  }
}
