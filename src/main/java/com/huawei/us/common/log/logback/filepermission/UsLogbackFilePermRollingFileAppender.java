package com.huawei.us.common.log.logback.filepermission;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.huawei.us.common.log.UsLogPermUtils;

import java.io.IOException;

/**
 * 拓展RollingFileAppender类，重写rollover方法
 *      在RollingPolicy实现类的rollover方法之前修改将要被归档文件的文件权限；
 *      在RollingPolicy实现类的rollover方法之后修改当前正在打印的日志文件的文件权限；
 */
public class UsLogbackFilePermRollingFileAppender<E> extends RollingFileAppender<E> {
    /**
     * The file being written; without a file property its name changes with each period, and the
     * rolling policy already names the next one when rollover() is called.
     */
    private String openFileName;

    public UsLogbackFilePermRollingFileAppender() {
    }

    @Override
    public void openFile(String fileName) throws IOException {
        super.openFile(fileName);
        openFileName = fileName;
    }

    /**
     * The file being written gets archive permissions before it is rolled. After super.rollover(),
     * the new active file gets normal file permissions.
     */
    @Override
    public void rollover() {
        // 将要归档文件的文件名
        String currentlyActiveFilePath = openFileName;

        // 更改将要归档文件的权限
        UsLogPermUtils.changeArchiveFilePerms(currentlyActiveFilePath);

        // 执行归档rollover方法
        super.rollover();

        // 更改新生成文件的权限
        UsLogPermUtils.changeFilePerms(getRollingPolicy().getActiveFileName());
    }
}
