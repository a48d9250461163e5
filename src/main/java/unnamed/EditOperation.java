/*
 * Value object for one list edit, with a type code, start and end positions and an optional
 * payload. Equality and hashing let a one-position move match its reverse, and toString gives a
 * short debug label.
 */
package unnamed;

public final class EditOperation {
    public int type;
    public int start;
    public int end;
    public Object payload;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EditOperation)) {
            return false;
        }

        EditOperation op = (EditOperation) o;

        // Different types never match, even with equal positions and payloads.
        if (type != op.type) {
            return false;
        }
        // a move by one position equals its reverse move
        if (type == 8 &&
                Math.abs(end - start) == 1 &&
                end == op.start &&
                start == op.end) {
            return true;
        }
        // Example: a move from 3 to 4 and one from 4 to 3 matched above; moves from 3 to 5 and
        // from 5 to 3 fail here since their gap is 2.
        if (end != op.end) {
            return false;
        }
        if (start != op.start) {
            return false;
        }
        // Payloads are compared with equals, and two null payloads count as equal.
        if (payload != null) {
            if (!payload.equals(op.payload)) {
                return false;
            }
        } else if (op.payload != null) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Payload is not part of the hash. Start and end go in by size, so a one-position move and
        // its reverse, which equals matches, hash the same.
        int result = type;
        // Example: type 8 with start 4 end 3 and with start 3 end 4 both give 31 * (31 * 8 + 3) +
        // 4 = 7785.
        result = 31 * result + Math.min(start, end);
        result = 31 * result + Math.max(start, end);
        return result;
    }

    @Override
    public final String toString() {
        // Uses the identity hash, not hashCode, so equal operations still print differently; the
        // end position is printed after c:.
        return Integer.toHexString(System.identityHashCode(this)) +
                "[" + getTypeString(type) +
                ",s:" + start +
                "c:" + end +
                ",p:" + payload +
                "]";
    }

    private String getTypeString(int type) {
        switch (type) {
            case 8:
                return "mv";
            case 1:
                return "add";
            case 2:
                return "rm";
            case 4:
                return "up";
        }
        // Type codes other than 1, 2, 4 and 8 print as ??.
        return "??";
    }
}
