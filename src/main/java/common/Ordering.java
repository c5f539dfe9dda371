/*
 * Comparison used by ObjectList.sort: returns true when o1 must precede o2.
 */
package common;

public interface Ordering {
    boolean isBefore(Object o1, Object o2);
}
