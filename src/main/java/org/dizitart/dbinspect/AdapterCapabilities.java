package org.dizitart.dbinspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an {@link BridgeAdapter} can do, as reported to the tool in its adapter entry. */
public final class AdapterCapabilities {

  /** The kind of query console the tool offers. */
  public enum QueryConsole {
    /** SQL text. */
    SQL("sql"),
    /** A column, an operator, and a value. */
    FILTER("filter"),
    /** Lookup by key. */
    KEY("key");

    /**
     * The wire name differs from the constant name, so the constant can be renamed without
     * changing what the tool receives.
     */
    private final String wireName;

    QueryConsole(String wireName) {
      this.wireName = wireName;
    }

    /** The name this value has on the wire. */
    public String wireName() {
      return wireName;
    }
  }

  /** How far a change watch can see. */
  public enum WatchScope {
    /** Changes are reported by the engine itself. */
    ENGINE("engine"),
    /** Changes are reported only from within this process. */
    IN_PROCESS("in-process");

    private final String wireName;

    WatchScope(String wireName) {
      this.wireName = wireName;
    }

    /** The name this value has on the wire. */
    public String wireName() {
      return wireName;
    }
  }

  private final QueryConsole query;
  private final boolean sql;
  private final boolean watch;
  private final WatchScope watchScope;
  private final boolean edit;
  private final boolean snapshot;
  private final boolean blob;
  private final boolean transactions;
  private final List<String> filterOps;

  private AdapterCapabilities(Builder builder) {
    this.query = builder.query;
    this.sql = builder.sql;
    this.watch = builder.watch;
    this.watchScope = builder.watchScope;
    this.edit = builder.edit;
    this.snapshot = builder.snapshot;
    this.blob = builder.blob;
    this.transactions = builder.transactions;
    // The pairing is checked here rather than in the setters, so the flags can be set in any
    // order. Only build() throws.
    if (this.transactions && !this.edit) {
      // Transactions only make sense for an adapter that can edit.
      throw new IllegalArgumentException("transactions without edit");
    }
    // The list is copied, so later changes to the caller's list or to the builder do not reach a
    // built instance. Passing null to filterOps makes this copy throw NullPointerException.
    this.filterOps = Collections.unmodifiableList(new ArrayList<String>(builder.filterOps));
  }

  /** Starts capabilities for an adapter with the given query console; every other flag is false. */
  public static Builder builder(QueryConsole query) {
    return new Builder(query);
  }

  /** The query console the tool offers. */
  public QueryConsole query() {
    return query;
  }

  /** Whether the engine accepts raw SQL text. */
  public boolean sql() {
    return sql;
  }

  /** Whether the adapter can report writes as they happen. */
  public boolean watch() {
    return watch;
  }

  /** How far a watch can see, or {@code null} when none was set. */
  public WatchScope watchScope() {
    return watchScope;
  }

  /** Whether the tool may create, edit, and delete rows. */
  public boolean edit() {
    return edit;
  }

  /** Whether the adapter can stream a whole store for export. */
  public boolean snapshot() {
    return snapshot;
  }

  /** Whether the adapter can write a group of changes the tool can roll back as one. */
  public boolean transactions() {
    return transactions;
  }

  /** Whether the adapter can read a large column value a chunk at a time. */
  public boolean blob() {
    return blob;
  }

  /** The operators the filter console offers; empty unless set. */
  public List<String> filterOps() {
    return filterOps;
  }

  /** The wire form, as the {@code capabilities} member of an adapter entry. */
  Map<String, Object> toJson() {
    // A LinkedHashMap keeps the members in the order they are put, so the wire form always lists
    // them in this order.
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    json.put("query", query.wireName());
    json.put("sql", sql);
    json.put("watch", watch);
    // watchScope is sent only when watch is true and a scope was given. A scope set alongside
    // watch false is dropped from the wire form.
    if (watch && watchScope != null) {
      json.put("watchScope", watchScope.wireName());
    }
    json.put("edit", edit);
    json.put("snapshot", snapshot);
    json.put("blob", blob);
    json.put("transactions", transactions);
    // filterOps is sent only for the filter console. A list set for any other console is kept but
    // never sent.
    if (query == QueryConsole.FILTER) {
      json.put("filterOps", filterOps);
    }
    return json;
  }

  /** Builder for {@link AdapterCapabilities}. */
  public static final class Builder {
    private final QueryConsole query;
    private boolean sql;
    private boolean watch;
    private WatchScope watchScope;
    private boolean edit;
    private boolean snapshot;
    private boolean blob;
    private boolean transactions;
    /**
     * An unset vocabulary builds as an empty list, never null.
     */
    private List<String> filterOps = Collections.emptyList();

    private Builder(QueryConsole query) {
      this.query = query;
    }

    /** Sets whether the engine accepts raw SQL text. */
    public Builder sql(boolean sql) {
      this.sql = sql;
      return this;
    }

    /** Sets whether the adapter can report writes, and how far it can see. */
    public Builder watch(boolean watch, WatchScope scope) {
      // Both values are replaced together, so a second call overrides the scope of the first, even
      // with a null scope.
      this.watch = watch;
      this.watchScope = scope;
      return this;
    }

    /** Sets whether the tool may edit rows. */
    public Builder edit(boolean edit) {
      this.edit = edit;
      return this;
    }

    /** Sets whether the adapter can stream a store for export. */
    public Builder snapshot(boolean snapshot) {
      this.snapshot = snapshot;
      return this;
    }

    /** Sets whether the adapter can read large values a chunk at a time. */
    public Builder blob(boolean blob) {
      this.blob = blob;
      return this;
    }

    /** Sets whether the adapter can write a group of changes the tool can roll back as one. */
    public Builder transactions(boolean transactions) {
      this.transactions = transactions;
      return this;
    }

    /** Sets the operator vocabulary the filter console offers. */
    public Builder filterOps(List<String> filterOps) {
      this.filterOps = filterOps;
      return this;
    }

    /** Builds the capabilities. */
    public AdapterCapabilities build() {
      return new AdapterCapabilities(this);
    }
  }
}
