/*
 * Represents a fixed literal in the regex expression tree: it matches position by position,
 * reports its single length and yields its text as a payload through the strategy. Every empty
 * literal that passes through clone becomes the shared EMPTY instance.
 */
package com.huawei.us.common.regexfuzzer.expressions;

import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;

import java.util.Collections;
import java.util.Set;

/**
 * A literal string. EMPTY, the empty string, holds no characters.
 */
public class Atom implements Expression {
    /**
     * Shared instance for the empty literal; clone returns it for every empty string.
     */
    public static final Atom EMPTY = new Atom("");

    private final String literal;

    private Atom(String literal) {
        this.literal = literal;
    }

    /**
     * Factory in place of the private constructor: an empty literal maps to EMPTY, anything else
     * gets a new Atom.
     */
    public static Atom clone(String literal) {
        return literal.isEmpty() ? EMPTY : new Atom(literal);
    }

    String literal() {
        return literal;
    }

    @Override
    public Expression simplify() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return literal.isEmpty();
    }

    @Override
    public Match matchAt(int index, char at) {
        // A position past the literal is neither match nor mismatch, so for "ab" index 2 gives
        // OUT_OF_RANGE and Option.either lets the other side decide.
        if (index >= literal.length()) {
            return Match.OUT_OF_RANGE;
        }
        return literal.charAt(index) == at ? Match.MATCH : Match.NO_MATCH;
    }

    /**
     * Keeps the characters of this literal that the other expression can hold as well.
     */
    @Override
    public Expression intersect(Expression other) {
        StringBuilder common = new StringBuilder();
        for (char ch : literal.toCharArray()) {
            boolean held;
            if (other instanceof Atom) {
                // Atom against atom: a character is kept when it occurs anywhere in the other
                // literal, so "abc" against "cxa" gives "ac".
                held = ((Atom) other).literal.indexOf(ch) >= 0;
            } else if (other.lengthOptions().equals(Collections.singleton(1))) {
                // one character long, such as a character class: asked directly
                held = other.matchAt(0, ch) == Match.MATCH;
            } else {
                // General case: the character counts as held when intersecting the other
                // expression with a one-character atom leaves something that isn't empty.
                held = !other.intersect(new Atom(String.valueOf(ch))).isEmpty();
            }
            if (held) {
                common.append(ch);
            }
        }
        // clone turns an empty result into EMPTY, which callers detect through isEmpty.
        return clone(common.toString());
    }

    @Override
    public Payloads payloads(Strategy strategy) {
        return strategy.atom(literal);
    }

    @Override
    public Set<Integer> lengthOptions() {
        return Collections.singleton(literal.length());
    }
}
