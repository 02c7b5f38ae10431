/*
 * Models alternation in the expression tree: each operation runs on both branches and merges the
 * results, so matches count from either branch, lengths form a union and payloads go through the
 * strategy's option combiner. simplify rewrites a branch that holds nothing into an Optional of
 * the other branch.
 */
package com.huawei.us.common.regexfuzzer.expressions;

import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;

import java.util.HashSet;
import java.util.Set;

/**
 * Alternation: left or right, as in a|b.
 */
public class Option implements Expression {
    private final Expression left;

    private final Expression right;

    private Option(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    public static Expression clone(Expression left, Expression right) {
        return new Option(left, right);
    }

    /**
     * MATCH if either side matches, else NO_MATCH if either side is in range.
     */
    static Match either(Match first, Match second) {
        // MATCH wins over both other results, and NO_MATCH beats OUT_OF_RANGE, so either(NO_MATCH,
        // OUT_OF_RANGE) is NO_MATCH; only two OUT_OF_RANGE results give OUT_OF_RANGE.
        if (first == Match.MATCH || second == Match.MATCH) {
            return Match.MATCH;
        }
        return first == Match.NO_MATCH || second == Match.NO_MATCH ? Match.NO_MATCH : Match.OUT_OF_RANGE;
    }

    /**
     * An empty side makes the other side optional.
     */
    @Override
    public Expression simplify() {
        Expression newLeft = left.simplify();
        Expression newRight = right.simplify();
        // (|a) becomes an Optional of a, which is simplified again, so when both sides are empty
        // Optional.simplify yields EMPTY.
        if (newLeft.isEmpty()) {
            return Optional.clone(newRight).simplify();
        }
        if (newRight.isEmpty()) {
            return Optional.clone(newLeft).simplify();
        }
        return new Option(newLeft, newRight);
    }

    @Override
    public boolean isEmpty() {
        // Empty only when both branches are.
        return left.isEmpty() && right.isEmpty();
    }

    @Override
    public Match matchAt(int index, char at) {
        return either(left.matchAt(index, at), right.matchAt(index, at));
    }

    @Override
    public Expression intersect(Expression other) {
        // Each branch is intersected separately, and the two results are kept as alternatives
        // without simplifying them.
        return new Option(left.intersect(other), right.intersect(other));
    }

    @Override
    public Payloads payloads(Strategy strategy) {
        return strategy.option(left.payloads(strategy), right.payloads(strategy));
    }

    @Override
    public Set<Integer> lengthOptions() {
        // A new set is built because a branch may return an immutable singleton, as Atom does;
        // a|bc gives {1, 2}.
        Set<Integer> lengths = new HashSet<>(left.lengthOptions());
        lengths.addAll(right.lengthOptions());
        return lengths;
    }
}
