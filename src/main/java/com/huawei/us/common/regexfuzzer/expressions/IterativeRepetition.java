/*
 * Expands a bounded repetition of an expression into start required copies followed by optional
 * copies up to end, with end capped at 45; the required part comes from the inherited sequence
 * method.
 */
package com.huawei.us.common.regexfuzzer.expressions;

public class IterativeRepetition extends RecursiveRepetition {
    public IterativeRepetition(final Expression pattern, final int start, final int end) {
        super(pattern, start, end);
    }

    public static IterativeRepetition clone(final Expression pattern, final int end) {
        return new IterativeRepetition(pattern, end, end);
    }

    public static IterativeRepetition clone(final Expression pattern, final int start, final int end) {
        return new IterativeRepetition(pattern, start, end);
    }

    /**
     * Nests to the left from Atom.EMPTY, so times = 2 gives Sequence(Sequence(EMPTY, Optional(p)),
     * Optional(p)), and times = 0 returns Atom.EMPTY.
     */
    protected static Expression optionalSequence(Expression pattern, int times) {
        Expression expression = Atom.EMPTY;
        for (int i = 0; i < times; i++) {
            expression = Sequence.clone(expression, Optional.clone(pattern));
        }
        return expression;
    }

    @Override
    protected Expression substitute(final Expression pattern, final int start, final int end) {
        // 重复次数上限为 45
        final int repetition = Math.min(end, 45);
        Expression newpattern = pattern.simplify();
        // For {2,100} the cap gives 45, so 2 required and 43 optional copies; for {50,60} the cap
        // falls below start and this throws.
        if (repetition < start) {
            throw new IllegalArgumentException();
        }
        if (repetition == start) {
            return sequence(newpattern, start);
        }

        return Sequence.clone(sequence(newpattern, start), optionalSequence(newpattern, repetition - start)).simplify();
    }
}
