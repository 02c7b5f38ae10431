/*
 * Models concatenation: head followed by tail. matchAt lines up the tail after each possible head
 * length, lengthOptions adds every head length to every tail length, and payloads combine through
 * the strategy's sequence. simplify drops empty parts and fuses adjacent literals, which shrinks
 * the parser's chains that start from EMPTY.
 */
package com.huawei.us.common.regexfuzzer.expressions;

import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;

import java.util.HashSet;
import java.util.Set;

/**
 * Concatenation: head followed by tail.
 */
public class Sequence implements Expression {
    private final Expression head;

    private final Expression tail;

    private Sequence(Expression head, Expression tail) {
        this.head = head;
        this.tail = tail;
    }

    public static Expression clone(Expression head, Expression tail) {
        return new Sequence(head, tail);
    }

    /**
     * Drops a side that holds no characters and joins two literals into one.
     */
    @Override
    public Expression simplify() {
        Expression newHead = head.simplify();
        Expression newTail = tail.simplify();
        // The checks run on the simplified sides: EMPTY followed by x yields x, and "ab" followed
        // by "c" fuses through Atom.clone into "abc".
        if (newHead.isEmpty()) {
            return newTail;
        }
        if (newTail.isEmpty()) {
            return newHead;
        }
        if (newHead instanceof Atom && newTail instanceof Atom) {
            return Atom.clone(((Atom) newHead).literal() + ((Atom) newTail).literal());
        }
        return new Sequence(newHead, newTail);
    }

    @Override
    public boolean isEmpty() {
        return head.isEmpty() && tail.isEmpty();
    }

    @Override
    public Match matchAt(int index, char at) {
        // The head is tested first; then, for each head length L with L <= index, the tail is
        // tested at index - L and the results are merged. Example: head a? (lengths {0,1}), tail
        // "b", index 1, char 'b': the head gives OUT_OF_RANGE, L=0 gives OUT_OF_RANGE, and L=1
        // gives MATCH, so the result is MATCH.
        Match match = head.matchAt(index, at);
        for (int length : head.lengthOptions()) {
            if (index >= length) {
                match = Option.either(match, tail.matchAt(index - length, at));
            }
        }
        return match;
    }

    @Override
    public Expression intersect(Expression other) {
        // Each side is intersected separately and the results are kept as alternatives, so a
        // character shared by either part counts.
        return Option.clone(head.intersect(other), tail.intersect(other));
    }

    @Override
    public Payloads payloads(Strategy strategy) {
        return strategy.sequence(head.payloads(strategy), tail.payloads(strategy));
    }

    @Override
    public Set<Integer> lengthOptions() {
        Set<Integer> lengths = new HashSet<>();
        // Every pairing of lengths is summed, and duplicates merge in the set: head {0,1} and tail
        // {2} give {2, 3}.
        for (int headLength : head.lengthOptions()) {
            for (int tailLength : tail.lengthOptions()) {
                lengths.add(headLength + tailLength);
            }
        }
        return lengths;
    }
}
