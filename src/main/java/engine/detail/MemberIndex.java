/*
 * Maps names from a comma-separated member list to their position in that list. The constructor
 * stores each trimmed name's hash with its original index and sorts both arrays together by hash;
 * indexOf binary-searches the hashes and returns the paired index, or throws EngineException code
 * 4 when none matches.
 */
package engine.detail;

import engine.EngineException;

public final class MemberIndex {

  private int[] hashes;
  private int[] indices;

  public final String name;

  public MemberIndex(String name, String memberList) {
    // The list is split on "," and each name is trimmed, so a space after a comma is optional.
    String[] members = memberList.split(",");

    hashes = new int[members.length];
    indices = new int[members.length];

    for (int i = 0; i < members.length; i++) {
      hashes[i] = members[i].trim().hashCode();
      indices[i] = i;
    }

    // sort by hash so that indexOf can binary search
    for (int i = 0, n = members.length; i < n - 1; i++) {
      for (int j = i + 1; j < n; j++) {
        // swapEntries swaps only an out-of-order pair, so each outer pass leaves the smallest
        // remaining hash at position i.
        swapEntries(i, j);
      }
    }

    this.name = name;
  }

  private void swapEntries(int a, int b) {
    int t;

    if (hashes[a] > hashes[b]) {
      t = hashes[a];
      hashes[a] = hashes[b];
      hashes[b] = t;

      t = indices[a];
      indices[a] = indices[b];
      indices[b] = t;
    }
  }

  public int indexOf(String name) {
    // The name is hashed as given, untrimmed, and only hashes are compared, so any string sharing
    // a listed name's hash gets that member's index.
    int hash = name.hashCode();
    int p = 0,
        q = hashes.length - 1;

    while (q >= p) {
      int i = (q - p >> 1) + p;
      int h = hashes[i];

      if (hash == h) {
        return indices[i];
      } else if (hash > h) {
        p = i + 1;
      } else {
        q = i - 1;
      }
    }

    throw new EngineException(4, "Don't find member: " + name);
  }

  @Override
  public boolean equals(Object name) {
    return this.name.equals((String) name);
  }
}
