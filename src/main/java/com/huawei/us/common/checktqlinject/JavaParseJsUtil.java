/*
 * Scans a JavaScript file for TQL statements built by string concatenation and reports where they
 * occur. javaParesJs rejects paths that are not .js files or do not exist, then runs a cheap
 * whole-file test (isContainTql). Only on a hit does it get per-line maps from JsFileParse and
 * check each SQL entry through getString and each keyword line through dealKeywordTql. Both judge
 * a statement through isTqlStr, which peels nested parentheses looking for SQL keywords, and
 * isTqlInject, which splits on '+' and flags unquoted or unescaped operands. Each flagged
 * statement adds one detail of main and concatenated line numbers plus JsFileParse's preprocessing
 * result.
 */
package com.huawei.us.common.checktqlinject;

import com.huawei.us.common.checktqlinject.api.JsFileParse;
import com.huawei.us.common.checktqlinject.pojo.JsParseResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 解析js文件，检查是否存在tql注入
 */
public class JavaParseJsUtil {

    // 提取()内的字符串
    private static final String GROUP_BRACE = "[(]([^()]*?)[)]";
    // 处理转义符内的字符串
    private static final String SINGLE_QUOTE_DOLLAR = "\\'\\$([^\"]*)";
    /**
     * Matches a double quote followed directly by a dollar sign; it is tested against the whole
     * statement, so one match anywhere in it covers every dollar sign there.
     */
    private static final String DOUBLE_QUOTE_DOLLAR = "\"\\$([^\"]*)";
    // 提取‘’内的字符串
    private static final String SINGLE_QUOTATION = "'(.*?)'";
    // 提取""内的字符串
    private static final String DOUBLE_QUOTATION = "\\\"(.*?)\\\"";
    // 判断是否存在tql注入 不存在
    private static final String NO_TQL_INJECT = "0";
    // 判断是否存在tql注入 存在
    private static final String IS_TQL_INJECT = "1";
    // 正则提取‘’内的字符串
    private static final Pattern MATCH_SINGLE_QUOTATION = Pattern.compile(SINGLE_QUOTATION, Pattern.CASE_INSENSITIVE);
    // 正则提取""内的字符串
    private static final Pattern MATCH_DOUBLE_QUOTATION = Pattern.compile(DOUBLE_QUOTATION, Pattern.CASE_INSENSITIVE);
    // 正则提取（）内的字符串
    private static final Pattern MATCH_GROUP_BRACE = Pattern.compile(GROUP_BRACE, Pattern.CASE_INSENSITIVE);
    // 包含函数方法、大于0的数字、括号
    private static final String CONTAIN_STRING =
            "RunScriptUtil.tqlEscape|TQL.escapeIdentifier|TQL.escapeString|([1-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])|\\)|\\(";
    // 正则判断是否包含函数方法、大于0的数字、括号
    private static final Pattern MATCH_CONTAIN_STRING = Pattern.compile(CONTAIN_STRING, Pattern.CASE_INSENSITIVE);
    // 含有tql语句
    private static final String SERVICE_CALL =
            "cloudserviceaccessor.process|fileStr.contains|serviceinvoker.delete|serviceinvoker.post|serviceinvoker.get"
                    + "|serviceinvoker.put";
    // 判断是否存在tql注入
    private static final String SQL_KEYWORD =
            "exec|alter|drop|creat|insert+.*into|select+.*from|delete+.*from|update+.*set";
    // 判断是否存在tql注入
    private static final String TQL_MARKER =
            "update|tql:|.tql =|insert+.*into|select+.*from|delete+.*from|update+.*set";
    // tql转义函数
    private static final String TQL_ESCAPE = "RunScriptUtil.tqlEscape|TQL.escapeString";
    // 正则判断包含tql语句
    private static final Pattern MATCH_SERVICE_CALL = Pattern.compile(SERVICE_CALL, Pattern.CASE_INSENSITIVE);
    // 正则判断是否存在tql注入
    private static final Pattern MATCH_SQL_KEYWORD =
            Pattern.compile(SQL_KEYWORD, Pattern.CASE_INSENSITIVE);
    // 正则判断是否存在tql注入
    private static final Pattern MATCH_TQL_MARKER =
            Pattern.compile(TQL_MARKER, Pattern.CASE_INSENSITIVE);
    // 正则判断是否包含tql转义函数
    private static final Pattern MATCH_TQL_ESCAPE =
            Pattern.compile(TQL_ESCAPE, Pattern.CASE_INSENSITIVE);
    // 正则取转义符的字符串
    private static final Pattern MATCH_SINGLE_QUOTE_DOLLAR =
            Pattern.compile(SINGLE_QUOTE_DOLLAR, Pattern.CASE_INSENSITIVE);
    /**
     * Together with MATCH_SINGLE_QUOTE_DOLLAR, a hit on this pattern lets a dollar sign in the SQL go
     * unflagged in isTqlInject.
     */
    private static final Pattern MATCH_DOUBLE_QUOTE_DOLLAR =
            Pattern.compile(DOUBLE_QUOTE_DOLLAR, Pattern.CASE_INSENSITIVE);
    // 截取字符串
    private static final int SUBSTRING_START = 0;
    // 截取字符串
    private static final int SUBSTRING_ONE = 1;
    // sql map key
    private static final String TQL_MAP_KEY_SQL = "sqlMap";
    // Preprocess map key
    private static final String TQL_MAP_KEY_PREPROCESS = "preprocesMap";
    // sql splice map key
    private static final String TQL_MAP_KEY_SQL_SPLICE = "sqlSplicePosition";
    // keywordTql map key
    private static final String TQL_MAP_KEY_KEYWORD = "keywordTql";
    // lineType map key
    private static final String TQL_MAP_KEY_LINE_TYPE = "lineType";
    // 主sql行号:
    private static final String JS_PARSE_STR_MAIN = "主sql行号:";
    // 拼接sql行号:
    private static final String JS_PARSE_STR_ADD = "拼接sql行号:";

    /**
     * 解析js文件 获取jsParseResult详情
     *
     * @param filePath js文件
     * @return jsParseResult解析结果
     */
    public static JsParseResult javaParesJs(String filePath) {
        String fileStr = JsFileParse.fileReader(filePath);
        File file = new File(filePath);
        String fileName = file.getName();
        JsParseResult jsParseResult = new JsParseResult();
        // Starting as "0" with the file name set means each early return below reports no TQL
        // along with an error message.
        jsParseResult.setIsExistTql(NO_TQL_INJECT);
        jsParseResult.setFileName(fileName);
        // endsWith is case-sensitive, so a name ending in ".JS" is rejected.
        if (!fileName.endsWith(".js")) {
            jsParseResult.setErrorMsg("The file is not a JS file and cannot be parsed.");
            return jsParseResult;
        }
        // A missing file would otherwise read as empty and be reported clean.
        if (!file.isFile()) {
            jsParseResult.setErrorMsg("The file does not exist and cannot be parsed.");
            return jsParseResult;
        }

        // 第一步判断是否包含tql语句
        boolean isContainTql = isContainTql(fileStr);
        // 包含tql语句
        if (isContainTql) {
            // Collects one detail string per flagged statement; the sqlMap loop and dealKeywordTql
            // both append to it.
            List<String> list = new ArrayList<>();
            // 第二步 将文件处理为map结构Map<String, Map<String, String>> ：
            // preprocesMap：预处理key行号，value内容 sqlMap：存放sql key行号，value内容
            // keywordTql：存放findBystatementNameAndObjectAndThirdObject和findByStatementNameAndObject的key行号，
            // value内容 lineType：存放lineNo：行号和value：类型（拼接还是主sql）
            Map<String, Map<String, String>> preprocesAndSqlsMap = JsFileParse.getMap(filePath);
            // sqlMap：存放sql key行号，value内容
            Map<String, String> sqlMap = preprocesAndSqlsMap.get(TQL_MAP_KEY_SQL);
            // preprocesMap：预处理key行号，value内容
            Map<String, String> preprocessMap = preprocesAndSqlsMap.get(TQL_MAP_KEY_PREPROCESS);
            // sqlSplicePosition：存放主sql行号和被拼接的sql行号
            Map<String, String> sqlSplicePosition = preprocesAndSqlsMap.get(TQL_MAP_KEY_SQL_SPLICE);
            // keywordTql：存放findBystatementNameAndObjectAndThirdObject和findByStatementNameAndObject的key行号，
            // value内容
            Map<String, String> keywordTql = preprocesAndSqlsMap.get(TQL_MAP_KEY_KEYWORD);
            // lineType：存放lineNo：行号和value：类型（拼接还是主sql）
            Map<String, String> lineTypeMap = preprocesAndSqlsMap.get(TQL_MAP_KEY_LINE_TYPE);
            // 第三步循环
            for (Iterator<Map.Entry<String, String>> it = sqlMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> item = it.next();
                // 主sql行号
                String sqlMapKey = item.getKey();
                // sql
                String sqlMapValue = item.getValue();
                if (StringUtils.isNotBlank(sqlMapValue)) {
                    // 直接匹配的
                    sqlMapValue = sqlMapValue.trim();
                    // getString returns "" for statements isTqlStr does not flag, which is why the
                    // result is checked for blank before it is kept.
                    String result = getString(sqlMapValue, sqlSplicePosition, sqlMapKey, preprocessMap);
                    if (StringUtils.isNotBlank(result)) {
                        // 存放所有
                        list.add(result);
                    }
                }
            }
            // 第四步处理preprocesMap、sqlSplicePosition等
            dealKeywordTql(list, keywordTql, preprocessMap, lineTypeMap);

            // The flag turns to "1" only when at least one detail was produced; a file that
            // mentions TQL but has no flagged statement keeps "0" and no details.
            if (!CollectionUtils.isEmpty(list)) {
                jsParseResult.setIsExistTql(IS_TQL_INJECT);
                jsParseResult.setDetails(list);
            }
        }
        return jsParseResult;
    }

    /**
     * 直接匹配的使用 拼接处理后的使用
     *
     * @param list 结果
     * @param keywordTql keywordTql：存放findBystatementNameAndObjectAndThirdObject和findByStatementNameAndObject的key行号，
     *        value内容
     * @param preprocessMap preprocesMap：预处理key行号，value内容
     * @param lineTypeMap lineType：存放lineNo：行号和value：类型（拼接还是主sql）
     */
    private static void dealKeywordTql(List<String> list, Map<String, String> keywordTql,
            Map<String, String> preprocessMap, Map<String, String> lineTypeMap) {
        for (Iterator<Map.Entry<String, String>> it = keywordTql.entrySet().iterator(); it.hasNext();) {
            // 关键字行
            List<Integer> preprocessList = new ArrayList<>();
            Map.Entry<String, String> item = it.next();
            // 行号key
            String sqlMapKey = item.getKey();
            // Keys must be numeric; a non-numeric key throws NumberFormatException before its
            // value is looked at.
            preprocessList.add(Integer.parseInt(sqlMapKey));
            // sql
            String sqlMapValue = item.getValue();
            if (StringUtils.isNotBlank(sqlMapValue)) {
                sqlMapValue = sqlMapValue.trim();
                // 判断是否存在tql注入
                boolean isInject = isTqlKeyWordInject(sqlMapValue);

                StringBuffer stringBuffer = new StringBuffer();
                // isTqlKeyWordInject flags only lines that contain " in " or " exists " and that
                // isTqlInject also judges as injected.
                if (isInject) {
                    // 处理拼接mapperkey行号
                    boolean isExistMainLineNo = false;
                    for (Iterator<Map.Entry<String, String>> lineTypeIt = lineTypeMap.entrySet().iterator(); lineTypeIt
                            .hasNext();) {
                        Map.Entry<String, String> lineTypeItem = lineTypeIt.next();
                        // 行号
                        String lineTypeKey = lineTypeItem.getKey();
                        // Keys are "keywordLine-sourceLine", so only this line's entries match.
                        if (lineTypeKey.startsWith(sqlMapKey + "-")) {
                            // 类型 主Sql | 拼接sql
                            String lineTypeValue = lineTypeItem.getValue();
                            if (lineTypeValue.startsWith(JS_PARSE_STR_MAIN)) {
                                isExistMainLineNo = true;
                            }
                            stringBuffer.append(lineTypeValue + ";");
                        }
                    }

                    // If a linked entry already names a main SQL line, this keyword line is
                    // reported as the concatenated part, otherwise as the main line. Example: key
                    // "20" with a lineType entry "20-18" whose value is JS_PARSE_STR_MAIN plus
                    // "18" gives that value followed by JS_PARSE_STR_ADD plus "20".
                    if (isExistMainLineNo) {
                        stringBuffer.append(JS_PARSE_STR_ADD + sqlMapKey + ";");
                    } else {
                        stringBuffer.append(JS_PARSE_STR_MAIN + sqlMapKey + ";");
                    }
                    // 处理预处理结果
                    stringBuffer.append(JsFileParse.getProcessResult(preprocessMap, preprocessList, sqlMapKey));
                }

                // The buffer is empty when isInject is false, so nothing is added for lines that are
                // not flagged.
                if (StringUtils.isNotBlank(stringBuffer.toString())) {
                    list.add(stringBuffer.toString());
                }
            }
        }
    }

    // 判断是否含有tql语句
    public static boolean isTqlStr(String sql) {
        // 是否存在空白
        if (StringUtils.isNotBlank(sql)) {
            // Innermost groups are peeled first: in "select a from (select b from t where c in
            // (1,2))" the loop takes "(1,2)" and replaces it with param, then takes "(select b
            // from t where c in param)", which matches SQL_KEYWORD and returns true. Each
            // replacement removes at least one pair of parentheses, so the loop ends.
            String sqlMain = sql;
            String sqlNew = "";
            // 循环找到sql语句里最内层()内的语句
            while (isMatchOk(sqlMain, MATCH_GROUP_BRACE)) {
                // 将最内层的括号取出
                sqlNew = cutStr(sqlMain, MATCH_GROUP_BRACE);
                // 原始sql中将该括号替换为param
                sqlMain = sqlMain.replace(sqlNew, "param");

                // SQL_KEYWORD has no word boundaries, so "creat" or "exec" inside a
                // longer identifier also matches.
                if (isMatchOk(sqlNew, MATCH_SQL_KEYWORD)) {
                    return true;
                }
            }
        }
        // 是否有tql注入
        if (isTqlInject(sql)) {
            return true;
        }
        // Text outside all parentheses is never tested against SQL_KEYWORD, so a statement without
        // parentheses is judged only by isTqlInject; a blank sql gives false.
        return false;
    }

    /**
     * 判断字符串中是否有某个pattern
     *
     * @param code 待匹配的字符串
     * @param pattern 正则
     * @return 是否匹配
     */
    public static boolean isMatchOk(String code, Pattern pattern) {
        // find accepts a match anywhere in the string; a null or blank code, or a null pattern,
        // counts as no match.
        if (StringUtils.isNotBlank(code) && pattern != null) {
            Matcher matcher = pattern.matcher(code);
            return matcher.find();
        }
        return false;
    }

    /**
     * 提取字符串中某个pattern
     *
     * @param code 待匹配的字符串
     * @param pattern 正则
     * @return 第一个匹配到的字符串，未匹配时为空串
     */
    public static String cutStr(String code, Pattern pattern) {
        // The whole match is returned, delimiters included, such as "(1,2)" for MATCH_GROUP_BRACE
        // or "'x'" for MATCH_SINGLE_QUOTATION; callers rely on this when they replace the span in
        // the source text.
        String newStr = "";
        Matcher matcher = pattern.matcher(code);
        if (matcher.find()) {
            newStr += matcher.group();
        }
        return newStr;
    }

    /**
     * 判断文件包含tql
     *
     * @param fileStr 文件内容
     * @return 是否包含tql语句
     */
    public static boolean isContainTql(String fileStr) {
        // Both tests must pass, anywhere in the file and not necessarily near each other; matching
        // ignores case, and the unescaped dots in the patterns match any character.
        if (StringUtils.isNotBlank(fileStr)) {
            // 是否包含关键词
            if (isMatchOk(fileStr, MATCH_SERVICE_CALL)) {
                // 是否包含tql
                return isMatchOk(fileStr, MATCH_TQL_MARKER);
            }
        }
        return false;
    }

    /**
     * Builds the detail for one sqlMap entry, or "" when isTqlStr does not flag it. A key
     * "begin-end" marks a concatenated statement: "12-15" gives begin 12 and end 15, and if
     * sqlSplicePosition has key 12 the detail lists JS_PARSE_STR_MAIN 12 and JS_PARSE_STR_ADD 15,
     * with 15 passed on for preprocessing. A plain key such as "12" is the main line, and its own
     * sqlSplicePosition value, if present, is listed as the concatenated line.
     */
    public static String getString(String sqlMapValue, Map<String, String> sqlSplicePosition, String sqlMapKey,
            Map<String, String> preprocessMap) {
        StringBuffer stringBuffer = new StringBuffer();
        // 是否含有tql语句
        if (isTqlStr(sqlMapValue)) {
            Iterator<Map.Entry<String, String>> sqlSpliceIt = sqlSplicePosition.entrySet().iterator();
            // sql拼接
            String sqlMapKeyEnd = "";
            String sqlMapKeyBegin = "";
            List<Integer> preprocessList = new ArrayList<>();
            // 存在拼接
            if (sqlMapKey.contains("-")) {
                // 拼接前的sql行号
                sqlMapKeyBegin = sqlMapKey.substring(SUBSTRING_START, sqlMapKey.indexOf("-")).trim();
                // 拼接后的sql行号
                sqlMapKeyEnd = sqlMapKey.substring(sqlMapKey.indexOf("-") + SUBSTRING_ONE).trim();
                // Map keys are unique, so at most one entry matches; when begin is not a key,
                // nothing is appended here and preprocessList stays empty, so only
                // getProcessResult's output remains.
                while (sqlSpliceIt.hasNext()) {
                    Map.Entry<String, String> sqlSpliceItem = sqlSpliceIt.next();
                    String sqlSpliceKey = sqlSpliceItem.getKey();
                    if (sqlMapKeyBegin.equals(sqlSpliceKey)) {
                        stringBuffer.append(JS_PARSE_STR_MAIN + sqlSpliceKey + " ;");
                        // 拼接之后的sql行号
                        if (StringUtils.isNotBlank(sqlMapKeyEnd)) {
                            stringBuffer.append(JS_PARSE_STR_ADD + sqlMapKeyEnd + " ;");
                        }
                        // sqlMapKeyEnd must be numeric here; a key such as "12-" with an empty end
                        // throws NumberFormatException.
                        preprocessList.add(Integer.parseInt(sqlMapKeyEnd));
                    }
                }
            } else {
                stringBuffer.append(JS_PARSE_STR_MAIN + sqlMapKey + ";");
                // 如果是有sql的 但是带了拼接后面的sql
                String addStr = sqlSplicePosition.get(sqlMapKey) != null ? sqlSplicePosition.get(sqlMapKey) : "";
                if (StringUtils.isNotBlank(addStr)) {
                    stringBuffer.append(JS_PARSE_STR_ADD + addStr + " ;");
                }
                sqlMapKeyEnd = sqlMapKey;
                preprocessList.add(Integer.parseInt(sqlMapKey));
            }
            // Preprocessing output for the end line, or for the key itself when there is no
            // concatenation, always closes the detail.
            stringBuffer.append(JsFileParse.getProcessResult(preprocessMap, preprocessList, sqlMapKeyEnd));
        }
        return stringBuffer.toString();
    }

    /**
     * 是否包含tql注入
     *
     * @param sql sql语句
     * @return 是否存在tql注入
     */
    public static boolean isTqlInject(String sql) {
        // Without '+', a dollar sign flags the statement unless a quote-dollar pattern matches
        // somewhere in it. With '+', dealTqlInject rebuilds the text: null flags it outright, a
        // remaining ||...|| marker left by getStr flags it, and otherwise a dollar sign in the
        // rebuilt text is judged by the same quote-dollar patterns, tested against the original
        // sql.
        String newStr = "";
        // 是否存在空白
        if (StringUtils.isNotBlank(sql)) {
            // Without concatenation, a dollar sign is flagged unless it matches one of the
            // quote-dollar patterns.
            if (!sql.contains("+")) {
                if (sql.contains("$")) {
                    if (!(isMatchOk(sql, MATCH_SINGLE_QUOTE_DOLLAR) || isMatchOk(sql, MATCH_DOUBLE_QUOTE_DOLLAR))) {
                        return true;
                    }
                }

            } else {
                newStr = dealTqlInject(sql, newStr);
                if (newStr == null) {
                    return true;
                }
                if (StringUtils.isNotBlank(newStr)) {
                    String lastStr = getStr(newStr);
                    // Example: "'a=' + id" rebuilds to "a=||id||", so the unquoted operand flags
                    // it.
                    if (lastStr.contains("||")) {
                        return true;
                    } else if (lastStr.contains("$")) {
                        if (!(isMatchOk(sql, MATCH_SINGLE_QUOTE_DOLLAR) || isMatchOk(sql, MATCH_DOUBLE_QUOTE_DOLLAR))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Joins the '+'-separated operands into one string, or returns null to flag the statement at
     * once. A quoted operand wrapped in matching quotes keeps only its inside; other quoted
     * operands stay as written. An unquoted operand without parentheses returns null if it matches
     * MATCH_CONTAIN_STRING (an escape name or a positive number such as 10) and is otherwise
     * wrapped as ||operand||; unquoted operands with parentheses are always wrapped.
     */
    private static String dealTqlInject(String sql, String newStr) {
        String[] items = sql.split("\\+");
        for (int i = 0; i < items.length; i++) {
            // 带分隔符
            String item = items[i];
            if (item.contains("'") || item.contains("\"")) {
                // 分隔符去除
                String itemNew = item.trim();
                String begin = itemNew.charAt(0) + "";
                String end = itemNew.charAt(itemNew.length() - 1) + "";
                if (begin.equals(end) && (begin.equals("'") || begin.equals("\""))) {
                    // A lone quote has equal first and last characters but length 1, so it adds
                    // nothing.
                    if (itemNew.length() > 1) {
                        newStr += itemNew.substring(SUBSTRING_ONE, itemNew.length() - SUBSTRING_ONE);
                    }
                } else {
                    newStr += itemNew;
                }
            } else {
                // Only exactly empty pieces, such as the one before a leading '+', are skipped; a
                // whitespace-only piece is wrapped as "||||".
                if (!"".equals(item)) {
                    if (isMatchOk(item, MATCH_CONTAIN_STRING)
                            && (!item.contains("(") && !item.contains(")") && !item.contains("(new date()).gettime()"))) {
                        return null;
                    } else {
                        newStr += "||" + item.trim() + "||";
                    }
                }
            }
        }
        return newStr;
    }

    /**
     * 是否包含tql注入
     *
     * @param sql sql语句
     * @return 是否存在tql注入
     */
    public static boolean isTqlKeyWordInject(String sql) {
        // contains is case-sensitive and needs the surrounding spaces, so "IN" or "in(" never
        // reaches isTqlInject and such lines are not flagged.
        if (sql.contains(" in ") || sql.contains(" exists ")) {
            return isTqlInject(sql);
        }
        return false;
    }

    /**
     * 处理带单|双引号的去除
     *
     * @param newStr 字符串
     * @return 去除后的字符串
     */
    public static String getStr(String newStr) {
        // Once an escape name is present, each pass replaces the first single-quoted span, quotes
        // included, with "a" and recurses, so every single-quoted span goes, not only escape
        // arguments: "TQL.escapeString('x') and 'y'" becomes "TQL.escapeString(a) and a". Each
        // pass removes two quotes, so recursion ends, and an unpaired quote stops it.
        if (newStr.contains("'")) {
            if (isMatchOk(newStr, MATCH_TQL_ESCAPE)) {
                String runStr = cutStr(newStr, MATCH_SINGLE_QUOTATION);
                if (runStr.contains("'")) {
                    newStr = newStr.replace(runStr, "a");
                    return getStr(newStr);
                }
            }
        } else if (newStr.contains("\"")) {
            // Double quotes are handled only when no single quote is present, and escapeIdentifier
            // is matched literally in just these three spellings.
            if (newStr.contains("TQL.escapeIdentifier") || newStr.contains("TQL.ESCAPEIDENTIFIER")
                    || newStr.contains("tql.escapeidentifier")) {
                String runStr = cutStr(newStr, MATCH_DOUBLE_QUOTATION);
                if (runStr.contains("\"")) {
                    newStr = newStr.replace(runStr, "a");
                    return getStr(newStr);
                }
            }
        }
        return newStr;
    }
}
