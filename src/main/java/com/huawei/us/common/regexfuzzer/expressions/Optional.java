/*
 * Wraps a term that may be left out, as in x?. Matching and intersection defer to the term, length
 * options add 0, and payloads go through the strategy's optional combiner.
 */
package com.huawei.us.common.regexfuzzer.expressions;

import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;

import java.util.HashSet;
import java.util.Set;

/**
 * The inner expression or nothing, as in x?.
 */
public class Optional implements Expression {
    private final Expression term;

    private Optional(Expression term) {
        this.term = term;
    }

    public static Expression clone(Expression term) {
        return new Optional(term);
    }

    @Override
    public Expression simplify() {
        Expression newTerm = term.simplify();
        // A term that holds nothing makes the optional pointless, so it collapses to EMPTY; a term
        // that is already optional is not wrapped twice, so (a?)? simplifies to one Optional.
        if (newTerm.isEmpty()) {
            return Atom.EMPTY;
        }
        return newTerm instanceof Optional ? newTerm : new Optional(newTerm);
    }

    @Override
    public boolean isEmpty() {
        return term.isEmpty();
    }

    @Override
    public Match matchAt(int index, char at) {
        return term.matchAt(index, at);
    }

    @Override
    public Expression intersect(Expression other) {
        return term.intersect(other);
    }

    @Override
    public Payloads payloads(Strategy strategy) {
        return strategy.optional(term.payloads(strategy));
    }

    @Override
    public Set<Integer> lengthOptions() {
        Set<Integer> lengths = new HashSet<>(term.lengthOptions());
        // Length 0 stands for the skipped case, so the term "ab" gives {2} and its optional gives
        // {0, 2}.
        lengths.add(0);
        return lengths;
    }
}
