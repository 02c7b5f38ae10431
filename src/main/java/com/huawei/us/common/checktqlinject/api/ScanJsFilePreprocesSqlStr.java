/*
 * Rebuilds SQL text that a JavaScript file assembles across lines, and reports the lines where it
 * is spliced and the lines that mark tql use. preprocesJsFile drives it and reads the file several
 * times. readStatements merges continued statements and sorts each assignment into the SQL table
 * or the other-value tables. getFunctionCode collects function locals and return expressions.
 * getPreprocesSql and dfsSql expand concatenations, finalSqlMap inlines function calls,
 * dealFunctionMap adds SQL built inside functions, and keywordTqlResult resolves tql markers. All
 * state lives in instance fields that nothing resets, so a second call on the same instance adds
 * to the first file's results.
 */
package com.huawei.us.common.checktqlinject.api;

import com.huawei.us.common.checktqlinject.pojo.Position;
import com.huawei.us.common.checktqlinject.pojo.SqlStrLineBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 获取JS代码里面的SQL，并对JS代码进行预处理
 *
 */
public class ScanJsFilePreprocesSqlStr {

    /**
     * These are plain, case-sensitive patterns tried with find, so a lowercase keyword pair
     * anywhere in the text matches, including inside string literals, while upper-case SQL does
     * not; getVariableValue and dealFunctionMap use them.
     */
    private static final String MATCH_INSERT_INTO = "insert+.*into";
    private static final String MATCH_SELECT_FROM = "select+.*from";
    private static final String MATCH_DELETE_FROM = "delete+.*from";
    private static final String MATCH_UPDATE_SET = "update+.*set";
    /**
     * Any of the four keyword pairs; getVariableValue uses it to label an assignment line as a
     * main SQL line rather than a splice line.
     */
    private static final String SQL_STATEMENT_REGEX =
            MATCH_INSERT_INTO + "|" + MATCH_SELECT_FROM + "|" + MATCH_DELETE_FROM + "|" + MATCH_UPDATE_SET;

    /**
     * Matches the text between the first "?" and the last ":" on the line, since .* is greedy;
     * dealJsStr checks whether that middle part is a quoted string.
     */
    private static final String TERNARY_REGEX = "(?<=[?]).*(?=[:])";

    /**
     * Non-SQL assignments: each name maps to every value assigned to it, in file order, with the
     * line number; a "+=" target keeps its plus, e.g. "sql +" for "sql += x".
     */
    private Map<String, List<SqlStrLineBean>> properties = new HashMap<>();
    /**
     * Names of non-SQL assignments in file order; a name assigned three times appears three times,
     * and getPreprocesSql walks every entry.
     */
    private Queue<String> loadingProcesses = new LinkedList<>();
    /**
     * SQL assignments: each name maps to its SQL-looking values in line order, which dfsSql relies
     * on to find the latest one before a splice line.
     */
    private Map<String, List<SqlStrLineBean>> sqlProperties = new HashMap<>();
    /**
     * Calls to .process(, .post( or .get(: the last line number of the call maps to its merged
     * text with semicolons removed; returned as preprocesMap.
     */
    private Map<String, String> processProperties = new HashMap<>();
    /**
     * Keys have the form "markerLine-assignmentLine"; only getVariableValue fills it, during
     * keywordTqlResult.
     */
    private Map<String, String> lineTypeMap = new HashMap<>(); // 记录行号及行代码类型
    /**
     * Function key (text between "function " and "{", parameter list included) mapped to the
     * function's return expression, or to true/false.
     */
    private Map<String, String> returnMap = new HashMap<>();
    /**
     * Function locals keyed "functionKey_name" mapped to their current value; var and const lines
     * create keys, later assignments in the same function overwrite or extend them.
     */
    private Map<String, String> functionParamMap = new HashMap<>();
    /**
     * Same keys mapped to the line of the var or const declaration; dealFunctionMap reports a
     * function's SQL under this line.
     */
    private Map<String, Integer> functionParamBeginLineNumber = new HashMap<>();
    /**
     * Same keys mapped to the "+=" lines that extended the local, kept as text such as "12;15;".
     */
    private Map<String, String> functionSpliceLineNumber = new HashMap<>();
    /**
     * SQL line number mapped to the line numbers of the statements spliced onto it; the TreeSet
     * keeps them sorted for the text form built in preprocesJsFile.
     */
    private Map<String, Set<Integer>> sqlSplicePosition = new HashMap<>();

    /**
     * Case-insensitive and used with Pattern.matches, so the whole value must begin with an
     * optional "[", a quote and the keyword: "'SELECT a FROM t' + w" qualifies, "x + 'select a
     * from t'" does not.
     */
    private static final String SELECT_REGEX = "(?i)^\\[?[\"']\\s*select\\s+.*?\\bfrom\\b+.*?";
    private static final String INSERT_REGEX = "(?i)^\\[?[\"']\\s*insert\\s+into\\b+.*?";
    /**
     * Needs only the word update after the quote, while the other three also need a second
     * keyword.
     */
    private static final String UPDATE_REGEX = "(?i)^\\[?[\"']\\s*update\\b+.*?";
    private static final String DELETE_REGEX = "(?i)^\\[?[\"']\\s*delete\\s+.*?\\bfrom\\b+.*?";


    /**
     * Lazy match from after "function " to the first "{", so the key keeps the parameter list and
     * any space before the brace.
     */
    private static final String FUNCTION_REGEX = "(?<=function )[\\s\\S]*?(?=\\{)";
    /**
     * Lazy, so the captured argument ends at the first ")" after ".push(".
     */
    private static final String PUSH_REGEX = "(?<=\\.push\\()[\\s\\S]*?(?=\\))"; // push方法参数
    /**
     * Captures the text between the first "var" and the first "="; callers trim it.
     */
    private static final String VAR_REGEX = "(?<=var)[\\s\\S]*?(?=\\=)"; // 获取var赋值的变量名
    private static final String CONST_REGEX = "(?<=const)[\\s\\S]*?(?=\\=)"; // 获取const赋值的变量名
    
    /**
     * Used with find, so it holds for any text that contains a digit from 1 to 9 or a 0.x decimal,
     * not only for a whole number.
     */
    private static final String NUMBER_REGEX = "([1-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])"; // 判断是否为数字
    /**
     * Whole-string check, so a piece holding a space, quote or dot fails.
     */
    private static final String PARAM_REGEX = "^[0-9a-zA-Z_]{1,}$"; // 判断是否为数字字母下划线组合
    private static final int SUBSTRING_START = 0;
    private static final int SUBSTRING_ONE = 1;
    /**
     * Length of "return " with its space; getReturnValue skips this many characters from where
     * "return" starts.
     */
    private static final int SUBSTRING_SEVEN = 7;
    /**
     * Length of "return" itself; a trimmed line must be longer than this to hold a returned value.
     */
    private static final int SUBSTRING_SIX = 6;

    /**
     * Prefix of a lineTypeMap value when the assignment line itself holds a SQL keyword pair.
     */
    private static final String JS_PARSE_STR_MAIN = "主sql行号:";
    /**
     * Prefix of a lineTypeMap value when the assignment line only adds to the SQL.
     */
    private static final String JS_PARSE_STR_ADD = "拼接sql行号:";

    /**
     * 预处理js文件,返回值：key:sqlMap，value:本次预处理生成的sql 行号及sql内容
     *                 key:keywordTql，value:本次预处理使用到的行号及行代码
     *                 key:lineType，value:本次预处理使用到的行号及行代码类型
     */
    public Map<String, Map<String, String>> preprocesJsFile(File file) throws IOException {
        // Order matters: doPreprocesJsFile fills sqlProperties, properties and loadingProcesses,
        // and getFunctionCode fills returnMap and functionParamMap. getPreprocesSql and
        // finalSqlMap read both, so the two passes must run first.
        doPreprocesJsFile(file);
        getFunctionCode(file); // 获取js文件存在function function的代码
        // Keys are the SQL line for each SQL as assigned, and "sqlLine-spliceLine" for each
        // expansion built from later concatenations.
        Map<String, String> preprocesSql = getPreprocesSql();
        Map<String, String> finalSqlMap = finalSqlMap(preprocesSql); // 考虑function后最终的sql
        Map<String, Map<String, String>> preprocesAndSqlsMap = new HashMap<>();
        // 将Set<Integer> sqlSplicePosition转化为逗号分隔的字符串
        Map<String, String> sqlSplicePositionMap = new HashMap<>();
        // getPreprocesSql registers a set for every SQL line, so each SQL line gets an entry here,
        // possibly an empty one.
        for (String sqlSplicePositionKey : sqlSplicePosition.keySet()) {
            String sqlSplicePositionStr = sqlSplicePosition.get(sqlSplicePositionKey).toString();
            // TreeSet.toString gives "[8, 12]", and cutting off the brackets leaves "8, 12"; an
            // empty set gives an empty string.
            sqlSplicePositionMap.put(sqlSplicePositionKey, sqlSplicePositionStr.substring(1,
                sqlSplicePositionStr.indexOf("]")));
        }

        // 处理function影响后的拼接位置
        dealFunctionMap(finalSqlMap, sqlSplicePositionMap);
        // By now finalSqlMap also holds SQL built inside functions, which dealFunctionMap added
        // under the declaration lines.
        preprocesAndSqlsMap.put("sqlMap", finalSqlMap); // 本次预处理生成的sql行号及sql内容

        // preprocesMap---key:本次预处理行号，value:本次预处理使用到的行号及行代码
        preprocesAndSqlsMap.put("preprocesMap", processProperties);

        // 将sqlSplicePosition加入返回的集合中
        preprocesAndSqlsMap.put("sqlSplicePosition", sqlSplicePositionMap);
        // Reads the file again for tql markers and, while resolving their variables, fills
        // lineTypeMap, which is added below.
        Map<String, String> keywordTql = keywordTqlResult(file);
        preprocesAndSqlsMap.put("keywordTql", keywordTql); // 本次预处理使用到的行号及行代码
        preprocesAndSqlsMap.put("lineType", lineTypeMap); //  本次预处理使用到的行号及行代码类型
        return preprocesAndSqlsMap;
    }

    /**
     * 预处理js文件
     *
     * @param file file
     * @throws IOException IOException
     */
    private void doPreprocesJsFile(File file) throws IOException {
        // Try-with-resources closes the reader even when readStatements throws.
        try (FileReader fileReader = new FileReader(file); BufferedReader br = new BufferedReader(fileReader);) {
            String line = "";
            String nexLine = "";
            // Starts at 1 because it names the line that readStatements is about to read.
            Integer lineNumber = 1;
            boolean isNext = true;
            boolean isReadNex = true; // 是否读取下一行
            // The locals are passed by value, so changes that readStatements makes to line, lineNumber
            // or the flags are not seen here.
            readStatements(br, line, nexLine, lineNumber, isNext, isReadNex);
        }
    }

    /**
     * readStatements
     *
     * @param br         br
     * @param line       line
     * @param nexLine    nexLine
     * @param lineNumber lineNumber
     * @param isNext     isNext
     * @param isReadNex  isReadNex
     * @throws IOException IOException
     */
    private void readStatements(BufferedReader br, String line, String nexLine, Integer lineNumber, boolean isNext,
                           boolean isReadNex) throws IOException {
        // isNext is never set to false, so the loop only ends at the break on end of file.
        while (isNext) {
            // When the previous pass stopped on a line that starts a new statement, the bottom of
            // the loop already moved that line into line, so no read happens.
            if (isReadNex) {
                line = br.readLine();
            } else {
                isReadNex = true;
            }
            if (null == line) {
                break;
            }
            // push is rewritten first so that "a.push(x)" looks like "a+=x" and passes the "="
            // test in isAssignment.
            line = pushToAppend(line); // 将xxx.push(value)转为xxx+=value
            // Ternaries with quoted branches become concatenations before the assignment test, so
            // both branches end up in the recorded SQL.
            line = dealJsStr(line);

            // Only assignments are merged and recorded; every line still reaches
            // executeProcessLine below.
            if (isAssignment(line)) {
                // Both parts split on the first "=", so for "x += y" the start part is "x +=".
                String lineStr = line.substring(line.indexOf("=") + 1).trim(); // 获取"="后面的字符
                String lineStart = line.substring(SUBSTRING_START, line.indexOf("=") + 1); // 获取"="及其前面的字符
                // A multi-line array literal: lines are joined with no separator until one ends
                // the array, the result becomes a + chain, and lineNumber moves to the closing
                // line.
                if (isOpenArray(lineStr)) { // 判断是否为数组
                    while ((nexLine = br.readLine()) != null) {
                        lineStr = lineStr + nexLine;
                        lineNumber++;
                        if (nexLine.endsWith("];") || nexLine.endsWith("]")) {
                            line = arrayToConcat(line, lineStr, lineStart); // 拼接后面的字符串，并去除等号后面中括号
                            break;
                        }
                    }
                } else {
                    // A statement that ends with "+" or has no ";" is treated as continued, so
                    // following lines are appended until endsContinuation sees a new statement.
                    if ((line.trim()).endsWith("+") || !line.trim().contains(";")) {
                        // Each line read here is either the start of the next statement, kept for
                        // the next pass, or part of this one.
                        while ((nexLine = br.readLine()) != null) {
                            String[] nexLineSplit = nexLine.split("=");
                            // For example "var w = 1;" stops the merge, while "' where a = 1'"
                            // continues it because its text before "=" holds a quote.
                            if (endsContinuation(nexLine, nexLineSplit)) {
                                // nexLine stays unprocessed; the bottom of the loop moves it into
                                // line, and lineNumber++ then gives its number.
                                isReadNex = false;
                                break;
                            }

                            // 地址处理配合解析判断{;
                            if (nexLine.contains("}") || nexLine.contains("{")) {
                                nexLine = nexLine.replace("}", ";").replace("{", ";");
                            }
                            // Lines are joined with no separator, so text spread over lines meets
                            // directly.
                            line = line + nexLine;
                            lineNumber++;
                        }
                    }
                }
                jsFilePreprocessing(line, lineNumber);
            }
            // This sees the possibly merged line. It may read more lines from br, and returns the
            // number of the last line it read.
            lineNumber = executeProcessLine(line, lineNumber, br);
            // Steps to the number of the next line to read or, when a lookahead line is pending,
            // to that line's number.
            lineNumber++;
            // The pending line is handled on the next pass instead of a fresh read.
            if (!isReadNex) {
                line = nexLine;
            }
        }
    }

    /**
     * isAssignment
     *
     * @param line line
     * @return boolean
     */
    private static boolean isAssignment(String line) {
        // For example "var s = 'select a from t';" passes, while "if (a == b) {" and "// x = 1" do
        // not.
        return line.contains("=") && !line.contains("==") &&
            !line.trim().endsWith("{") && !line.trim().startsWith("//") &&
            !line.trim().startsWith("/*") && !line.trim().startsWith("*");
    }

    /**
     * isOpenArray
     *
     * @param lineStr lineStr
     * @return boolean
     */
    private static boolean isOpenArray(String lineStr) {
        // True for an array literal opened but not closed on this line, such as "['select a',";
        // "[]" and "['a', 'b'];" give false.
        return lineStr.startsWith("[") && !lineStr.endsWith("];") && !lineStr.startsWith("[]") &&
            !lineStr.endsWith("]");
    }

    /**
     * endsContinuation
     *
     * @param nexLine      nexLine
     * @param nexLineSplit nexLineSplit
     * @return boolean
     */
    private static boolean endsContinuation(String nexLine, String[] nexLineSplit) {
        // Ends a merge on a new statement, or on a line whose text before its first "=" has no
        // quote, which marks an assignment rather than string text that contains "=".
        return startsNewStatement(nexLine) || (nexLineSplit.length >= 2 && !nexLineSplit[0].contains("'") &&
                !nexLineSplit[0].contains("\""));
    }

    /**
     * arrayToConcat
     *
     * @param line      line
     * @param lineStr   lineStr
     * @param lineStart lineStart
     * @return String
     */
    private String arrayToConcat(String line, String lineStr, String lineStart) {
        // Commas become "+", then the first and last characters are cut: "['select a', 'from t']"
        // gives "'select a'+ 'from t'" after lineStart. A value of two characters or fewer leaves
        // line unchanged.
        lineStr = lineStr.replace(",", "+").trim();
        if (lineStr.length() > 2) {
            line = lineStart + lineStr.substring(1, lineStr.length() - 1);
        }
        return line;
    }

    /**
     * pushToAppend
     *
     * @param line line
     * @return String
     */
    private String pushToAppend(String line) {
        // For example "list.push('a');" becomes "list+='a'": the closing ");" is dropped and any
        // indentation stays in the name.
        if (isMatchOk(line, PUSH_REGEX)) {
            String name = line.substring(0, line.indexOf(".push(")) + "+=";
            String value = cutStr(line, PUSH_REGEX);
            line = name + value;
        }
        return line;
    }

    /**
     * 该方法用于去掉三目运算
     *
     * @param line line
     * @return String
     */
    private String dealJsStr(String line) {
        // For example var s = f ? "a" : "b"; becomes var s = "a" + "b"; since the text after the
        // first "?" is kept with every ":" turned into "+", and the condition is dropped.
        if (line.contains("=")) {
            if (isMatchOk(line, TERNARY_REGEX)) {
                String startStr = line.substring(SUBSTRING_START, line.indexOf("=") + 1);
                String strNew = cutStr(line, TERNARY_REGEX);
                if (StringUtils.isNotBlank(strNew)) {
                    strNew = strNew.trim();
                }
                // Only a quoted middle part triggers the rewrite; an empty or unquoted one leaves
                // the line unchanged.
                if (strNew.startsWith("\"") && strNew.endsWith("\"")) {
                    line = line.substring(line.indexOf("?") + 1);
                    line = line.replace(":", "+");
                    line = startStr + line;
                }
                if (strNew.startsWith("'") && strNew.endsWith("'")) {
                    line = line.substring(line.indexOf("?") + 1);
                    line = line.replace(":", "+");
                    line = startStr + line;
                }
            }

        }
        return line;
    }

    /**
     * 记录.process(、.post(、.get(调用所在的行号及代码
     *
     * @param line       line
     * @param lineNumber lineNumber
     * @param br         br
     * @return the number of the last line read
     * @throws IOException IOException
     */
    private Integer executeProcessLine(String line, Integer lineNumber, BufferedReader br) throws IOException {
        String lineStr = line;
        Integer lineNum = lineNumber;
        // For a call split over lines, reads on until the joined text holds any ")"; the lines
        // read here are consumed and never reach readStatements.
        if (lineStr.contains(".process(") || lineStr.contains(".post(") || lineStr.contains(".get(")) {
            while (!lineStr.contains(")")) {
                String nexLines = br.readLine();
                if (null == nexLines) {
                    break;
                }
                lineStr = lineStr + nexLines;
                lineNum++;
            }
            // Keyed by the last line read, so one call is stored once, under the line where it
            // ends.
            processProperties.put(lineNum + "", lineStr.trim().replace(";", ""));
        }
        return lineNum;
    }

    /**
     * startsNewStatement
     *
     * @param nexLine nexLine
     * @return boolean
     */
    private static boolean startsNewStatement(String nexLine) {
        // Each check runs on the trimmed line; a line holding ") {" anywhere counts, which covers
        // block and function heads.
        if (nexLine.trim().startsWith("logger.error(")) {
            return true;
        }
        if (nexLine.trim().startsWith("if(")) {
            return true;
        }
        if (nexLine.trim().startsWith("if (")) {
            return true;
        }
        if (nexLine.trim().startsWith("}")) {
            return true;
        }
        if (nexLine.trim().contains(") {")) {
            return true;
        }
        if (nexLine.trim().startsWith("//")) {
            return true;
        }
        if (nexLine.trim().startsWith("return")) {
            return true;
        }
        return false;
    }

    /**
     * getPreprocesSql
     *
     * @return Map<String, String>
     */
    private Map<String, String> getPreprocesSql() {
        Map<String, String> preprocesSqls = new HashMap<>();
        for (String sqlStrName : sqlProperties.keySet()) {
            for (SqlStrLineBean sqlStrLineBean : sqlProperties.get(sqlStrName)) {
                String sql = sqlStrLineBean.getSqlStr();
                // The SQL as assigned is kept under its own line; each expansion below gets its
                // own "sqlLine-spliceLine" key.
                preprocesSqls.put(sqlStrLineBean.getLineNumber() + "", sqlStrLineBean.getSqlStr());
                // A fresh set for each SQL line; dfsSql adds the splice lines of the expansions
                // below to it.
                sqlSplicePosition.put(sqlStrLineBean.getLineNumber() + "", new TreeSet<>());
                // loadingProcesses is a queue and may hold the same name more than once, so the
                // same statements can be expanded again. Keys in the map are overwritten, and
                // duplicates collapse.
                for (String statementKey : loadingProcesses) {
                    List<SqlStrLineBean> propertyList = properties.get(statementKey);
                    if (statementKey.contains("+") && statementKey.replace("+", "").trim().equals(sqlStrName)) {
                        for (SqlStrLineBean property : propertyList) {
                            String sqlStr = property.getSqlStr().replace(";", "");
                            String[] items = sqlStr.split("\\+");
                            dfsSql(sql, items, 0, preprocesSqls,
                                    new Position(sqlStrLineBean.getLineNumber(), property.getLineNumber()));
                        }
                    } else {
                        // Any other assignment that names the SQL variable as a whole word in a +
                        // chain is expanded from empty text; dfsSql then swaps the name for the
                        // latest SQL assigned before that line.
                        for (SqlStrLineBean property : propertyList) {
                            String sqlStr = property.getSqlStr().replace(";", "");
                            if (isMatchOk(sqlStr, nameRegex(sqlStrName)) && sqlStr.contains("+")) {
                                String[] items = sqlStr.split("\\+");
                                dfsSql("", items, 0, preprocesSqls,
                                        new Position(sqlStrLineBean.getLineNumber(), property.getLineNumber()));
                            }
                        }
                    }
                }
            }
        }
        return preprocesSqls;
    }

    /**
     * 深度遍历
     *
     * @param sql           sql
     * @param items         items
     * @param i             i
     * @param sqls          sqls
     * @param position      position
     */
    private void dfsSql(String sql, String[] items, int i, Map<String, String> sqls, Position position) {
        // Recursion ends after the last piece, storing the text under "start-end" and adding end
        // to the start line's splice set; the recursion depth equals the number of pieces.
        if (i == items.length) {
            sqls.put(position.getStart() + "-" + position.getEnd(), sql);
            String start = position.getStart() + "";
            Set<Integer> splicePosition = sqlSplicePosition.get(start);
            if (splicePosition == null) {
                splicePosition = new TreeSet<>();
            }
            splicePosition.add(position.getEnd());
            return;
        }
        String item = items[i];
        String sqlStr = "";
        item = item.trim();

        List<SqlStrLineBean> sqlStrLineBeansList = sqlProperties.get(item);
        //如果该项是sql变量，则取拼接位置之前最近一次的赋值
        if (sqlStrLineBeansList != null) {
            // The list is in line order, so the last entry before end is the latest assignment;
            // when none comes before end, the first one is used.
            SqlStrLineBean recentSqlStrLineBeans = null;
            for (SqlStrLineBean sqlStrLineBeans : sqlStrLineBeansList) {
                int end = position.getEnd();
                int lineNumber = sqlStrLineBeans.getLineNumber();
                if (lineNumber < end) {
                    recentSqlStrLineBeans = sqlStrLineBeans;
                }
            }
            item = recentSqlStrLineBeans == null ? sqlStrLineBeansList.get(0).getSqlStr()
                    : recentSqlStrLineBeans.getSqlStr();
        }
        // An unquoted piece that is a known non-SQL variable is replaced by all its recorded
        // values, each after a "+"; an unknown name stays as written.
        if (!item.startsWith("\"") && !item.startsWith("'")) {
            List<SqlStrLineBean> attributeValues = properties.get(item);
            if (attributeValues == null) {
                if (i == 0) {
                    sqlStr = sql + item;
                } else {
                    sqlStr = sql + "+" + item;
                }
            } else {
                sqlStr = sql;
                for (SqlStrLineBean attributeStr : attributeValues) {
                    sqlStr = sqlStr + "+" + attributeStr.getSqlStr();
                }
            }
        } else {
            // Only the first piece is joined without "+", so when expansion starts from existing
            // SQL the first appended piece is glued directly to it.
            if (i == 0) {
                sqlStr = sql + item;
            } else {
                sqlStr = sql + "+" + item;
            }
        }
        dfsSql(sqlStr, items, i + 1, sqls, position);
    }

    /**
     * jsFilePreprocessing
     *
     * @param line       line
     * @param lineNumber lineNumber
     */
    private void jsFilePreprocessing(String line, int lineNumber) {
        if (line.contains("=")) {
            // The name is the text before the first "=" without a var or const prefix; for "x +=
            // y" it keeps the plus as "x +".
            String name = line.substring(SUBSTRING_START, line.indexOf("=")).trim();
            //如果是定义变量
            if (name.startsWith("var ")) {
                name = name.split("var ")[1].trim();
            }
            //如果是常量
            if (name.startsWith("const ")) {
                name = name.split("const ")[1].trim();
            }
            // The value is everything after the first "=", so any "=" inside the value stays.
            String propertyValue = line.substring(line.indexOf("=") + 1).trim();

            if (propertyValue.endsWith(";")) {
                propertyValue = propertyValue.substring(0, propertyValue.length() - 1);
            }

            //如果value是sql则放入sql池，否则放入加载池
            if (Pattern.matches(SELECT_REGEX, propertyValue) || Pattern.matches(INSERT_REGEX, propertyValue) ||
                    Pattern.matches(DELETE_REGEX, propertyValue) || Pattern.matches(UPDATE_REGEX, propertyValue)) {
                List<SqlStrLineBean> sqlStrLineBeans = sqlProperties.get(name);
                String[] items = propertyValue.split("\\+");
                if (items.length > 1) {
                    Map<String, String> map = new HashMap<>();
                    dfsSql("", items, 0, map, new Position(lineNumber, lineNumber));
                    propertyValue = map.get(lineNumber + "-" + lineNumber);
                }
                // Each new SQL assignment to a name is appended, which keeps the list in line
                // order.
                if (sqlStrLineBeans != null) {
                    sqlStrLineBeans.add(new SqlStrLineBean(propertyValue.replace(";", ""), lineNumber));
                } else {
                    sqlStrLineBeans = new ArrayList<>();
                    sqlStrLineBeans.add(new SqlStrLineBean(propertyValue.replace(";", ""), lineNumber));
                    sqlProperties.put(name, sqlStrLineBeans);
                }
            } else {
                //如果属性加载池中无该属性，则创建一个加载项
                loadingProcesses.add(name);

                // Every value is kept with its line, so a variable assigned twice has two entries.
                if (properties.get(name) != null) {
                    List<SqlStrLineBean> listStr = properties.get(name);
                    listStr.add(new SqlStrLineBean(propertyValue.replace(";", ""), lineNumber));
                } else {
                    ArrayList<SqlStrLineBean> list = new ArrayList<>();
                    list.add(new SqlStrLineBean(propertyValue.replace(";", ""), lineNumber));
                    properties.put(name, list);
                }
                //如果是+=拼接，则同时追加到原属性的加载项中
                if (name.contains("+")) {
                    name = name.replace("+", "").trim();
                    List<SqlStrLineBean> list = properties.get(name);
                    // The "+=" value also joins the base name's list, but only when that name
                    // already has one.
                    if (list != null) {
                        list.add(new SqlStrLineBean(propertyValue.replace(";", ""), lineNumber));
                    }
                }
            }
        }
    }

    /**
     * getKeywordTql
     *
     * @param file file
     * @return Map<Integer, Map<String, String>>
     * @throws IOException IOException
     */
    public static Map<Integer, Map<String, String>> getKeywordTql(File file) throws IOException {
        // Keys are 1-based line numbers, and each value map has one entry, under "tql:" or ".tql",
        // holding the marked expression.
        Map<Integer, Map<String, String>> map = new HashMap<>();
        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufferedReader = new BufferedReader(fileReader);) {
            Integer lineNumber = 0;
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                //将注释行统统跳过
                if (line.startsWith("/*") || line.startsWith("*") || line.startsWith("//")) {
                    continue;
                }
                //根据tql:开头判断是否标记使用了tql，如果有，则将tql:后面的字符串存放map
                if (line.startsWith("tql:")) {
                    // The offset 4 is the length of "tql:", and the same offset below is the
                    // length of ".tql".
                    String newStr = line.substring(line.indexOf("tql:") + 4);
                    if (StringUtils.isNotBlank(newStr)) {
                        newStr = newStr.trim();
                        //如果是 {}则无需关注
                        if ("{}".equals(newStr)) {
                            continue;
                        }
                        Map<String, String> mapItem = new HashMap<>();
                        mapItem.put("tql:", newStr);
                        map.put(lineNumber, mapItem);
                    }
                } else {
                    //根据.tql 判断是否使用了tql，如果有，在记录
                    if (line.contains(".tql")) {
                        // For example "this.tql = sql;" yields " sql;"; the text after ".tql",
                        // once trimmed, must start with ":" or "=", or the line is skipped.
                        String newStr = line.substring(line.indexOf(".tql") + 4);
                        if (StringUtils.isNotBlank(newStr)) {
                            newStr = newStr.trim();
                            if (newStr.startsWith(":")) {
                                newStr = newStr.substring(newStr.indexOf(":") + 1);
                            } else {
                                if (newStr.startsWith("=")) {
                                    newStr = newStr.substring(newStr.indexOf("=") + 1);
                                } else {
                                    continue;
                                }

                            }
                            Map<String, String> mapItem = new HashMap<>();
                            mapItem.put(".tql", newStr);
                            map.put(lineNumber, mapItem);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Turns each tql marker into text: quoted parts stay, and variable names are replaced by what
     * getVariableValue collects from the lines up to the marker, which also adds entries to
     * lineTypeMap.
     */
    private Map<String, String> keywordTqlResult(File file) throws IOException {
        Map<String, String> mapResult = new HashMap<>();
        Map<Integer, Map<String, String>> map = getKeywordTql(file);
        Iterator<Entry<Integer, Map<String, String>>> keywordTqls = map.entrySet().iterator();
        while (keywordTqls.hasNext()) {
            Entry<Integer, Map<String, String>> keywordTql = keywordTqls.next();
            int lineNo = keywordTql.getKey();
            Map<String, String> mapItem = keywordTql.getValue();
            // Each map holds only one of the two keys, so this takes whichever is present.
            String content = mapItem.get("tql:") == null ? mapItem.get(".tql") : mapItem.get("tql:");
            if (content.contains("+")) {
                StringBuffer stringBuffer = new StringBuffer();
                String[] contents = content.split("\\+");
                for (int i = 0; i < contents.length; i++) {
                    String newStr = contents[i].trim();
                    String replaceStr = "";
                    // 如果+号拼接的是字符串
                    if (newStr.startsWith("\"") || newStr.startsWith("'")) {
                        stringBuffer.append(newStr + "+");
                    } else {
                        // 如果+号拼接的是参数
                        replaceStr = getVariableValue(file, lineNo, newStr, replaceStr, newStr, lineTypeMap);
                        if (StringUtils.isNotBlank(replaceStr)) {
                            // A single trailing ";" or "+" left by getVariableValue is cut before
                            // the piece is joined.
                            String flagStr = replaceStr.substring(replaceStr.length() - 1);
                            if (";".equals(flagStr) || "+".equals(flagStr)) {
                                replaceStr = replaceStr.substring(0, replaceStr.length() - 1);
                            }
                            stringBuffer.append(replaceStr + "+");
                        } else {
                            stringBuffer.append(newStr + "+");
                        }
                    }
                }
                content = stringBuffer.toString();
                // Drops the "+" added after the last piece.
                content = content.substring(0, content.length() - 1);
            } else if (!content.contains("\"") && !content.contains("'")) {
                // A single unquoted name is replaced as a whole by its collected value, which is
                // empty when no assignment is found on or before the marker line; quoted content
                // without "+" is kept as written.
                String replaceStr = "";
                content = content.trim();
                if (content.length() > 0) {
                    String newStr = content.substring(content.length() - 1);
                    if (";".equals(newStr)) {
                        content = content.substring(0, content.length() - 1);
                    }
                    replaceStr = getVariableValue(file, lineNo, content, replaceStr, content, lineTypeMap);
                    content = replaceStr;
                }
            }

            mapResult.put(lineNo + "", content); // 记录行号及行代码
        }
        return mapResult;
    }

    /**
     * Rereads the file from the top through marker line lineNo: a "var name =" line with a
     * non-empty value replaces what was built, and each "name =" or "name +=" line appends its
     * right side and a "+".
     */
    private String getVariableValue(File file, int lineNo, String content, String replaceStr, String newStr,
                             Map<String, String> map) throws IOException {
        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufferedReader = new BufferedReader(fileReader);) {
            Integer lineNumber = 0;
            String line = "";
            // The count check comes after the read, so one line past lineNo is read but not used.
            while ((line = bufferedReader.readLine()) != null && lineNumber < lineNo) {
                line = line.trim();
                lineNumber++;
                //将注释行统统跳过
                if (line.startsWith("/*") || line.startsWith("*") || line.startsWith("//")) {
                    continue;
                }
                // Anchored at the line start and matched as a whole name, so "var sql" does not
                // match "var sqlText".
                String str = "var " + content;
                if (isMatchOk(line, "^" + nameRegex(str))) {
                    String subStr = line.substring(line.indexOf("=") + 1);
                    // A declaration that assigns an empty literal leaves the collected value
                    // unchanged.
                    if (!"'';".equals(subStr.trim()) && !"\"\";".equals(subStr.trim())) {
                        replaceStr = subStr;
                        if (isMatchOk(line, SQL_STATEMENT_REGEX)) {
                            map.put(lineNo + "-" + lineNumber, JS_PARSE_STR_MAIN + lineNumber);
                        } else {
                            map.put(lineNo + "-" + lineNumber, JS_PARSE_STR_ADD + lineNumber);
                        }
                    }
                }

                String strTwo = newStr + " =";
                String strThree = newStr + " +=";
                if (line.startsWith(strTwo) || line.startsWith(strThree)) {
                    // indexOf finds the "=" of "+=" as well, so only the right side is appended.
                    replaceStr = replaceStr + line.substring(line.indexOf("=") + 1) + "+";
                    if (isMatchOk(line, SQL_STATEMENT_REGEX)) {
                        map.put(lineNo + "-" + lineNumber, JS_PARSE_STR_MAIN + lineNumber);
                    } else {
                        map.put(lineNo + "-" + lineNumber, JS_PARSE_STR_ADD + lineNumber);
                    }

                }
            }
            return replaceStr;
        }
    }

    /**
     * isMatchOk
     *
     * @param code code
     * @param exp  exp
     * @return boolean
     */
    public static boolean isMatchOk(String code, String exp) {
        // Compiles exp on each call and reports a match anywhere in code, not a whole-string
        // match.
        Pattern pattern = Pattern.compile(exp);
        Matcher matcher = pattern.matcher(code);
        return matcher.find();
    }

    /**
     * js代码截取
     *
     * @param code code
     * @param exp  exp
     * @return String
     */
    public static String cutStr(String code, String exp) {
        String newStr = "";
        Pattern pattern = Pattern.compile(exp);
        Matcher matcher = pattern.matcher(code);
        // Only the first match is returned, and an empty string when there is none.
        if (matcher.find()) {
            newStr = matcher.group();
        }
        return newStr;
    }

    /**
     * Regex for the JS name as a whole word, not as part of a longer identifier.
     */
    private static String nameRegex(String name) {
        // Pattern.quote makes characters such as "(" literal; "$" and "_" count as name
        // characters, so "sql" is not found in "$sql" or "sql_1".
        return "(?<![\\w$])" + Pattern.quote(name) + "(?![\\w$])";
    }

    /**
     * 逐行读取js文件，得到文件中所有存在function代码
     *
     * @param file file
     * @throws IOException IOException
     */
    public void getFunctionCode(File file) throws IOException {
        BufferedReader reader = null;
        int leftBracesNumber = 0;
        boolean isFunctionStart = false;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            String functionName = "";
            String returnStr = "";
            int lineNumber = 0;
            while ((tempString = reader.readLine()) != null) {
                tempString = tempString.trim();
                lineNumber++;
                // A trimmed line that starts with "function" opens a function and sets the key
                // used by all the handlers below.
                boolean isFunctionLine = tempString.startsWith("function");
                //function 开始判断
                if (isFunctionLine) {
                    isFunctionStart = true;
                    // The "{" added here gives the name also when the brace sits on the next line.
                    functionName = cutStr(tempString + "{", FUNCTION_REGEX); // 提取function后名字
                }
                // The count runs across the whole file and changes by at most one per line, since
                // only the presence of a brace is checked; a line holding both braces counts as
                // zero.
                if (tempString.contains("{")) {
                    leftBracesNumber++;
                }
                if (tempString.contains("}")) {
                    leftBracesNumber--;
                }

                /*
                * functionName 格式为：function后面、{前面的字符串
                * */
                // 拆分部分代码
                dealFunctionVar(isFunctionStart, tempString, functionName, lineNumber);
                // These handlers run on every line, including the function line and the closing
                // line; dealFunctionParam skips var and const lines, so those are handled only
                // once.
                dealFunctionConst(isFunctionStart, tempString, functionName, lineNumber);
                dealFunctionParam(isFunctionStart, tempString, functionName, lineNumber);
                returnStr = dealFunctionReturn(isFunctionStart, tempString, functionName, returnStr);
                //大括号配对完毕则函数结束
                if (leftBracesNumber == 0 && isFunctionStart && tempString.contains("}")) {
                    // At the line where braces balance and "}" appears, the function ends: its
                    // return text, minus the leading "+" that dealParamValue adds, is stored under
                    // the function key.
                    if (returnStr.startsWith("+")) {
                        returnStr = returnStr.substring(1);
                    }
                    if (StringUtils.isNotBlank(returnStr)) {
                        returnMap.put(functionName, returnStr);
                    }
                    isFunctionStart = false;
                    returnStr = "";
                }
            }
            reader.close();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private void dealFunctionVar(boolean isFunctionStart, String tempString, String functionName, int lineNumber) {
        // Inside "function build(id) {", var sql = 'select a from t'; stores key "build(id) _sql",
        // keeping the space before "{", with value " 'select a from t'" and its line.
        if (isFunctionStart && tempString.startsWith("var")) {
            String key = functionName + "_" + cutStr(tempString, VAR_REGEX).trim(); // 函数名_变量名
            String value = "";
            if (tempString.contains(";")) {
                value = tempString.substring(tempString.indexOf("=") + 1, tempString.indexOf(";"));
            } else {
                value = tempString.substring(tempString.indexOf("=") + 1);
            }
            functionParamMap.put(key, value);
            functionParamBeginLineNumber.put(key, lineNumber);
        }
    }

    private void dealFunctionConst(boolean isFunctionStart, String tempString, String functionName, int lineNumber) {
        // Unlike dealFunctionVar, a line with ";" only loses its last character, so the value runs
        // to the end of the line.
        if (isFunctionStart && tempString.startsWith("const")) {
            String key = functionName + "_" + cutStr(tempString, CONST_REGEX).trim(); // 函数名_常量名
            String value = "";
            if (tempString.contains(";")) {
                value = tempString.substring(tempString.indexOf("=") + 1, tempString.length() - 1);
            } else {
                value = tempString.substring(tempString.indexOf("=") + 1);
            }
            functionParamMap.put(key, value);
            functionParamBeginLineNumber.put(key, lineNumber);
        }
    }

    private String dealFunctionReturn(boolean isFunctionStart, String tempString, String functionName,
                                      String returnStr) {
        // For "return sql;" in build(id) after the var above, returnStr becomes "+ 'select a from
        // t'", and the leading "+" is removed when the function closes.
        if (isFunctionStart && tempString.startsWith("return")) {
            String newString = getReturnValue(tempString);

            if (newString.contains("+")) {
                if (newString.contains("+=")) {
                    String[] params = newString.split("\\+=");
                    if (params != null && params.length > 0) {
                        for (int i = 0; i < params.length; i++) {
                            String newStr = params[i];
                            returnStr = dealParamValue(functionParamMap, returnStr, newStr, functionName);
                        }
                    }
                } else {
                    String[] params = newString.split("\\+");
                    if (params != null && params.length > 0) {
                        for (int i = 0; i < params.length; i++) {
                            String newStr = params[i];
                            returnStr = dealParamValue(functionParamMap, returnStr, newStr, functionName);
                        }
                    }
                }

            } else {
                //如果返回语句结尾包含true或false语句不做处理，直接将结果放入
                if (newString.equals("true") || newString.equals("false")) {
                    // These go straight into returnMap; returnStr stays blank, so the closing
                    // brace does not overwrite them.
                    returnMap.put(functionName, newString);
                } else {
                    returnStr = dealParamValue(functionParamMap, returnStr, newString, functionName);
                }
            }
        }
        return returnStr;
    }

    private String getReturnValue(String tempString) {
        String newString = "";
        // With ";" the last character is dropped, so "return sql;" gives "sql"; a bare "return;"
        // is too short and gives an empty string.
        if (tempString.contains(";")) {
            if ((tempString.indexOf("return") + SUBSTRING_SEVEN) < tempString.length() - 1) {
                newString = tempString.substring(tempString.indexOf("return") + SUBSTRING_SEVEN, tempString.length() - 1)
                        .trim();
            }
        } else {
            if (StringUtils.isNotBlank(tempString) && tempString.contains("return")
                    && tempString.trim().length() > SUBSTRING_SIX) {
                newString = tempString.substring(tempString.indexOf("return") + SUBSTRING_SEVEN).trim();
            }
        }
        return newString;
    }

    /**
     * Numbers and quoted pieces are kept; a plain name is looked up as a local of this function
     * and replaced by its value when that value is non-blank. Every piece is added after a "+", so
     * the result starts with "+".
     */
    private String dealParamValue(Map<String, String> mapParam, String returnStr, String newStr,
                                  String functionName) {
        //如果return后面跟着的是参数，则取出参数对应的值
        if (isMatchOk(newStr, NUMBER_REGEX) || newStr.contains("'") || newStr.contains("\"")) {
            returnStr = returnStr + "+" + newStr;
        } else {
            if (isMatchOk(newStr, PARAM_REGEX)) {
                // Local variables are keyed "functionName_variable", as dealFunctionVar stores them.
                String paramValue = mapParam.get(functionName + "_" + newStr);
                if (StringUtils.isNotBlank(paramValue)) {
                    returnStr = returnStr + "+" + paramValue;
                } else {
                    returnStr = returnStr + "+" + newStr;
                }
            } else {
                returnStr = returnStr + "+" + newStr;
            }
        }
        return returnStr;
    }

    /**
     * 将function中的return结果加入原有结果map中.
     *
     * @param preprocesSql 预处理得到的sql
     * @return 替换function返回值后的sql
     */
    public Map<String, String> finalSqlMap(Map<String, String> preprocesSql) {
        Iterator<Entry<String, String>> entries = preprocesSql.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> sqlEntry = entries.next();
            String sqlKey = sqlEntry.getKey();
            String sqlValue = sqlEntry.getValue();

            Iterator<Entry<String, String>> functionEntries = returnMap.entrySet().iterator();
            while (functionEntries.hasNext()) {
                Entry<String, String> functionEntry = functionEntries.next();
                String functionKey = functionEntry.getKey() != null ? functionEntry.getKey().trim() : "";
                String functionValue = functionEntry.getValue() != null ? functionEntry.getValue() : "";

                // The function key keeps its parameter list, such as "f(a)". The part before "("
                // is used to find calls; an anonymous function has no name to find.
                int nameEnd = functionKey.indexOf("(");
                if (nameEnd <= 0) {
                    continue;
                }
                String newFunctionKey = functionKey.substring(0, nameEnd);
                // With returnMap "build(id)" mapped to " 'where id=1'", "'select a from t
                // '+build(x)" becomes "'select a from t '+ 'where id=1'"; a call whose arguments
                // hold parentheses is not matched.
                if (sqlValue.contains(newFunctionKey)) {
                    newFunctionKey = nameRegex(newFunctionKey) + "\\([^()]*\\)";
                    // Replaces each call of the function, name and arguments, with the return value.
                    sqlValue = sqlValue.replaceAll(newFunctionKey, Matcher.quoteReplacement(functionValue));
                }
            }
            // Setting the value of an existing key is not a structural change, so the outer entry
            // iterator stays valid.
            preprocesSql.put(sqlKey, sqlValue);
        }
        return preprocesSql;
    }

    private void dealFunctionParam(boolean isFunctionStart, String tempString, String functionName, Integer lineNumber) {
        //只有不包含==的代码才会进入下面的判断
        if (isFunctionStart && !tempString.contains("==") && !tempString.contains("var") &&
                !tempString.contains("const") && tempString.contains("=")) {
            // A "+=" line extends an existing local: "*" text is substituted by dealString, +
            // pieces are resolved by getFunctionValue, and the result is joined to the stored
            // value with "+", or replaces it when that value is "null" or empty.
            if (tempString.contains("+=")) {
                String param = tempString.substring(0, tempString.indexOf("+="));
                if (StringUtils.isNotBlank(param)) {
                    param = param.trim();
                }
                String paramValue = "";
                if (tempString.contains(";")) {
                    // Adding 2 skips "+="; the spaces after it are trimmed.
                    paramValue = tempString.substring(tempString.indexOf("+=") + 2, tempString.length() - 1).trim();
                } else {
                    paramValue = tempString.substring(tempString.indexOf("+=") + 2).trim();
                }
                paramValue = dealString(paramValue, functionName);
                paramValue = getFunctionValue(functionName, paramValue);

                if (!CollectionUtils.isEmpty(functionParamMap)) {
                    Iterator<Entry<String, String>> mapParamEntries = functionParamMap.entrySet().iterator();
                    param = functionName + "_" + param;
                    while (mapParamEntries.hasNext()) {
                        Entry<String, String> mapParamEntry = mapParamEntries.next();
                        String sqlMapKey = mapParamEntry.getKey();
                        String sqlMapValue = mapParamEntry.getValue();
                        if (param.equals(sqlMapKey)) {
                            if ("null".equals(sqlMapValue) || "".equals(sqlMapValue)) {
                                sqlMapValue = paramValue;
                            } else {
                                sqlMapValue = sqlMapValue + "+" + paramValue;
                            }
                            functionParamMap.put(sqlMapKey, sqlMapValue);
                        }
                    }
                }
                //处理function中拼接参数的行号
                dealFunctionSpliceLine(lineNumber, param);
            } else {
                // A plain "x = y" only overwrites a local already declared in this function.
                getFunctionParam(tempString, functionName);
            }
        }
    }

    private void dealFunctionSpliceLine(Integer lineNumber, String param) {
        // The first "+=" line for a key starts its text, for example "12;".
        if (!CollectionUtils.isEmpty(functionSpliceLineNumber)) {
            String value = functionSpliceLineNumber.get(param);
            if (StringUtils.isNotBlank(value)) {
                Iterator<Entry<String, String>> functionSpliceEntries = functionSpliceLineNumber.entrySet().iterator();
                String valueStr = "";
                while (functionSpliceEntries.hasNext()) {
                    Entry<String, String> functionSpliceEntry = functionSpliceEntries.next();
                    String sqlMapKey = functionSpliceEntry.getKey();
                    String sqlMapValue = functionSpliceEntry.getValue();
                    if (param.equals(sqlMapKey)) {
                        // Line numbers build up, each followed by ";". For example, "12;" followed by
                        // line 15 gives "12;15;".
                        valueStr = sqlMapValue + lineNumber + ";";
                    }
                }
                functionSpliceLineNumber.put(param, valueStr);
            } else {
                functionSpliceLineNumber.put(param, (lineNumber + ";"));
            }
        } else {
            functionSpliceLineNumber.put(param, (lineNumber + ";"));
        }
    }

    private void getFunctionParam(String tempString, String functionName) {
        // Cuts the value as dealFunctionConst does; a name not yet in functionParamMap is ignored.
        String param = tempString.substring(0, tempString.indexOf("="));
        if (StringUtils.isNotBlank(param)) {
            param = param.trim();
        }

        String paramValue = "";
        if (tempString.contains(";")) {
            paramValue = tempString.substring(tempString.indexOf("=") + 1, tempString.length() - 1);
        } else {
            paramValue = tempString.substring(tempString.indexOf("=") + 1);
        }
        paramValue = dealString(paramValue, functionName);
        if (!CollectionUtils.isEmpty(functionParamMap)) {
            Iterator<Entry<String, String>> mapParamEntries = functionParamMap.entrySet().iterator();
            param = functionName + "_" + param;
            while (mapParamEntries.hasNext()) {
                Entry<String, String> mapParamEntry = mapParamEntries.next();
                String sqlMapKey = mapParamEntry.getKey();
                if (param.equals(sqlMapKey)) {
                    functionParamMap.put(sqlMapKey, paramValue);
                    return;
                }
            }
        }

    }

    private String getFunctionValue(String functionName, String paramValue) {
        // Inside f(), "where + ' order by a'" becomes the stored value of where, then "+", then "'
        // order by a'"; a local whose value is "null" or empty is dropped, and an unknown piece
        // stays as written.
        if (paramValue.contains("+")) {
            String[] params = paramValue.split("\\+");
            String paramValueStr = "";
            for (int i = 0; i < params.length; i++) {
                String item = params[i] != null ? params[i].trim() : "";
                if (StringUtils.isNotBlank(item)) {
                    boolean isExist = false;
                    if (!CollectionUtils.isEmpty(functionParamMap)) {
                        Iterator<Entry<String, String>> mapParamEntries = functionParamMap.entrySet().iterator();
                        String itemNew = functionName + "_" + item; // 函数名_变量名
                        while (mapParamEntries.hasNext()) {
                            Entry<String, String> mapParamEntry = mapParamEntries.next();
                            String sqlMapKey = mapParamEntry.getKey();
                            String sqlMapValue = mapParamEntry.getValue();
                            if (itemNew.equals(sqlMapKey)) {
                                if (!("null".equals(sqlMapValue) || "".equals(sqlMapValue))) {
                                    paramValueStr = paramValueStr + sqlMapValue + "+";
                                }
                                isExist = true;
                            }
                        }
                    }
                    if (!isExist) {
                        paramValueStr = paramValueStr + item + "+";
                    }
                }
            }
            // 去除字符串末尾的加号
            paramValueStr = paramValueStr.substring(0, paramValueStr.length() - 1);
            paramValue = paramValueStr;
        }
        return paramValue;
    }

    private String dealString(String paramValue, String functionName) {
        // 参数值中包含*时，将函数内的变量名替换为变量值
        String newStr = paramValue;
        // Only values that hold "*" are rewritten: each local of this function whose name occurs
        // is replaced by its stored value, so "'select * from ' + tbl" takes the value of tbl.
        if (newStr.contains("*") && !CollectionUtils.isEmpty(functionParamMap)) {
            Iterator<Entry<String, String>> mapParamEntries = functionParamMap.entrySet().iterator();
            while (mapParamEntries.hasNext()) {
                Entry<String, String> mapParamEntry = mapParamEntries.next();
                String sqlMapKey = mapParamEntry.getKey();
                if (sqlMapKey.contains(functionName)) {
                    sqlMapKey = sqlMapKey.substring(sqlMapKey.indexOf("_") + 1);
                    String sqlMapValue = mapParamEntry.getValue();
                    if (newStr.contains(sqlMapKey)) {
                        // Only the whole name is replaced, and the value is taken literally.
                        newStr = newStr.replaceAll(nameRegex(sqlMapKey), Matcher.quoteReplacement(sqlMapValue));
                    }
                }
            }
        }
        return newStr;
    }

    // 处理function影响后的行号
    private void dealFunctionMap(Map<String, String> preprocesSql, Map<String, String> sqlSplicePositionMap) {
        // Each local whose value holds a lowercase SQL keyword pair is reported under its
        // declaration line, replacing any entry there; its splice lines, such as "12;15;", become
        // "12,15", without the space the TreeSet form has.
        if (!CollectionUtils.isEmpty(functionParamMap)) {
            Iterator<Entry<String, String>> mapParamEntries = functionParamMap.entrySet().iterator();
            while (mapParamEntries.hasNext()) {
                Entry<String, String> mapParamEntry = mapParamEntries.next();
                String sqlMapKey = mapParamEntry.getKey();
                String sqlMapValue = mapParamEntry.getValue();
                if (isMatchOk(sqlMapValue, MATCH_INSERT_INTO) || isMatchOk(sqlMapValue,
                    MATCH_UPDATE_SET) ||
                        isMatchOk(sqlMapValue, MATCH_SELECT_FROM) || isMatchOk(sqlMapValue, MATCH_DELETE_FROM)) {
                    // 根据functionParamMap的key，获取functionParamBeginLineNumber赋值的行号
                    String lineNumber = functionParamBeginLineNumber.get(sqlMapKey) != null ?
                            functionParamBeginLineNumber.get(sqlMapKey) + "" : "";
                    if (StringUtils.isNotBlank(lineNumber)) {
                        preprocesSql.put(lineNumber, sqlMapValue);

                        // 获取function影响后的拼接行
                        String spliceLine = functionSpliceLineNumber.get(sqlMapKey) != null ?
                                functionSpliceLineNumber.get(sqlMapKey) : "";
                        if (StringUtils.isNotBlank(spliceLine)) {
                            spliceLine = spliceLine.replaceAll(";", ",");
                            spliceLine = spliceLine.substring(0, spliceLine.length() - 1);
                            sqlSplicePositionMap.put(lineNumber, spliceLine);
                        }
                    }
                }
            }
        }
    }
}
