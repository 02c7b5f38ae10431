package com.huawei.us.common.regexfuzzer.parser;

import com.huawei.us.common.regexfuzzer.core.Constants;
import com.huawei.us.common.regexfuzzer.expressions.Atom;
import com.huawei.us.common.regexfuzzer.expressions.Expression;
import com.huawei.us.common.regexfuzzer.expressions.IterativeRepetition;
import com.huawei.us.common.regexfuzzer.expressions.Option;
import com.huawei.us.common.regexfuzzer.expressions.Optional;
import com.huawei.us.common.regexfuzzer.expressions.Sequence;
import com.huawei.us.common.regexfuzzer.expressions.character.CharacterClass;
import com.huawei.us.common.regexfuzzer.expressions.character.CharacterSet;

import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a java.util.regex pattern into expressions: literals and escapes, character classes,
 * groups, alternation and the quantifiers ?, *, +, {n}, {n,} and {n,m} (lazy and possessive forms
 * count as greedy). Anchors, boundaries, look-arounds, back references and flags match no
 * characters of their own and become EMPTY.
 */
public class RegexParser {
    private static final Logger logger = LoggerFactory.getLogger(RegexParser.class);

    private static final String LINE_TERMINATORS = "\n\r\u0085\u2028\u2029";

    private final String regex;

    private int pos;

    private Expression result;

    public RegexParser(String regex) {
        this.regex = regex;
        try {
            Expression expression = alternation();
            if (pos < regex.length()) {
                throw error("Unmatched closing ')'");
            }
            result = expression.simplify();
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            // Also a count over IterativeRepetition's limit, such as x{64}.
            logger.debug("Regex not parsed: {}", e.getMessage());
            result = null;
        }
    }

    /**
     * The parsed expression, or null when the regex doesn't parse or uses syntax the fuzzer has no
     * expression for (\p classes, nested classes and intersections in [...]).
     */
    public Expression getResult() {
        return result;
    }

    private PatternSyntaxException error(String description) {
        return new PatternSyntaxException(description, regex, pos);
    }

    private boolean next(char ch) {
        if (pos < regex.length() && regex.charAt(pos) == ch) {
            pos++;
            return true;
        }
        return false;
    }

    private Expression alternation() {
        Expression expression = sequence();
        while (next('|')) {
            expression = Option.clone(expression, sequence());
        }
        return expression;
    }

    private Expression sequence() {
        Expression expression = Atom.EMPTY;
        while (pos < regex.length() && regex.charAt(pos) != '|' && regex.charAt(pos) != ')') {
            expression = Sequence.clone(expression, quantified(term()));
        }
        return expression;
    }

    private Expression quantified(Expression term) {
        Expression expression = term;
        while (pos < regex.length()) {
            int start;
            int end = Integer.MAX_VALUE;
            if (next('?')) {
                start = -1;
            } else if (next('*')) {
                start = 0;
            } else if (next('+')) {
                start = 1;
            } else if (next('{')) {
                start = number();
                end = next(',') ? (regex.charAt(pos) == '}' ? Integer.MAX_VALUE : number()) : start;
                if (!next('}')) {
                    throw error("Unclosed counted closure");
                }
            } else {
                return expression;
            }
            // lazy and possessive forms
            if (!next('?')) {
                next('+');
            }
            expression = start < 0 ? Optional.clone(expression) : IterativeRepetition.clone(expression, start, end);
        }
        return expression;
    }

    private int number() {
        int begin = pos;
        while (pos < regex.length() && Character.isDigit(regex.charAt(pos))) {
            pos++;
        }
        return Integer.parseInt(regex.substring(begin, pos));
    }

    private Expression term() {
        char ch = regex.charAt(pos++);
        switch (ch) {
            case '(':
                return group();
            case '[':
                return characterClass();
            case '.':
                return new CharacterClass(chars(LINE_TERMINATORS), false);
            case '^':
            case '$':
                return Atom.EMPTY;
            case '\\':
                return escape();
            default:
                return Atom.clone(String.valueOf(ch));
        }
    }

    private Expression group() {
        boolean lookaround = false;
        if (next('?')) {
            if (next('=') || next('!')) {
                lookaround = true;
            } else if (next('<')) {
                lookaround = next('=') || next('!');
                if (!lookaround) {
                    // named group
                    pos = regex.indexOf('>', pos) + 1;
                }
            } else if (!next(':') && !next('>')) {
                // flags, either alone as (?i) or for a group as (?i:x)
                while (Character.isLetter(regex.charAt(pos)) || regex.charAt(pos) == '-') {
                    pos++;
                }
                if (next(')')) {
                    return Atom.EMPTY;
                }
                next(':');
            }
        }
        Expression expression = alternation();
        if (!next(')')) {
            throw error("Unclosed group");
        }
        return lookaround ? Atom.EMPTY : expression;
    }

    private Expression escape() {
        char ch = regex.charAt(pos++);
        CharacterSet predefined = predefined(ch);
        if (predefined != null) {
            return new CharacterClass(predefined, Character.isLowerCase(ch));
        }
        if ("bBAzZG".indexOf(ch) >= 0 || Character.isDigit(ch) && ch != '0') {
            // boundaries and back references
            while (pos < regex.length() && Character.isDigit(regex.charAt(pos))) {
                pos++;
            }
            return Atom.EMPTY;
        }
        if (ch == 'k') {
            pos = regex.indexOf('>', pos) + 1;
            return Atom.EMPTY;
        }
        if (ch == 'Q') {
            int end = regex.indexOf("\\E", pos);
            String quoted = regex.substring(pos, end < 0 ? regex.length() : end);
            pos = end < 0 ? regex.length() : end + Constants.TWO;
            return Atom.clone(quoted);
        }
        return Atom.clone(String.valueOf(escapedChar(ch)));
    }

    /**
     * The set of \d, \w or \s (also for \D, \W, \S), or null for another letter.
     */
    private static CharacterSet predefined(char ch) {
        switch (Character.toLowerCase(ch)) {
            case 'd':
                return new CharacterSet().add('0', '9');
            case 'w':
                return new CharacterSet().add('a', 'z').add('A', 'Z').add('0', '9').add('_', '_');
            case 's':
                return chars(" \t\n\u000B\f\r");
            default:
                return null;
        }
    }

    private static CharacterSet chars(String chars) {
        CharacterSet set = new CharacterSet();
        for (char ch : chars.toCharArray()) {
            set.add(ch, ch);
        }
        return set;
    }

    /**
     * The character that an escape other than a class or boundary stands for.
     */
    private char escapedChar(char ch) {
        switch (ch) {
            case 't':
                return '\t';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 'f':
                return '\f';
            case 'a':
                return '\u0007';
            case 'e':
                return '\u001B';
            case 'c':
                return (char) (regex.charAt(pos++) ^ 64);
            case '0':
                return (char) radix(Constants.THREE, 8);
            case 'x':
                if (next('{')) {
                    char hex = (char) radix(regex.indexOf('}', pos) - pos, Constants.SIXTEEN);
                    pos++;
                    return hex;
                }
                return (char) radix(Constants.TWO, Constants.SIXTEEN);
            case 'u':
                return (char) radix(4, Constants.SIXTEEN);
            case 'p':
            case 'P':
            case 'R':
            case 'X':
            case 'N':
                throw error("Unsupported escape \\" + ch);
            default:
                return ch;
        }
    }

    /**
     * Reads up to max digits of the radix.
     */
    private int radix(int max, int radix) {
        int begin = pos;
        while (pos < regex.length() && pos - begin < max && Character.digit(regex.charAt(pos), radix) >= 0) {
            pos++;
        }
        return Integer.parseInt(regex.substring(begin, pos), radix);
    }

    private Expression characterClass() {
        boolean inclusive = !next('^');
        CharacterSet set = new CharacterSet();
        boolean first = true;
        while (first || regex.charAt(pos) != ']') {
            first = false;
            char ch = regex.charAt(pos++);
            if (ch == '[' || ch == '&' && regex.charAt(pos) == '&') {
                throw error("Unsupported nested class");
            }
            if (ch == '\\') {
                CharacterSet predefined = predefined(regex.charAt(pos));
                if (predefined != null) {
                    if (!Character.isLowerCase(regex.charAt(pos++))) {
                        throw error("Unsupported negated class in a class");
                    }
                    set.add(predefined);
                    continue;
                }
                ch = escapedChar(regex.charAt(pos++));
            }
            char to = ch;
            if (regex.charAt(pos) == '-' && regex.charAt(pos + 1) != ']') {
                pos++;
                to = regex.charAt(pos++);
                if (to == '\\') {
                    to = escapedChar(regex.charAt(pos++));
                }
            }
            set.add(ch, to);
        }
        pos++;
        return new CharacterClass(set, inclusive);
    }
}
