/*
 * Validates JSON held in a byte array with a recursive-descent parser and reports each object
 * member to a listener as byte ranges, without building any values. parse resets position and
 * depth and calls parseValue, which tries each kind of value in turn and rewinds to a checkpoint
 * whenever one fails. parseMember and consume work with it for objects and arrays, and depth
 * counts open objects. A member is reported only after its value is parsed, so nested members
 * reach the listener before their enclosing member.
 */
package unnamed;

/**
 * Minimal JSON syntax checker that reports every object member to a listener.
 */
public final class JsonParser {
    private final byte[] input;
    int position;
    int depth;

    public JsonParser(byte[] input) {
        this.input = input;
    }

    /**
     * Returns true only when one value plus surrounding whitespace fills the whole input; members
     * seen before a failure have already been reported.
     */
    public final boolean parse(JsonMemberListener listener) {
        this.position = 0;
        this.depth = 0;

        this.skipWhitespace();
        if (!this.parseValue(listener)) {
            return false;
        }
        this.skipWhitespace();
        return byteAt(position) == EOF;
    }

    private void skipWhitespace() {
        byte c;
        while ((c = byteAt(position)) != EOF && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
            ++position;
        }
    }

    /**
     * Tries false, null and true, then object, array, number and string; on failure position is
     * back at startPos, so callers can try something else.
     */
    private boolean parseValue(JsonMemberListener listener) {
        int startPos = position;
        int checkPoint;

        // false
        checkPoint = position;
        if (byteAt(position++) == 'f' && byteAt(position++) == 'a' && byteAt(position++) == 'l'
                && byteAt(position++) == 's' && byteAt(position++) == 'e') {
            return true;
        }
        position = checkPoint;

        // null
        checkPoint = position;
        if (byteAt(position++) == 'n' && byteAt(position++) == 'u' && byteAt(position++) == 'l'
                && byteAt(position++) == 'l') {
            return true;
        }
        position = checkPoint;

        // true
        checkPoint = position;
        if (byteAt(position++) == 't' && byteAt(position++) == 'r' && byteAt(position++) == 'u'
                && byteAt(position++) == 'e') {
            return true;
        }
        position = checkPoint;

        // object; depth is only restored when the object is closed
        checkPoint = position;
        if (consume('{')) {
            // Raised before members are parsed so each member reports the depth of the object
            // holding it; top-level members report 1.
            ++depth;
            boolean membersOk = true;
            // An empty object passes because the first member is optional; after a comma a member
            // is required, so a trailing comma fails.
            if (parseMember(listener)) {
                while (consume(',')) {
                    if (!parseMember(listener)) {
                        membersOk = false;
                        break;
                    }
                }
            }
            if (membersOk && consume('}')) {
                --depth;
                return true;
            }
        }
        position = checkPoint;

        // array
        checkPoint = position;
        if (consume('[')) {
            boolean elementsOk = true;
            // Arrays do not change depth, so an object inside an array reports one more than the
            // object holding the array.
            if (parseValue(listener)) {
                while (consume(',')) {
                    if (!parseValue(listener)) {
                        elementsOk = false;
                        break;
                    }
                }
            }
            if (elementsOk && consume(']')) {
                return true;
            }
        }
        position = checkPoint;

        // number; an exponent needs an explicit sign
        checkPoint = position;
        if (byteAt(position) == '-') {
            ++position;
        }
        boolean isNumber = true;
        // A leading 0 takes no more digits: in 012 only the 0 is consumed.
        byte c = byteAt(position++);
        if (c != '0') {
            if (!('1' <= c && c <= '9')) {
                isNumber = false;
            } else {
                while (isDigit(byteAt(position))) {
                    ++position;
                }
            }
        }
        // A dot needs at least one digit after it, so 1.5 is a number but 1. is not.
        if (isNumber && byteAt(position) == '.') {
            ++position;
            if (!isDigit(byteAt(position++))) {
                isNumber = false;
            } else {
                while (isDigit(byteAt(position))) {
                    ++position;
                }
            }
        }
        if (isNumber) {
            c = byteAt(position);
            if (c == 'e' || c == 'E') {
                ++position;
                byte sign = byteAt(position++);
                if ((sign != '-' && sign != '+') || !isDigit(byteAt(position++))) {
                    isNumber = false;
                } else {
                    while (isDigit(byteAt(position))) {
                        ++position;
                    }
                }
            }
        }
        if (isNumber) {
            return true;
        }
        position = checkPoint;

        // string
        if (parseString()) {
            return true;
        }
        position = startPos;
        return false;
    }

    /**
     * Parses a "name": value pair and reports its name and value ranges to the listener.
     */
    private boolean parseMember(JsonMemberListener listener) {
        int startPos = position;
        // consume skips whitespace after { and the comma, so nameStart sits on the opening quote;
        // nameEnd is just past the closing quote, so the name range includes both quotes.
        int nameStart = position;
        if (parseString()) {
            int nameEnd = position;
            if (consume(':')) {
                // consume also skips whitespace after the colon, so valueStart is the value's
                // first byte; after an object or array, valueEnd also covers whitespace consume
                // skipped past the closing bracket.
                int valueStart = position;
                if (parseValue(listener)) {
                    int valueEnd = position;
                    if (listener != null) {
                        // depth is back at the holding object's depth here because any nested
                        // object value has already closed and decremented it.
                        listener.onMember(input, nameStart, nameEnd, valueStart, valueEnd, depth);
                    }
                    return true;
                }
            }
        }
        position = startPos;
        return false;
    }

    private boolean parseString() {
        int startPos = position;
        // A backslash takes the following byte whatever it is, so an escaped quote does not end
        // the string; escapes are not otherwise checked.
        if (byteAt(position++) == '\"') {
            boolean more;
            do {
                int checkPoint = position;
                byte c = byteAt(position);
                if (c != EOF && c != '\"' && c != '\\') {
                    ++position;
                    more = true;
                } else if (byteAt(position) != '\\') {
                    position = checkPoint;
                    more = false;
                } else {
                    ++position;
                    if (byteAt(position++) == EOF) {
                        position = checkPoint;
                        more = false;
                    } else {
                        more = true;
                    }
                }
            } while (more);
            // Fails when the loop stopped at the end of input rather than at a quote.
            if (byteAt(position++) == '\"') {
                return true;
            }
        }
        position = startPos;
        return false;
    }

    private byte byteAt(int pos) {
        // Any index outside the array reads as EOF, which lets every lookahead run past the end
        // without separate bounds checks.
        if (pos >= 0 && pos < input.length) {
            return input[pos];
        } else {
            return EOF;
        }
    }

    /**
     * Skips whitespace on both sides of the character; on a mismatch position is restored, so
     * nothing, whitespace included, is consumed.
     */
    private boolean consume(char c) {
        int startPos = position;
        skipWhitespace();
        if (byteAt(position++) == c) {
            skipWhitespace();
            return true;
        }
        position = startPos;
        return false;
    }

    private static boolean isDigit(byte b) {
        return '0' <= b && b <= '9';
    }

    /**
     * A zero byte inside the input reads the same as the end.
     */
    private static final byte EOF = '\0';

    public interface JsonMemberListener {
        /**
         * Ranges are half-open indexes into json: the name first, then the value, then the depth
         * of the object holding the member.
         */
        void onMember(byte[] json, int nameStart, int nameEnd, int valueStart, int valueEnd, int depth);
    }
}
