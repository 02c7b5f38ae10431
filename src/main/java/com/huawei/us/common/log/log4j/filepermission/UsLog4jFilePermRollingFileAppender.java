/*
 * Wraps RollingFileAppender.rollOver with UsLogPermUtils calls: archive permissions are changed
 * before rolling, and the active file's permissions afterwards.
 */
package com.huawei.us.common.log.log4j.filepermission;

import com.huawei.us.common.log.UsLogPermUtils;

import org.apache.log4j.RollingFileAppender;

@Deprecated
public class UsLog4jFilePermRollingFileAppender extends RollingFileAppender {

    @Override
    public void rollOver() {
        UsLogPermUtils.changeArchiveFilePerms(fileName);

        super.rollOver();

        UsLogPermUtils.changeFilePerms(fileName);
    }

}
