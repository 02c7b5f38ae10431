package com.huawei.us.common.sqlinjection.check;

import java.util.List;

/**
 * {@code CheckResult} encapsulates the result of the detection, belonging to
 * the dto(data transfer object).
 *
 */
public class CheckResult {
    /**
     * the SQL we will check.
     */
    private String sqlStr;

    /**
     * the cost time while checking.
     */
    private long costTime;

    /**
     * hit rules.
     */
    private List<String> hitRule;

    /**
     * check state.
     */
    private CheckState state;

    /**
     * Fields stay unset when the SQL is over the size limit: only state is filled then, so sqlStr,
     * hitRule and costTime are null or zero.
     */
    public String getSqlStr() {
        return sqlStr;
    }

    public void setSqlStr(String sqlStr) {
        this.sqlStr = sqlStr;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public List<String> getHitRule() {
        return hitRule;
    }

    public void setHitRule(List<String> hitRule) {
        this.hitRule = hitRule;
    }

    public CheckState getState() {
        return state;
    }

    public void setState(CheckState state) {
        this.state = state;
    }

    /**
     * Includes the full SQL text, which can be up to the 5 MB limit.
     */
    @Override
    public String toString() {
        return "CheckResult{"
                + "sqlStr='" + sqlStr + '\''
                + ", costTime=" + costTime
                + ", hitRule=" + hitRule
                + ", state=" + state
                + '}';
    }
}
