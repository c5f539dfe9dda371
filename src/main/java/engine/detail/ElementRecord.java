package engine.detail;

import common.ObjectList;

public class ElementRecord {
  public String name;
  public int index;
  public String targetName;
  public int targetIndex;
  public ScriptValue state;
  public String label;
  public String tag;

  public ElementRecord() {
  }

  public ElementRecord(String name, int index, String targetName, int targetIndex, ScriptValue state, String label, String tag) {
    this.name = name;
    this.index = index;
    this.targetName = targetName;
    this.targetIndex = targetIndex;
    this.state = state;
    this.label = label;
    this.tag = tag;
  }

  /**
   * Upserts an entry keyed by (name, index) without state, label or tag.
   */
  public static ObjectList upsert(ObjectList records, String name, int index, String targetName, int targetIndex) {
    return upsertWithState(records, name, index, targetName, targetIndex, null, null, null);
  }

  /**
   * Creates the list when records is null. An entry matches when its name and index equal the
   * given ones. A match is updated in place, otherwise one entry is appended, so a key is
   * never stored twice. The state is always wrapped in a new ScriptValue.
   */
  public static ObjectList upsertWithState(ObjectList records, String name, int index, String targetName, int targetIndex,
      ScriptValue state, String label, String tag) {
    if (records == null) {
      records = new ObjectList();
    }
    for (int i = 0; i < records.size(); i++) {
      ElementRecord item = (ElementRecord)records.get(i);
      if ((item.name.equals(name)) && (item.index == index)) {
        item.targetName = targetName;
        item.targetIndex = targetIndex;
        item.state = new ScriptValue(state);
        item.label = label;
        item.tag = tag;
        return records;
      }
    }
    records.add(new ElementRecord(name, index, targetName, targetIndex, new ScriptValue(state), label, tag));
    return records;
  }

  public static ObjectList upsertByName(ObjectList records, String name, String targetName) {
    // Index -1 marks a name-only entry. resolveInto applies such an entry to any index.
    return upsertWithState(records, name, -1, targetName, -1, null, null, null);
  }

  public static ObjectList upsertByNameWithState(ObjectList records, String name, String targetName, ScriptValue state, String label, String tag) {
    return upsertWithState(records, name, -1, targetName, -1, state, label, tag);
  }

  /**
   * Resets record to (name, index) with no state first, so record stays at these defaults when
   * nothing matches. Entries are matched by name. A later match overrides an earlier one.
   */
  public static void resolveInto(String name, int index, ObjectList records, ElementRecord record) {
    record.name = name;
    record.index = index;
    record.state = null;
    record.label = null;
    record.tag = null;
    if ((records == null) || (records.size() < 1)) {
      return;
    }
    for (int i = 0; i < records.size(); i++) {
      ElementRecord item = (ElementRecord)records.get(i);
      if (!name.equals(item.name)) {
        continue;
      }
      if (item.index >= 0) {
        if (item.index == index) {
          record.name = item.targetName;
          record.targetIndex = item.targetIndex;
          record.state = item.state;
          record.label = item.label;
          record.tag = item.tag;
        }
      } else {
        record.name = item.targetName;
        record.state = item.state;
        record.label = item.label;
        record.tag = item.tag;
      }
    }
  }
}
