package com.huawei.us.common.log.logback.filepermission;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.huawei.us.common.log.UsLogPermUtils;

/**
 * 拓展RollingFileAppender类，重写rollover方法
 *      在RollingPolicy实现类的rollover方法之前修改将要被归档文件的文件权限；
 *      在RollingPolicy实现类的rollover方法之后修改当前正在打印的日志文件的文件权限；
 */
public class UsLogbackFilePermRollingFileAppender<E> extends RollingFileAppender<E> {
    public UsLogbackFilePermRollingFileAppender() {
    }

    /**
     * The active file gets archive permissions before it is rolled. After super.rollover(), the
     * new file at that same path gets normal file permissions.
     */
    @Override
    public void rollover() {
        // 将要归档文件的文件名
        String currentlyActiveFilePath = getRollingPolicy().getActiveFileName();

        // 更改将要归档文件的权限
        UsLogPermUtils.changeArchiveFilePerms(currentlyActiveFilePath);

        // 执行归档rollover方法
        super.rollover();

        // 更改新生成文件的权限
        UsLogPermUtils.changeFilePerms(currentlyActiveFilePath);
    }
}
