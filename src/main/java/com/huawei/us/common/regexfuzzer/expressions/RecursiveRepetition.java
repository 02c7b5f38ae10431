package com.huawei.us.common.regexfuzzer.expressions;

import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;

import java.util.Set;

/**
 * A pattern repeated start to end times (end is Integer.MAX_VALUE for * and +). Subclasses say
 * in substitute how the repetition is spelled out as plain sequences and optionals; matching and
 * payloads go through that substitution.
 */
public abstract class RecursiveRepetition implements Expression {
    private final Expression pattern;

    private final int start;

    private final int end;

    private final Expression substitution;

    private Strategy cachedStrategy;

    private Payloads cachedPayloads;

    protected RecursiveRepetition(final Expression pattern, final int start, final int end) {
        this.pattern = pattern;
        this.start = start;
        this.end = end;
        // substitute runs inside this constructor, before a subclass's own fields are set, so it
        // may rely only on its arguments.
        this.substitution = substitute(pattern, start, end);
    }

    protected abstract Expression substitute(Expression pattern, int start, int end);

    /**
     * The pattern written times times in a row; times 0 yields EMPTY.
     */
    protected static Expression sequence(Expression pattern, int times) {
        // Starting from EMPTY and simplifying folds literals together. E.g. "ab" 3 times gives
        // "ababab".
        Expression expression = Atom.EMPTY;
        for (int i = 0; i < times; i++) {
            expression = Sequence.clone(expression, pattern);
        }
        return expression.simplify();
    }

    @Override
    public Expression simplify() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        // A count of at most zero or an empty pattern leaves no characters to hold.
        return end == 0 || pattern.isEmpty();
    }

    @Override
    public Match matchAt(int index, char at) {
        return substitution.matchAt(index, at);
    }

    @Override
    public Expression intersect(Expression other) {
        // Uses the pattern alone; start and end are not considered.
        return pattern.intersect(other);
    }

    /**
     * The substitution holds the same pattern many times, so its payloads are built once per
     * strategy.
     */
    @Override
    public Payloads payloads(Strategy strategy) {
        // Only the last strategy is cached, compared by identity, so switching strategies rebuilds
        // the payloads.
        if (cachedStrategy != strategy) {
            cachedPayloads = strategy.repetition(pattern.payloads(strategy), substitution.payloads(strategy), start,
                    end);
            cachedStrategy = strategy;
        }
        return cachedPayloads;
    }

    @Override
    public Set<Integer> lengthOptions() {
        return substitution.lengthOptions();
    }
}
