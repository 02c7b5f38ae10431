package com.huawei.us.common.regexfuzzer.expressions.character;

import com.huawei.us.common.regexfuzzer.core.Constants;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A set of characters, filled from single characters and ranges.
 */
public class CharacterSet {
    private final BitSet chars = new BitSet();

    /**
     * Adds the characters from through to, both included.
     */
    public CharacterSet add(int from, int to) {
        // BitSet's end index is exclusive, hence to + 1. E.g. add('a', 'c') sets a, b and c.
        chars.set(from, to + 1);
        return this;
    }

    public CharacterSet add(CharacterSet other) {
        chars.or(other.chars);
        return this;
    }

    public boolean contains(int ch) {
        return chars.get(ch);
    }

    public int size() {
        return chars.cardinality();
    }

    public int first() {
        // Returns -1 when the set is empty.
        return chars.nextSetBit(0);
    }

    /**
     * The characters of the set or, when not inclusive, the ASCII characters outside it; at most
     * DEFAULT_CAPACITY of them, so that sequences of classes stay within int sizes.
     */
    public List<Character> pick(boolean inclusive) {
        List<Character> picked = new ArrayList<>();
        int ch = inclusive ? chars.nextSetBit(0) : chars.nextClearBit(0);
        // A negated pick is bounded by DEFAULT_CAPACITY both in count and in character value, an
        // inclusive one only in count.
        while (ch >= 0 && picked.size() < Constants.DEFAULT_CAPACITY && (inclusive || ch < Constants.DEFAULT_CAPACITY)) {
            picked.add((char) ch);
            ch = inclusive ? chars.nextSetBit(ch + 1) : chars.nextClearBit(ch + 1);
        }
        return picked;
    }
}
