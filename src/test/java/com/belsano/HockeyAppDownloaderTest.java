/*
 * Tests HockeyAppDownloader.main end to end against a MockWebServer. Each test queues canned JSON
 * version lists and build bodies, then runs main with options that point its API URL at the mock
 * server. It then checks the requests that reached the server, the printed output and the
 * downloaded file. The mock answers requests in the order responses were enqueued, so each test
 * enqueues them in the order main is expected to request them.
 */
package com.belsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HockeyAppDownloaderTest {

    @Rule
    public MockWebServer server = new MockWebServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resets the static fields main reads before each call, because the values from an earlier
     * call would otherwise remain. For example, the --appId from the second call in
     * badOptionsPrintTheirMessageAndStop would stop the third call from reporting a missing app
     * id. System.out is restored in finally so that an exception from main does not leave output
     * captured.
     */
    private String runMain(String... args) {
        HockeyAppDownloader.APP_ID = null;
        HockeyAppDownloader.API_KEY = null;
        HockeyAppDownloader.DOWNLOAD_PATH = "./myApp.apk";
        HockeyAppDownloader.APP_INDEX = 0;
        HockeyAppDownloader.API_URL = "https://rink.hockeyapp.net";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out));
        try {
            HockeyAppDownloader.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    /**
     * Points build_url back at the mock server under /builds/VERSION, so the build download is
     * served by the same queue as the list.
     */
    private String entry(String version) {
        return "{\"version\": \"" + version + "\", \"build_url\": \"" + server.url("/builds/" + version) + "\"}";
    }

    private String[] args(File file, String appIndex) {
        return new String[] {"--appId", "app1", "--apiKey", "key1", "--apiUrl", "http://localhost:" + server.getPort(),
                "--downloadPath", file.getPath(), "--appIndex", appIndex};
    }

    @Test
    public void savesTheBuildAtTheChosenIndex() throws Exception {
        // Index 0 holds version 12 and index 1 holds version 7, so appIndex "1" must lead to a
        // request for /builds/7 and save "build seven".
        server.enqueue(new MockResponse().setBody("{\"app_versions\": [" + entry("12") + ", " + entry("7") + "]}"));
        server.enqueue(new MockResponse().setBody("build seven"));
        File file = new File(folder.getRoot(), "app.apk");

        String output = runMain(args(file, "1"));

        assertEquals(2, server.getRequestCount());
        RecordedRequest list = server.takeRequest();
        assertEquals("/api/2/apps/app1/app_versions?include_build_urls=true", list.getPath());
        assertEquals("key1", list.getHeader("X-HockeyAppToken"));
        assertEquals("/builds/7", server.takeRequest().getPath());
        assertTrue(output.contains("Downloading file with version code: 7"));
        assertTrue(output.contains("Build URL: " + server.url("/builds/7")));
        assertArrayEquals("build seven".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void badOptionsPrintTheirMessageAndStop() {
        String url = "http://localhost:" + server.getPort();
        // None of these calls may reach the server; the count of 0 below checks that each one
        // stopped at its message.
        assertEquals("Please enter valid arguments!", runMain("app1").trim());
        assertEquals("Missing arguments at index: 1", runMain("--appId").trim());
        assertEquals("Error! Missing app id!", runMain("--apiKey", "key1", "--apiUrl", url).trim());
        assertEquals("Error! Missing API Key!", runMain("--appId", "app1", "--apiUrl", url).trim());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failuresWriteNoFile() {
        File file = new File(folder.getRoot(), "app.apk");
        // The list has a single entry, so appIndex "1" is out of range: main makes only the list
        // request, for a total of 1.
        String list = "{\"app_versions\": [" + entry("3") + "]}";
        server.enqueue(new MockResponse().setBody(list));
        runMain(args(file, "1"));
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setBody(list));
        // Here appIndex "0" selects version 3, but its download gets a 404. A total of 3 requests
        // and no file show that neither failure wrote anything.
        server.enqueue(new MockResponse().setResponseCode(404));
        runMain(args(file, "0"));
        assertEquals(3, server.getRequestCount());
        assertFalse(file.exists());
    }
}
