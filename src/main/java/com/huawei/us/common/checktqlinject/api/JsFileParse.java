/*
 * Finds the call made at a neighbouring key of a scanned JS file. getMap hands the file to
 * ScanJsFilePreprocesSqlStr for maps of integer-string keys to text. getProcessResult sorts one
 * map's keys, finds sqlMapKeyEnd and returns the called name at the next or previous key, a label
 * and that key. fileReader gives the file's text without comment lines.
 */
package com.huawei.us.common.checktqlinject.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsFileParse {

    private static final Logger logger = LoggerFactory.getLogger(JsFileParse.class);

    private static final String JS_PARSE_STR_PROCESS = "\u6267\u884c\u884c\u53f7:";

    /**
     * 读取指定路径下的文件，并返回内容
     * @param filePath  filePath
     * @return 去除注释行后的文件内容
     */
    public static String fileReader(final String filePath) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            // Read as UTF-8. If the file cannot be opened or a read fails, the catch below returns
            // whatever was appended before the failure, which may be "".
            try (BufferedReader bufferedJs = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"))) {
                dealLine(bufferedJs, stringBuffer);
            }
        } catch (IOException e) {
            logger.debug("Processing trade with fileReader:{}", "The file is read failed.");
        }
        return stringBuffer.toString();
    }

    /**
     * Lines are appended with no separator, so line breaks vanish: lines "a" and "b" come back as
     * "ab".
     */
    private static void dealLine(BufferedReader bufferedJs, StringBuffer stringBuffer) throws IOException {
        String lineStr = bufferedJs.readLine();
        while (null != lineStr) {
            //跳过js文件中的注释行
            String trimmed = lineStr.trim();
            if (trimmed.startsWith("/*") || trimmed.startsWith("*") || trimmed.startsWith("*/")) {
                lineStr = bufferedJs.readLine();
                continue;
            }
            stringBuffer.append(lineStr);
            lineStr = bufferedJs.readLine();
        }
    }

    /**
     * 前处理取文件组装结构Map
     * @param filePath filePath
     * @return Map<String, Map<String, String>>
     */
    public static Map<String, Map<String, String>> getMap(final String filePath) {
        File file = new File(filePath);
        ScanJsFilePreprocesSqlStr scanJsFilePreprocesSqlStr = new ScanJsFilePreprocesSqlStr();
        Map<String, Map<String, String>> preprocesAndSqlsMap = new HashMap<>();
        try {
            // If scanning throws IOException, the empty map made above is returned, so callers
            // never get null.
            preprocesAndSqlsMap = scanJsFilePreprocesSqlStr.preprocesJsFile(file);
        } catch (IOException e) {
            logger.debug("Processing trade with getProcessResult:{}", "GET Execution Row Number Result");
        }
        return preprocesAndSqlsMap;
    }

    /**
     * 根据Map拼接处理结果
     * @param preprocessMap preprocessMap
     * @param preprocessList preprocessList
     * @param sqlMapKeyEnd sqlMapKeyEnd
     * @return String
     */
    public static String getProcessResult(final Map<String, String> preprocessMap,
                                          final List<Integer> preprocessList, final String sqlMapKeyEnd) {
        Iterator<Map.Entry<String, String>> preprocessEntries = preprocessMap.entrySet().iterator();
        while (preprocessEntries.hasNext()) {
            Map.Entry<String, String> preprocessEntry = preprocessEntries.next();
            String preprocessKey = preprocessEntry.getKey();
            // Empty keys are skipped. Any other key must be an integer string, or parseInt throws
            // NumberFormatException out of this method. The numbers go into the caller's list,
            // which keeps them.
            if (StringUtils.isNotEmpty(preprocessKey)) {
                preprocessList.add(Integer.parseInt(preprocessKey));
            }
        }
        // Sorting makes positions i-1 and i+1 the nearest smaller and larger keys, which getResult
        // relies on.
        Collections.sort(preprocessList);
        String process = dealResult(preprocessMap, preprocessList, sqlMapKeyEnd);
        if (process != null) {
            return process;
        }
        logger.debug("Processing trade with getProcessResult:{}", "GET Execution Row Number Result");
        return "";
    }

    private static String dealResult(final Map<String, String> preprocessMap,
                                     final List<Integer> preprocessList, final String sqlMapKeyEnd) {
        // Indexes are tried in ascending order and the first non-null result wins. Null means no
        // key equals sqlMapKeyEnd with a usable neighbour.
        for (int i = 0; i < preprocessList.size(); i++) {
            String process = getResult(preprocessMap, preprocessList, sqlMapKeyEnd, i);
            if (process != null) {
                return process;
            }
        }
        return null;
    }

    private static String getResult(final Map<String, String> preprocessMap, final List<Integer> preprocessList,
                                    final String sqlMapKeyEnd, final int i) {
        // The next larger key is preferred. With keys 3, 7 and 12 and sqlMapKeyEnd "7", index 1
        // matches. The value at "12", say "r=run(a)", gives "run", the label and 12.
        if (sqlMapKeyEnd.equals(preprocessList.get(i) + "") && i != preprocessList.size() - 1) {
            String process = preprocessMap.get(preprocessList.get(i + 1) + "");
            if (process != null) {
                return callee(process) + JS_PARSE_STR_PROCESS + preprocessList.get(i + 1);
            }
        }
        // Falls back to the next smaller key when there is no larger one or its value is absent
        // from the map.
        if (sqlMapKeyEnd.equals(preprocessList.get(i) + "") && i != 0) {
            String process = preprocessMap.get(preprocessList.get(i - 1) + "");
            if (process != null) {
                return callee(process) + JS_PARSE_STR_PROCESS + preprocessList.get(i - 1);
            }
        }
        return null;
    }

    /**
     * Takes the called name: the text before the first "(", after an assignment's "=" if there is
     * one. A value such as "a=f(x)" gives "f", and "f(x, a == b)" gives "f".
     */
    private static String callee(final String process) {
        int paren = process.indexOf("(");
        return process.substring(process.lastIndexOf("=", paren) + 1, paren);
    }
}
