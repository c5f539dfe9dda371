package engine.detail;

import common.BufferUtil;
import common.ObjectList;
import engine.EngineException;

/**
 * Boxed, type-tagged value used by the script interpreter.
 *
 * <p>A value is either a scalar (null/boolean/number/string), an indexed
 * {@link common.ObjectList} array, a host object, or a reference to another
 * value. The {@code type} tag selects which field of the private storage is
 * meaningful.
 *
 * <p><b>Logic:</b> {@link #applyBinary} dispatches on both operand types,
 * coerces mixed operands, and throws {@link engine.EngineException} for
 * invalid combinations.
 *
 * <p>Thread-safety: not synchronized.
 */
public final class ScriptValue {

    /** No value / void. */
    private static final int TYPE_NULL = 0;
    /** Boolean value stored in {@link #getNumber()} (0 = false, 1 = true). */
    private static final int TYPE_BOOLEAN = 1;
    /** Integer value stored in {@link #getNumber()}. */
    private static final int TYPE_NUMBER = 2;
    /** String value stored in {@link #getString()}. */
    private static final int TYPE_STRING = 3;
    /** Host object stored in {@link #getObject()}. */
    private static final int TYPE_OBJECT = 4;
    /** Indexed array backed by a {@link common.ObjectList}. */
    private static final int TYPE_ARRAY = 5;
    /** Reference to another {@link engine.detail.ScriptValue} (deref target). */
    private static final int TYPE_REFERENCE = 6;

    private int type; // 类型
    private int number;
    private Object value;

    /**
     * Constructs a null-typed value.
     *
     * <p><b>Logic:</b> leaves both scalar and object fields zeroed; callers
     * later set the desired representation through the matching mutator.
     */
    public ScriptValue() {}

    /**
     * Constructs a number value.
     *
     * @param n numeric payload
     *
     * <p><b>Logic:</b> delegates to {@link #setNumber(int)}.
     */
    public ScriptValue(int n) {
        // The no-arg constructor leaves type at TYPE_NULL, so setNumber always switches the tag
        // and clears value.
        setNumber(n);
    }

    /**
     * Constructs an array value wrapping an existing object list.
     *
     * @param array backing list, or {@code null} for a null value
     *
     * <p><b>Logic:</b> delegates to {@link #setArray(ObjectList)}.
     */
    public ScriptValue(ObjectList array) {
        setArray(array);
    }

    /**
     * Copy constructor.
     *
     * @param val source value to copy
     *
     * <p><b>Logic:</b> delegates to {@link #assign(ScriptValue)}.
     */
    public ScriptValue(ScriptValue val) {
        assign(val);
    }

    /**
     * Constructs a string value.
     *
     * @param str string payload
     *
     * <p><b>Logic:</b> delegates to {@link #setString(String)}.
     */
    public ScriptValue(String str) {
        setString(str);
    }

    /**
     * Constructs a boolean value.
     *
     * @param bln boolean payload
     *
     * <p><b>Logic:</b> delegates to {@link #setBoolean(boolean)}.
     */
    public ScriptValue(boolean bln) {
        setBoolean(bln);
    }

    /**
     * Maps an operator opcode to its printable symbol for diagnostics.
     *
     * @param op operator opcode
     * @return printable symbol or {@code "unknow"}
     *
     * <p><b>Logic:</b> switch on {@code op} and assign the corresponding
     * operator token; unknown opcodes fall through to {@code "unknow"}.
     */
    private static String operatorSymbol(int op) {
        String str;
        switch (op) {
        case 11:
            str = "+";
            break;
        case 12:
        case 15:
            str = "-";
            break;
        case 13:
            str = "*";
            break;
        case 14:
            str = "/";
            break;
        case 16:
            str = "%";
            break;
        case 17:
            str = "|";
            break;
        case 18:
            str = "&";
            break;
        case 19:
            str = "<<";
            break;
        case 20:
            str = ">>";
            break;
        case 2:
            str = ">";
            break;
        case 3:
            str = "<";
            break;
        case 4:
            str = "==";
            break;
        case 5:
            str = "<=";
            break;
        case 6:
            str = ">=";
            break;
        case 7:
            str = "!=";
            break;
        case 8:
            str = "||";
            break;
        case 9:
            str = "&&";
            break;
        case 10:
            str = "!";
            break;

        default:
            str = "unknow";
            break;
        }
        return str;
    }

    /**
     * Renders an array value as a bracketed, comma-separated string.
     *
     * @return bracketed representation of the array contents
     *
     * <p><b>Logic:</b> appends each element's {@code toString()} in order,
     * separated by commas, inside square brackets.
     */
    private String formatArray() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        ObjectList list = (ObjectList) value;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            sb.append(list.get(i).toString());
            if (i < size - 1) {
                sb.append(',');
            }
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * Resolves an index or struct-member key against this array.
     *
     * @param index lookup key (numeric index or string member name)
     * @param memberTables member tables used to resolve a string key
     * @return element at the resolved index, or {@code null} when out of range
     *
     * <p><b>Logic:</b> requires the receiver to be an array; resolves a
     * string key through the member index table selected by the stored tag,
     * otherwise uses the numeric index directly, and finally returns the
     * element or {@code null} when past the end of the list.
     */
    public ScriptValue resolve(ScriptValue index, ObjectList memberTables) {
        if (type != TYPE_ARRAY) {
            return null;
        }

        int idx;
        ObjectList list = (ObjectList) value;
        if (index.type == TYPE_STRING) {
            // A negative number means no struct layout is bound to this array, and number is -1
            // after setArray, setIndexed, pushValue, putAt or getArray. A string key cannot be
            // resolved until bindStruct stores a non-negative member table index here.
            if (number < 0) {
                throw new EngineException(4, "No yet bind struct :" + index.getString());
            }
            // For arrays, number holds the index of the MemberIndex in memberTables, not a numeric
            // payload.
            idx = ((MemberIndex) memberTables.get(number)).indexOf((String) index.value);
        } else {
            idx = index.number;
        }

        // Only the upper bound is checked, so a negative idx goes straight to list.get.
        if (idx >= list.size()) {
            return null;
        }
        return (ScriptValue) list.get(idx);
    }

    /**
     * Applies a unary operator ({@code !} and {@code -}) in place.
     *
     * @param op operator opcode
     *
     * <p><b>Logic:</b> logical NOT toggles a boolean receiver; logical NOT on
     * null coerces to {@code true}; numeric negation flips the sign of a
     * number; any other combination raises an invalid-operation error.
     */
    public void applyUnary(int op) {
        if (op == 10 && type == TYPE_BOOLEAN) {
            // Booleans are stored as 0 or 1 in number, so NOT is a swap of those two values.
            number = number != 0 ? 0 : 1;
            return;
        }

        // NOT on null gives true, which matches asCondition treating null as false.
        if (op == 10 && type == TYPE_NULL) {
            type = TYPE_BOOLEAN;
            number = 1;
            return;
        }

        if (op == 15 && type == TYPE_NUMBER) {
            number = -number;
            return;
        }

        throw new EngineException(3, "Invalid operation " + operatorSymbol(op));
    }

    /**
     * Sets this value to an array.
     *
     * @param array array payload, or {@code null} for null
     *
     * <p><b>Logic:</b> switches the type to {@link #TYPE_ARRAY} only when it
     * was not already an array (preserving the existing tag), then stores
     * {@code array}; a {@code null} argument collapses to null.
     */
    public void setArray(ObjectList array) {
        if (array == null) {
            setNull();
            return;
        }

        // An array that is already tagged keeps its number, so a member table index bound through
        // bindStruct survives a new backing list.
        if (type != TYPE_ARRAY) {
            type = TYPE_ARRAY;
            number = -1;
        }

        value = array;
    }

    /**
     * Copies the contents of another value into this instance.
     *
     * @param val source value to copy (may be {@code null})
     *
     * <p><b>Logic:</b> a null source collapses this value to null; otherwise
     * the type tag and scalar fields are copied, and the object reference is
     * assigned directly (aliasing arrays/objects rather than deep-copying).
     */
    public void assign(ScriptValue val) {
        if (val != null) {
            type = val.type;
            number = val.number;
            // This is a shallow copy. Arrays, strings and host objects are shared with val, so
            // changing an aliased ObjectList shows through both values.
            value = val.value;
        } else {
            setNull();
        }
    }

    /**
     * Applies a binary operator between this value and {@code right} in place.
     *
     * @param right right-hand operand
     * @param op operator opcode
     *
     * <p><b>Logic:</b> boolean-on-boolean handles {@code ||} (OR) and
     * {@code &&} (AND); integer-on-integer handles numeric comparisons,
     * arithmetic, and bitwise operations; type-aware equality ({@code ==}/
     * {@code !=}) compares the type tags and then the payloads; a null left
     * operand turns comparisons and {@code &&} into false and takes the right
     * operand for {@code ||} and arithmetic; a null right operand turns
     * comparisons and {@code &&} into false and leaves other operations
     * unchanged; {@code +} with any other non-null right operand yields the
     * concatenated string. Any other combination throws an invalid-operation
     * error.
     */
    public void applyBinary(ScriptValue right, int op) {
        // 处理布尔与布尔的逻辑运算
        if (type == TYPE_BOOLEAN && right.type == TYPE_BOOLEAN) {
            // Any other operator on two booleans falls through, so == and != are still handled by
            // the type-aware equality block below.
            switch (op) {
            case 8: // ||
                number = (number != 0 || right.number != 0) ? 1 : 0;
                return;
            case 9: // &&
                number = (number != 0 && right.number != 0) ? 1 : 0;
                return;
            }
        }

        // 处理整数间的算术
        if (type == TYPE_NUMBER && right.type == TYPE_NUMBER) {
            switch (op) {
            case 11: // +
                number += right.number;
                return;
            case 12: // -
                number -= right.number;
                return;
            case 13: // *
                number *= right.number;
                return;
            case 14: // /
                // Integer division by a zero right operand raises ArithmeticException from the
                // JVM, not EngineException.
                number /= right.number;
                return;
            case 16: // %
                number %= right.number;
                return;

            case 17: // |
                number |= right.number;
                return;
            case 18: // &
                number &= right.number;
                return;
            case 19: // <<
                // Java masks the shift count to its low 5 bits, so 1 << 33 gives 2.
                number <<= right.number;
                return;
            case 20: // >>
                // This is an arithmetic shift, so the sign is kept: -8 >> 1 gives -4.
                number >>= right.number;
                return;

            case 2: // >
                type = TYPE_BOOLEAN;
                // Comparisons retag the receiver as boolean in place, so the left operand's number
                // is overwritten with 0 or 1.
                number = number <= right.number ? 0 : 1;
                return;
            case 3: // <
                type = TYPE_BOOLEAN;
                number = number >= right.number ? 0 : 1;
                return;
            case 5: // <=
                type = TYPE_BOOLEAN;
                number = number > right.number ? 0 : 1;
                return;
            case 6: // >=
                type = TYPE_BOOLEAN;
                number = number < right.number ? 0 : 1;
                return;
            }
        }

        // 处理类型相关的比较
        if (op == 4 || op == 7) {
            boolean eql;
            // Different tags are never equal, so a number never equals a boolean even when both
            // store 1.
            if (type != right.type) {
                eql = false;
            } else {
                switch (type) {
                case TYPE_NULL:
                    eql = true;
                    break;
                case TYPE_NUMBER:
                case TYPE_BOOLEAN:
                    eql = number == right.number;
                    break;
                default:
                    // Strings, objects, arrays and references fall through to value.equals. For
                    // arrays this relies on ObjectList.equals, and for references it compares the
                    // target nodes.
                    eql = value.equals(right.value);
                    break;
                }
            }

            if (op == 7) {
                eql = !eql;
            }
            type = TYPE_BOOLEAN;
            number = eql ? 1 : 0;
            return;
        }

        // 左操作数为 null
        if (type == TYPE_NULL) {
            switch (op) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
                setBoolean(false);
                return;
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
                // With a null left operand, || and arithmetic take the right operand, so null + 5
                // gives 5 and null - 5 gives 5 too, not -5.
                assign(right);
                return;
            }
        }

        // Operators not listed leave the receiver unchanged, so 5 + null stays 5 and no
        // concatenation happens.
        if (right.type == TYPE_NULL) {
            switch (op) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
                setBoolean(false);
                return;
            }
            // Every operator on a null right operand returns here, so the EngineException below is
            // never thrown for one.
            return;
        } else {
            // string concatenation
            if (op == 11) {
                // Any pair not handled above, such as a number plus a string, concatenates through
                // toString. For example, 1 + "a" gives "1a", and a null left operand has already
                // returned.
                setString(toString() + right.toString());
                return;
            }
        }
        throw new EngineException(3, "Invalid operation: " + typeName() + " " + operatorSymbol(op) + " " + right.typeName());
    }

    /**
     * Writes {@code value} into the array slot at {@code index}, growing the
     * array of slots as necessary.
     *
     * @param index slot index (receiver is treated as an array)
     * @param value assigned value (copied into the slot)
     *
     * <p><b>Logic:</b> converts the receiver to an empty array if needed,
     * appends fresh blank slots until the requested index exists, then assigns
     * the value into that slot.
     */
    public void setIndexed(ScriptValue index, ScriptValue value) {
        if (type != TYPE_ARRAY) {
            type = TYPE_ARRAY;
            number = -1;
            this.value = new ObjectList();
        }

        ObjectList array = (ObjectList) this.value;
        // size counts the slots still missing minus one. The post-decrement loop therefore runs
        // size + 1 times, so index 3 on an empty list adds 4 slots (0..3). Nothing is added when
        // the index already exists.
        int size = index.number - array.size();
        while (size-- >= 0) {
            array.add(new ScriptValue());
        }

        ((ScriptValue) array.get(index.number)).assign(value);
    }

    /**
     * Sets this value to a host object.
     *
     * @param obj object payload, or {@code null} for null
     *
     * <p><b>Logic:</b> switches the type to {@link #TYPE_OBJECT} only when it
     * was not already an object, then stores {@code obj}; {@code null}
     * collapses to null.
     */
    public void setObject(Object obj) {
        if (obj == null) {
            setNull();
            return;
        }

        if (type != TYPE_OBJECT) {
            type = TYPE_OBJECT;
            // number is reset only when switching type, so an object tag never carries a stale
            // array member index.
            number = 0;
        }

        value = obj;
    }

    /**
     * Sets this value to a string.
     *
     * @param str string payload, or {@code null} for null
     *
     * <p><b>Logic:</b> switches the type to {@link #TYPE_STRING} only when it
     * was not already a string, then stores {@code str}; {@code null}
     * collapses to null.
     */
    public void setString(String str) {
        if (str == null) {
            setNull();
            return;
        }

        if (type != TYPE_STRING) {
            type = TYPE_STRING;
            number = 0;
        }

        value = str;
    }

    /**
     * Sets this value to a boolean.
     *
     * @param bln boolean payload
     *
     * <p><b>Logic:</b> switches the type to {@link #TYPE_BOOLEAN} only when it
     * was not already a boolean, drops any object reference, then maps the
     * flag to 0/1 in {@code number}.
     */
    public void setBoolean(boolean bln) {
        if (type != TYPE_BOOLEAN) {
            type = TYPE_BOOLEAN;
            // value is cleared so that toString, equals and hashCode never see a stale object
            // behind a boolean tag.
            value = null;
        }

        number = bln ? 1 : 0;
    }

    /**
     * Interprets this value as a control-flow condition.
     *
     * @return {@code true} when the boolean holds a non-zero value, false otherwise
     * @throws EngineException with code 2 when the value is neither a boolean nor null
     *
     * <p><b>Logic:</b> evaluates a boolean from the stored integer, treats
     * null as false, and rejects everything else with an engine error.
     */
    public boolean asCondition() {
        boolean result;
        if (type == TYPE_BOOLEAN) {
            if (number != 0) {
                result = true;
            } else {
                result = false;
            }
        } else if (type == TYPE_NULL) {
            result = false;
        } else {
            // Only booleans and null are accepted as conditions, so numbers and strings must be
            // compared explicitly.
            throw new EngineException(2, "Condition not boolean");
        }

        return result;
    }

    /**
     * Appends a copy of {@code val} to this array-typed value.
     *
     * @param val value to append (copied)
     * @return the appended source value (not the wrapping node)
     *
     * <p><b>Logic:</b> converts the receiver to an empty array if needed, then
     * appends a copy of {@code val} to the underlying list.
     */
    public ScriptValue pushValue(ScriptValue val) {
        if (type != TYPE_ARRAY) {
            type = TYPE_ARRAY;
            number = -1;
            value = new ObjectList();
        }

        ObjectList array = (ObjectList) value;
        array.add(new ScriptValue(val));
        // The caller gets back its own argument, not the copy stored in the list.
        return val;
    }

    /**
     * Inserts a copy of {@code val} at numeric index {@code index}.
     *
     * @param index insertion position
     * @param val value to insert (copied)
     * @return the inserted source value
     *
     * <p><b>Logic:</b> converts the receiver to an empty array if needed, then
     * inserts a copy of {@code val} at the requested position.
     */
    public ScriptValue putAt(ScriptValue index, ScriptValue val) {
        if (type != TYPE_ARRAY) {
            type = TYPE_ARRAY;
            number = -1;
            value = new ObjectList();
        }

        ObjectList array = (ObjectList) value;
        // The index is not checked here, so its range is whatever ObjectList.insert accepts.
        array.insert(index.number, new ScriptValue(val));
        return val;
    }

    /**
     * Sets this value to a number.
     *
     * @param n numeric payload
     *
     * <p><b>Logic:</b> switches the type to {@link #TYPE_NUMBER} only when it
     * was not already a number, drops any object reference, then stores {@code n}.
     */
    public void setNumber(int n) {
        if (type != TYPE_NUMBER) {
            type = TYPE_NUMBER;
            value = null;
        }

        number = n;
    }

    /**
     * Reports whether this value is truthy as a boolean.
     *
     * @return {@code true} when the boolean holds a non-zero value, false otherwise
     *
     * <p><b>Logic:</b> returns {@code true} only for a boolean typed value
     * whose stored integer is non-zero; any other type yields false.
     */
    public boolean isTrueValue() {
        boolean result;
        if (type == TYPE_BOOLEAN) {
            if (number != 0) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns the raw integer payload.
     *
     * @return integer payload
     *
     * <p><b>Logic:</b> returns the stored integer slot directly without
     * checking the type tag.
     */
    public int getNumber() {
        return number;
    }

    /**
     * Removes the element at an integer position from the underlying list.
     *
     * @param val index of the element (treated as an array index)
     * @return element returned by the list, or {@code null} when this value is not an array
     *
     * <p><b>Logic:</b> when this value is not an array, returns {@code null};
     * otherwise passes {@code val.number} to the list's {@code removeAt}.
     */
    public ScriptValue removeElement(ScriptValue val) {
        return type == TYPE_ARRAY ?
               (ScriptValue) ((ObjectList) value).removeAt(val.number) : null;
    }

    /**
     * Forces this value to an array and binds it to a struct layout.
     *
     * @param memberTable index of the struct's MemberIndex in the member tables
     *
     * <p><b>Logic:</b> converts the receiver to an empty array if needed, then
     * records {@code memberTable} in the tag field.
     */
    public void bindStruct(int memberTable) {
        if (type != TYPE_ARRAY) {
            type = TYPE_ARRAY;
            value = new ObjectList();
        }

        // For arrays, number is the member table index read by resolve, not an element count.
        number = memberTable;
    }

    /**
     * Returns the raw string payload.
     *
     * @return string payload
     *
     * <p><b>Logic:</b> returns the stored object cast to a string, valid only
     * when this value is a string.
     */
    public String getString() {
        return (String) value;
    }

    /**
     * Points this value at another value via a reference node.
     *
     * @param val value to refer to (a reference is collapsed to its target)
     *
     * <p><b>Logic:</b> collapses a reference argument to its target, throws
     * on self-reference, switches the type to {@link #TYPE_REFERENCE} only
     * when it was not already a reference, then stores the target.
     */
    public void setReference(ScriptValue val) {
        // 不给自我引用
        if (val.type == TYPE_REFERENCE) {
            // Only one level is collapsed, which works because this method never stores a
            // reference as a target.
            val = (ScriptValue) val.value;
        }
        // This check runs before the tag changes, so on a throw the receiver keeps its type and
        // value.
        if (val == this) {
            throw new EngineException(4, "Self refer error");
        }

        if (type != TYPE_REFERENCE) {
            type = TYPE_REFERENCE;
            number = 0;
        }

        value = val;
    }

    /**
     * Returns the raw object payload.
     *
     * @return object payload
     *
     * <p><b>Logic:</b> returns the stored object directly.
     */
    public Object getObject() {
        return value;
    }

    // 类型转换操作, 没有验证(标签校验需要用者自己负责)

    /**
     * Returns the array container, creating an empty one when this value is
     * not already an array.
     *
     * @return backing object list
     *
     * <p><b>Logic:</b> converts the receiver to an empty array when needed
     * (resetting the tag to -1), then returns the backing list.
     */
    public ObjectList getArray() {
        if (type != TYPE_ARRAY) {
            type = TYPE_ARRAY;
            value = new ObjectList();
            number = -1;
        }

        return (ObjectList) value;
    }

    /**
     * Follows a reference to its target node.
     *
     * @return the referenced target node for a reference, otherwise {@code this}
     *
     * <p><b>Logic:</b> when this value is a {@link #TYPE_REFERENCE}, returns
     * the stored target node; otherwise returns {@code this}.
     */
    public ScriptValue deref() {
        return type == TYPE_REFERENCE ? (ScriptValue) value : this;
    }

    /**
     * Returns the logical size appropriate to the current type tag.
     *
     * @return string length for strings, array length for arrays, number length for numbers, 0 otherwise
     *
     * <p><b>Logic:</b> dispatches on the type tag and returns the matching
     * size: string length, array length, number length, or 0 for other types.
     */
    public int size() {
        switch (type) {
        case TYPE_ARRAY:
            return ((ObjectList) value).size();
        case TYPE_STRING:
            return ((String) value).length();

        case TYPE_NUMBER:
            // For numbers, size means the length reported by BufferUtil.numberLength, not a byte
            // size.
            return BufferUtil.numberLength(number);
        }

        return 0;
    }

    /**
     * Public accessor for the type tag.
     *
     * @return type tag
     */
    public int getType() {
        return type;
    }

    /**
     * Returns a printable name for the current type tag.
     *
     * @return type name (e.g. {@code "string"}), defaulting to {@code "object"}
     *
     * <p><b>Logic:</b> maps the type tag to a human-readable type name
     * (null/boolean/number/string/arrays/refers/object).
     */
    public String typeName() {
        String typename;
        switch (type) {
        case TYPE_NULL:
            typename = "null";
            break;
        case TYPE_BOOLEAN:
            typename = "boolean";
            break;
        case TYPE_NUMBER:
            typename = "number";
            break;
        case TYPE_STRING:
            typename = "string";
            break;
        case TYPE_ARRAY:
            typename = "arrays";
            break;
        case TYPE_REFERENCE:
            typename = "refers";
            break;
        default:
            typename = "object";
        }

        return typename;
    }

    /**
     * Resets this value to null and clears payload fields.
     *
     * <p><b>Logic:</b> sets the type to {@link #TYPE_NULL} and zeroes the
     * scalar and object fields.
     */
    public void setNull() {
        type = TYPE_NULL;
        number = 0;
        value = null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (!(obj instanceof ScriptValue)) {
            result = false;
        } else {
            ScriptValue val = (ScriptValue) obj;
            if (type != val.type) {
                result = false;
            } else {
                switch (type) {
                case TYPE_NULL:
                    result = true;
                    break;
                case TYPE_NUMBER:
                case TYPE_BOOLEAN:
                    result = number == val.number;
                    break;
                default:
                    // This mirrors the equality rules in applyBinary, so ScriptValue equality and
                    // the script == operator agree.
                    result = value.equals(val.value);
                    break;
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int hashcode;
        switch (type) {
        case TYPE_NULL:
            hashcode = 0;
            break;
        case TYPE_NUMBER:
        case TYPE_BOOLEAN:
            // hashCode uses the same per-type fields as equals, keeping equal values on equal hash
            // codes.
            hashcode = number;
            break;
        default:
            hashcode = value.hashCode();
            break;
        }

        return hashcode;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        String str;
        switch (type) {
        case TYPE_NULL:
            // null prints as "jsnull", and this text is what string concatenation with a null left
            // value would produce.
            str = "jsnull";
            break;
        case TYPE_STRING:
        case TYPE_OBJECT:
            str = value.toString();
            break;
        case TYPE_BOOLEAN:
            str = number == 0 ? "false" : "true";
            break;
        case TYPE_NUMBER:
            str = String.valueOf(number);
            break;
        case TYPE_ARRAY:
            str = formatArray();
            break;
        default:
            str = value.toString();
            break;
        }

        return str;
    }
}
