package com.huawei.us.common.regexfuzzer.expressions.character;

import com.huawei.us.common.regexfuzzer.expressions.Atom;
import com.huawei.us.common.regexfuzzer.expressions.Expression;
import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;

import java.util.Collections;
import java.util.Set;

/**
 * One character out of a set ([abc], \d, .) or, when not inclusive, out of everything but the set
 * ([^abc], \D).
 */
public class CharacterClass implements Expression {
    private final CharacterSet characterSet;

    private final boolean inclusive;

    public CharacterClass(CharacterSet characterSet, boolean inclusive) {
        this.characterSet = characterSet;
        this.inclusive = inclusive;
    }

    private boolean holds(int ch) {
        return characterSet.contains(ch) == inclusive;
    }

    @Override
    public Expression simplify() {
        // [a] becomes the literal "a"; a negated class is never turned into a literal.
        if (inclusive && characterSet.size() == 1) {
            return Atom.clone(String.valueOf((char) characterSet.first()));
        }
        return this;
    }

    @Override
    public boolean isEmpty() {
        // Only an inclusive empty set holds nothing, since a negated empty set matches any
        // character.
        return inclusive && characterSet.size() == 0;
    }

    @Override
    public Match matchAt(int index, char at) {
        // The class is one character long, so every index past 0 is out of range.
        if (index > 0) {
            return Match.OUT_OF_RANGE;
        }
        return holds(at) ? Match.MATCH : Match.NO_MATCH;
    }

    /**
     * The characters of this class (see CharacterSet.pick) that the other expression holds too.
     */
    @Override
    public Expression intersect(Expression other) {
        if (other instanceof Atom) {
            // the atom keeps those of its characters that this class matches
            return other.intersect(this);
        }
        CharacterSet common = new CharacterSet();
        // Only picked characters are tested, so a negated class is tested only on ASCII outside
        // its set.
        for (char ch : characterSet.pick(inclusive)) {
            if (!other.intersect(Atom.clone(String.valueOf(ch))).isEmpty()) {
                common.add(ch, ch);
            }
        }
        // Always inclusive, and empty when nothing is shared.
        return new CharacterClass(common, true);
    }

    @Override
    public Payloads payloads(Strategy strategy) {
        return strategy.characterClass(characterSet, inclusive);
    }

    @Override
    public Set<Integer> lengthOptions() {
        return Collections.singleton(1);
    }
}
