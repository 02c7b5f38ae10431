package com.huawei.us.common.checktqlinject.pojo;

/**
 * Line numbers of a main SQL statement (start) and of the line spliced into it (end).
 */
public class Position {
    private final int start;

    private final int end;

    /**
     * Start is the main statement's line and end the spliced line; no order between them is
     * checked.
     */
    public Position(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
