/*
 * Formats one log record as a comma-separated line: the current local time to the millisecond,
 * then level, tag, thread and pid, then three extra fields each cut to at most 20 characters.
 */
package com.alipay.security.mobile.module.log;

import com.alipay.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LogEntry {

    public String level;
    public String tag;
    public String thread;
    public String pid;
    public String extra1;
    public String extra2;
    public String extra3;

    public LogEntry(String level, String tag, String thread, String pid, String extra1,
            String extra2, String extra3) {
        this.level = level;
        this.tag = tag;
        this.thread = thread;
        this.pid = pid;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
    }

    @Override
    public final String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The timestamp is taken when toString runs, not at construction, so formatting one entry
        // twice gives two different stamps.
        StringBuffer sb = new StringBuffer(sdf.format(Calendar.getInstance().getTime()))
                .append("," + level)
                .append("," + tag)
                .append("," + thread)
                .append("," + pid);
        // Blank extras pass through unchanged, and string concatenation prints a null one as
        // "null"; a 25-character value keeps its first 20 characters, and one of 20 or fewer is
        // kept whole.
        sb.append("," + (CommonUtils.isBlank(extra1) ? extra1
                : extra1.length() < 20 ? extra1 : extra1.substring(0, 20)));
        sb.append("," + (CommonUtils.isBlank(extra2) ? extra2
                : extra2.length() < 20 ? extra2 : extra2.substring(0, 20)));
        sb.append("," + (CommonUtils.isBlank(extra3) ? extra3
                : extra3.length() < 20 ? extra3 : extra3.substring(0, 20)));
        return sb.toString();
    }
}
