/*
 * Points FileLogger's static settings at a temporary folder, writes two small records and then two
 * records of about 30 KB, and checks the file's text after each stage.
 */
package com.alipay.security.mobile.module.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records are appended while the file stays within 50 KB; the record that would pass the limit
 * starts the file over.
 */
public class FileLoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsTheFileOverPastItsLimit() throws Exception {
        // These fields are static and shared, so each test sets them before it writes anything.
        FileLogger.logDir = new File(folder.getRoot(), "logs").getPath();
        FileLogger.logFileName = "app.log";
        FileLogger.logHeader = "H";
        // The small records take about 23 bytes and the first big record about 30 KB, so both stay
        // under the limit; the second big record would bring the file to about 60 KB, so only that
        // record is left.
        char[] big = new char[30 * 1024];
        Arrays.fill(big, 'x');
        File log = new File(FileLogger.logDir, "app.log");

        FileLogger.writeLines(Arrays.asList("first", "a"));
        FileLogger.writeLines(Collections.singletonList("second"));
        // Each call writes one line: the header, then the list items joined by ", ".
        assertEquals("H, first, a\nH, second\n", read(log));

        FileLogger.writeLines(Collections.singletonList(new String(big)));
        FileLogger.writeLines(Collections.singletonList("last" + new String(big)));
        assertEquals("H, last" + new String(big) + "\n", read(log));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
