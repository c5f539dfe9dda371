package engine.detail;

import common.ObjectList;

public class ElementRecord {
  public String name;
  public int index;
  public String path;
  public int version;
  public ScriptValue state;
  public String label;
  public String tag;

  public ElementRecord() {
  }

  public ElementRecord(String name, int index, String path, int version, ScriptValue state, String label, String tag) {
    this.name = name;
    this.index = index;
    this.path = path;
    this.version = version;
    this.state = state;
    this.label = label;
    this.tag = tag;
  }

  /**
   * Upserts an entry keyed by (name, index) without state, label or tag.
   */
  public static ObjectList upsert(ObjectList records, String path, int id, String name, int version) {
    return upsertWithState(records, path, id, name, version, null, null, null);
  }

  /**
   * Creates the list when records is null. An entry matches when its name equals path and its
   * index equals id. A match is updated in place, otherwise one entry is appended, so a key is
   * never stored twice. The state is always wrapped in a new ScriptValue.
   */
  public static ObjectList upsertWithState(ObjectList records, String path, int id, String name, int version,
      ScriptValue state, String label, String tag) {
    if (records == null) {
      records = new ObjectList();
    }
    for (int i = 0; i < records.size(); i++) {
      ElementRecord item = (ElementRecord)records.get(i);
      if ((item.name.equals(path)) && (item.index == id)) {
        item.path = name;
        item.version = version;
        item.state = new ScriptValue(state);
        item.label = label;
        item.tag = tag;
        return records;
      }
    }
    records.add(new ElementRecord(path, id, name, version, new ScriptValue(state), label, tag));
    return records;
  }

  public static ObjectList upsertByName(ObjectList records, String path, String name) {
    // Index -1 marks a name-only entry. resolveInto applies such an entry to any id.
    return upsertWithState(records, path, -1, name, -1, null, null, null);
  }

  public static ObjectList upsertByNameWithState(ObjectList records, String path, String name, ScriptValue state, String label, String tag) {
    return upsertWithState(records, path, -1, name, -1, state, label, tag);
  }

  /**
   * Resets record to (path, id) with no state first, so record stays at these defaults when
   * nothing matches. Entries are matched by name. A later match overrides an earlier one.
   */
  public static void resolveInto(String path, int id, ObjectList records, ElementRecord record) {
    record.name = path;
    record.index = id;
    record.state = null;
    record.label = null;
    record.tag = null;
    if ((records == null) || (records.size() < 1)) {
      return;
    }
    for (int i = 0; i < records.size(); i++) {
      ElementRecord item = (ElementRecord)records.get(i);
      if (!path.equals(item.name)) {
        continue;
      }
      if (item.index >= 0) {
        if (item.index == id) {
          record.name = item.path;
          record.version = item.version;
          record.state = item.state;
          record.label = item.label;
          record.tag = item.tag;
        }
      } else {
        record.name = item.path;
        record.state = item.state;
        record.label = item.label;
        record.tag = item.tag;
      }
    }
  }
}
