/*
 * Writes small JavaScript files to a temporary folder and checks two scanners on them. javaParesJs
 * returns a JsParseResult that marks with "1" or "0" whether SQL built from unescaped input
 * reaches a serviceinvoker call, and lists the lines involved. preprocesJsFile returns a "sqlMap"
 * from each SQL's line to its assembled expression and a "sqlSplicePosition" map to its append
 * lines.
 */
package com.huawei.us.common.checktqlinject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.us.common.checktqlinject.api.ScanJsFilePreprocesSqlStr;
import com.huawei.us.common.checktqlinject.pojo.JsParseResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaParseJsUtilTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Each argument becomes one line, so the expected line numbers count from 1 at the first
     * argument.
     */
    private File js(String name, String... lines) throws IOException {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    private JsParseResult scan(String name, String... lines) throws IOException {
        return JavaParseJsUtil.javaParesJs(js(name, lines).getPath());
    }

    private static final String QUERY = "var sql = \"select * from t where id = \" + id;";

    @Test
    public void flagsUnescapedInputWithItsLinesAndPassesEscapedInput() throws IOException {
        JsParseResult risky = scan("risky.js", "function queryUser(req) {", "    var name = req.params.name;",
                "    var sql = \"select * from users where name = '\" + name + \"'\";",
                "    var result = serviceinvoker.post(sql, {});", "    return result;", "}");
        assertEquals("1", risky.getIsExistTql());
        assertEquals("risky.js", risky.getFileName());
        assertEquals(1, risky.getDetails().size());
        assertTrue(risky.getDetails().get(0), risky.getDetails().get(0).matches("主sql行号:3;.*serviceinvoker.post.*4"));

        JsParseResult escaped = scan("escaped.js", "function queryUser(req) {", "    var name = req.params.name;",
                "    var sql = \"select * from users where name = '\" + TQL.escapeString(name) + \"'\";",
                "    var result = serviceinvoker.post(sql, {});", "    return result;", "}");
        assertEquals("0", escaped.getIsExistTql());
        assertTrue(escaped.getDetails().isEmpty());
    }

    @Test
    public void missingOrNonJsFileIsReportedAsError() throws IOException {
        JsParseResult missing = JavaParseJsUtil.javaParesJs(new File(dir.getRoot(), "missing.js").getPath());
        // A missing file gives a result with "0" and an error message rather than an exception.
        assertEquals("0", missing.getIsExistTql());
        assertTrue(missing.getErrorMsg().contains("does not exist"));
        // The .txt file is refused by its extension even though its content matches a flagged
        // pattern.
        assertTrue(scan("query.txt", QUERY, "serviceinvoker.get(sql);").getErrorMsg().contains("not a JS file"));
    }

    @Test
    public void callsWithoutAssignmentAndCallbacksKeepTheFinding() throws IOException {
        JsParseResult compare = scan("compare.js", "var id = req.id;", QUERY, "serviceinvoker.post(sql, a == b);");
        assertEquals(Arrays.asList("主sql行号:2;serviceinvoker.post执行行号:3"), compare.getDetails());
        JsParseResult multiLine = scan("multiline.js", "var id = req.id;", "serviceinvoker.post(\"x\",", "    {});",
                QUERY, "var r = serviceinvoker.get(sql);");
        assertEquals(Arrays.asList("主sql行号:4; serviceinvoker.get执行行号:5"), multiLine.getDetails());
        // An anonymous function after the call, with or without a space before its parameters,
        // must not drop the finding.
        for (String callback : new String[] {"function(a) {", "function (a) {"}) {
            JsParseResult result = scan("callback.js", "var id = req.id;", QUERY,
                    "var r = serviceinvoker.post(sql, {});", "items.map(", callback, "    return 'x';", "});");
            assertEquals(callback, "1", result.getIsExistTql());
        }
    }

    @Test
    public void functionLocalsAndTqlNamesResolveToTheirValues() throws IOException {
        for (String head : new String[] {"function cond(a) {", "function cond(a)\n{"}) {
            File local = js("local.js", head, "    var p = \" where id = 1\";", "    return p;", "}",
                    "var sql = \"select * from t\" + cond(id);", "var r = serviceinvoker.get(sql);");
            Map<String, Map<String, String>> pre = new ScanJsFilePreprocesSqlStr().preprocesJsFile(local);
            String sqlLine = head.contains("\n") ? "6" : "5";
            // cond(id) is replaced by what its function returns, the local p, so the SQL is
            // constant and the file is not flagged.
            assertEquals(head, "\"select * from t\"+ \" where id = 1\"", pre.get("sqlMap").get(sqlLine));
            assertEquals(head, "0", JavaParseJsUtil.javaParesJs(local.getPath()).getIsExistTql());
        }

        JsParseResult keyword = scan("keyword.js", "var ids = req.ids;", "var cond = \" id in (\" + ids + \")\";",
                "cond += \" and name in (\" + names + \")\";", "var q = {", "    tql: cond", "};",
                "var r = serviceinvoker.get(q);");
        assertEquals("1", keyword.getIsExistTql());
        assertTrue(keyword.getDetails().get(0), keyword.getDetails().get(0).contains("拼接sql行号:3;"));
        // idsText, whose name starts with ids, holds a constant; the inline tql expression using
        // ids must still be flagged.
        JsParseResult prefix = scan("prefix.js", "var ids = req.ids;", "var idsText = \"none\";", "var q = {",
                "    tql: \" id in (\" + ids + \")\"", "};", "var r = serviceinvoker.get(q);");
        assertEquals("1", prefix.getIsExistTql());
    }

    @Test
    public void sqlAssignmentsKeepTheirValueAndOwnAppends() throws IOException {
        Map<String, String> ternary = new ScanJsFilePreprocesSqlStr().preprocesJsFile(js("ternary.js",
                "var sql = \"select * from t order by \" + (asc ? col : \"name\");",
                "var r = serviceinvoker.get(sql);")).get("sqlMap");
        // The ternary keeps its parentheses in the assembled value, while the spaces around the
        // outer + are dropped.
        assertEquals("\"select * from t order by \"+(asc ? col : \"name\")", ternary.get("1"));
        JsParseResult prefix = scan("prefix.js", "var sql = \"select * from t\";", "var sql2 = \"select * from u\";",
                "sql2 += \" where id = \" + id;", "var r = serviceinvoker.get(sql);",
                "var s = serviceinvoker.get(sql2);", "var msg = \"rows: \" + sqlCount;");
        assertEquals(Arrays.asList("主sql行号:2 ;拼接sql行号:3 ; serviceinvoker.get执行行号:4"), prefix.getDetails());
    }

    @Test
    public void sqlBuiltInAFunctionKeepsItsAppendsAndLocalValues() throws IOException {
        Map<String, Map<String, String>> appends = new ScanJsFilePreprocesSqlStr().preprocesJsFile(js("appends.js",
                "function query(id) {", "    var sql = \"select * from t where 1 = 1\";",
                "    sql +=\" and id = \" + id;", "    sql += \" and k = \" + id;",
                "    return serviceinvoker.get(sql);", "}"));
        assertTrue(appends.get("sqlMap").get("2"), appends.get("sqlMap").get("2").contains("+\" and id = \"+id+"));
        assertEquals("3,4", appends.get("sqlSplicePosition").get("2"));

        File local = js("local.js", "function query() {", "    var user = $(\"#user\").val();", "    var sql = \"\";",
                "    sql = \"select * from t where name = '\" + user + \"' and id = \" + userId;",
                "    return serviceinvoker.get(sql);", "}");
        String sql = new ScanJsFilePreprocesSqlStr().preprocesJsFile(local).get("sqlMap").get("3");
        assertTrue(sql, sql.contains("+  $(\"#user\").val() +") && sql.endsWith("+ userId"));
        assertEquals("1", JavaParseJsUtil.javaParesJs(local.getPath()).getIsExistTql());
    }

    @Test
    public void isTqlInjectFlagsBareOperandsOnly() {
        // A bare variable after the literal is flagged; an escaped value between quotes and a
        // constant query are not.
        assertTrue(JavaParseJsUtil.isTqlInject("'select * from t where a=' + id"));
        assertFalse(JavaParseJsUtil.isTqlInject("'select * from t where x=' + \"'\" + TQL.escapeString(v) + \"'\""));
        assertFalse(JavaParseJsUtil.isTqlInject("'select a from t'"));
    }
}
