package com.huawei.us.common.log;

import com.huawei.us.common.log.tools.SensitiveFilterTools;
import com.huawei.us.common.resource.SystemConfigUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.apache.log4j.spi.LoggingEvent;

public class UsLogUtils {
    private static final String CHAR_SEPARATOR = "#";

    private static final int MSG_MAX_LENGTH = Integer
            .parseInt(SystemConfigUtil.getStringValueByName("log.message.max.length.in.byte", "2000"));

    private static final String LOG_FILTER_SWITCH = SystemConfigUtil.getStringValueByName("log.filter.ctrl", "on");

    private static Map<String, String> newLineCharMap = new HashMap<String, String>();

    private static volatile List<String> replaceChars = new ArrayList<String>();

    static {
        newLineCharMap.put("\\n", "\n");
        newLineCharMap.put("\\b", "\b");
        newLineCharMap.put("\\f", "\f");
        newLineCharMap.put("\\r", "\r");
        newLineCharMap.put("\\u007F", "\u007F");
        newLineCharMap.put("\\u000B", "\u000B");
        loadReplaceChars();
    }

    private static void loadReplaceChars() {
        String[] replaceNewLineList = SystemConfigUtil.getStringValueByName("log.filter.newline.replace.list",
                "\\n#\\r#\\f#\\b#\\u007F#\\u000B").split(CHAR_SEPARATOR);
        // Filled aside and then published whole, so logging threads never see a half-loaded list.
        List<String> chars = new ArrayList<String>();
        String realStr;
        for (String repChar : replaceNewLineList) {
            realStr = newLineCharMap.get(repChar);
            if (realStr != null) {
                chars.add(realStr);
            }
            else {
                chars.add(repChar);
            }
        }
        replaceChars = chars;
    }

    /**
     * 过滤日志记录信息
     * 
     * @param log 输入记录
     * @param isSensitiveFilter 是否过滤敏感信息
     * @return 过滤后字符串
     */
    public static String filterLogMsg(Object log, boolean isSensitiveFilter) {
        String logStr = filterNewlinesInLog(log);

        return isSensitiveFilter ? filterSensitiveMsgInLog(logStr) : logStr;
    }

    private static String filterNewlinesInLog(Object log) {
        String logStr = "";
        if (log != null) {
            logStr = log.toString();
            // 长度剪切
            if (MSG_MAX_LENGTH > 0 && MSG_MAX_LENGTH < logStr.length()) {
                logStr = logStr.substring(0, MSG_MAX_LENGTH) + "...";
            }

            // 将换行等字符替换为[N]
            for (String rep : replaceChars) {
                logStr = StringUtils.replace(logStr, rep, "[N]");
            }
        }
        return logStr;
    }

    /**
     * 过滤日志中敏感信息
     * 
     * @param logStr 日志字符串
     * @return 过滤开关打开时返回过滤后字符串，否则原样返回
     */
    public static String filterSensitiveMsgInLog(String logStr) {
        if ("on".equals(LOG_FILTER_SWITCH)) {
            return SensitiveFilterTools.filterSensitiveMsg(logStr);
        }

        return logStr;
    }

    /**
     * 重新构建过滤后的log日志
     * @param event 源事件
     * @param isSensitiveFilter 是否过滤敏感信息
     * @return 消息过滤后的事件，失败时返回null
     */
    public static LoggingEvent buildUsLoggingEvent(LoggingEvent event, boolean isSensitiveFilter) {
        try {
            if (event == null) {
                return null;
            }

            if (event.getMessage() != null) {
                Object oriMsg = event.getMessage();
                Field messageField = LoggingEvent.class.getDeclaredField("message");
                messageField.setAccessible(true);
                messageField.set(event, filterLogMsg(oriMsg, isSensitiveFilter));
            }

            return event;
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            System.out.println("Unknown log event: " + e.getMessage());
        }

        return null;
    }

    /**
     * 热加载换行符替换字符列表
     * 实现机制为重新加载数据列表
     */
    static void reloadReplaceChars() {
        loadReplaceChars();
    }
}
