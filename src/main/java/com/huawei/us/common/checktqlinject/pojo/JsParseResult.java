package com.huawei.us.common.checktqlinject.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of scanning one JS file for TQL injection.
 */
public class JsParseResult {
    /**
     * "1" when a risky TQL/SQL string was found, else "0".
     */
    private String isExistTql;

    private String fileName;

    /**
     * Set only when the file can't be parsed.
     */
    private String errorMsg;

    /**
     * One text per finding: the main and spliced SQL line numbers and the nearest service call.
     */
    private List<String> details = new ArrayList<>();

    /**
     * Kept as the text "1" or "0" rather than a boolean, and null until it is set.
     */
    public String getIsExistTql() {
        return isExistTql;
    }

    public void setIsExistTql(String isExistTql) {
        this.isExistTql = isExistTql;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Returns the live list, so findings can be added to it directly; it starts empty, and is null
     * only if setDetails was given null.
     */
    public List<String> getDetails() {
        return details;
    }

    public void setDetails(List<String> details) {
        this.details = details;
    }
}
