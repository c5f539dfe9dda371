package engine.detail;

import common.IntStack;

/**
 * A growable sequence of integer keys.
 */
public class KeySequence {

  /** The stored keys */
  public common.IntStack values;

  public KeySequence() {
    this.values = new IntStack();
  }

  /**
   * Creates a new key sequence with space reserved for 
   * n keys.
   * @param spaceCount the numbers of keys to reserve space for.
   */
  public KeySequence(int spaceCount) {
    this.values = new IntStack(spaceCount);
  }

  /**
   * Removes the last three keys from the sequence.
   */
  public void removeKey() {
    values.pop();
    values.pop();
    values.pop();
  }

  /**
   * Appends a new key to the end of the path
   * @param key the new key.
   */
  public void append(int key) {
    values.append(key);
  }

  /**
   * Appends three keys to the path in one operation
   * @param name the name whose hash is used as the first key
   * @param index the index that selects an item of the node being used
   * @param version the version value
   */
  public void appendKey(String name, int index, int version) {
    this.values.append(name.hashCode());
    this.values.append(index);
    this.values.append(version);
  }

  /**
   * Removes the last key from the sequence.
   */
  public void removeLast() {
    values.pop();
  }

  /**
   * Creates a new KeySequence containing a copy of
   * all the keys in this sequence.
   * @return a copy of this KeySequence
   */
  public KeySequence copy() {
    // Reserves the exact size, so appending the copied keys needs no growth.
    KeySequence answer = new KeySequence(values.size());
    for (int i = 0; i < this.values.size(); i++) {
      answer.values.append(this.values.get(i));
    }
    return answer;
  }

  /**
   * Equality test for two keysequences
   */
  @Override
  public boolean equals(Object a_other) {
    if (!(a_other instanceof KeySequence)) {
      return false;
    }
    IntStack other = ((KeySequence)a_other).values;
    if (this.values.size() != other.size()) {
      return false;
    }
    for (int i = 0; i < this.values.size(); i++) {
      if (this.values.get(i) != other.get(i)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    // Keys 1, 2 and 3 print as "[1,2,3]".
    StringBuffer answer = new StringBuffer("[");
    for (int i = 0; i < this.values.size(); i++) {
      answer.append(this.values.get(i));
      if (i < this.values.size() - 1) {
        answer.append(',');
      }
    }
    return answer.append(']').toString();
  }
}
