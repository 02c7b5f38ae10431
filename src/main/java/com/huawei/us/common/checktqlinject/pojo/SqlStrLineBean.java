/*
 * Mutable holder pairing an SQL string with a number, with no checks, so null text is kept.
 * toString quotes the number but not the text, e.g. {lineNumber='5', sqlStr=select 1}.
 */
package com.huawei.us.common.checktqlinject.pojo;

public class SqlStrLineBean {
    private String sqlStr;

    private int lineNumber;

    public SqlStrLineBean(String sqlStr, int lineNumber) {
        this.sqlStr = sqlStr;
        this.lineNumber = lineNumber;
    }

    public String getSqlStr() {
        return sqlStr;
    }

    public void setSqlStr(String sqlStr) {
        this.sqlStr = sqlStr;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public String toString() {
        return "{" +
                "lineNumber='" + lineNumber + '\'' +
                ", sqlStr=" + sqlStr +
                '}';
    }
}
