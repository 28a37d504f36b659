/*
 * Runs LogRotator against a loopback HTTP server that records each request body and answers with a
 * status the test sets. setUp first writes one log for each of two days ago, yesterday and today.
 * Each test then checks the single upload and the files left behind.
 */
package com.alipay.security.mobile.module.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alipay.security.mobile.module.http.v2.JsonUploader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A rotation uploads the newest finished daily log as {"type":"id","error":<log>} and deletes it
 * with every older file, keeping today's; a refused upload keeps the chosen file for the next try.
 */
public class LogRotatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds bodies while the test thread reads
     * them.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so the handler thread sees the status the test thread set before rotating.
     */
    private volatile int status;
    private File dir;
    private String[] days;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; rotate reads it back to build the upload URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();

        dir = folder.newFolder("logs");
        FileLogger.logDir = dir.getPath();
        FileLogger.logHeader = "H";
        days = new String[3];
        for (int i = 0; i < 3; i++) {
            // i = 0 gives the file from two days ago and i = 2 gives today's; BASIC_ISO_DATE names
            // are fixed width, so sorting by name also sorts by date.
            days[i] = LocalDate.now().minusDays(2 - i).format(DateTimeFormatter.BASIC_ISO_DATE) + ".log";
            // Changing the file name sends each write to that day's file, which then holds "H, day
            // i\n".
            FileLogger.logFileName = days[i];
            FileLogger.writeLines(Collections.singletonList("day " + i));
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void rotate() {
        LogRotator.rotate(new LogRotator(dir.getPath(),
                new JsonUploader("http://127.0.0.1:" + server.getAddress().getPort() + "/log")));
    }

    private String[] filesLeft() {
        String[] names = dir.list();
        // dir.list returns names in no set order, so they are sorted before the arrays are
        // compared.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void uploadsYesterdaysLogAndKeepsTodays() {
        status = 200;
        rotate();

        assertEquals(1, received.size());
        JsonObject upload = JsonParser.parseString(received.get(0)).getAsJsonObject();
        assertEquals("id", upload.get("type").getAsString());
        // The upload holds yesterday's file (day 1); the older day 0 file is deleted without being
        // sent.
        assertEquals("H, day 1\n", upload.get("error").getAsString());
        assertArrayEquals(new String[] {days[2]}, filesLeft());
    }

    @Test
    public void refusedUploadKeepsTheChosenFile() {
        status = 500;
        rotate();

        assertEquals(1, received.size());
        // Even after a failed upload the day 0 file is deleted; only yesterday's file is kept,
        // next to today's.
        assertArrayEquals(new String[] {days[1], days[2]}, filesLeft());
    }
}
