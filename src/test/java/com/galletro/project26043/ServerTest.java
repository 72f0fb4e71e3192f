package com.galletro.project26043;

import cloud.CloudServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The stand-in server on a folder of the test's own, as the app reaches it (port 80 on loopback). */
public abstract class ServerTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = CloudServer.start(folder.getRoot(), 80);
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees port 80 before the next test starts its own server on it.
        server.stop(0);
    }

    protected static File write(File dir, String path, String content) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
