/*
 * Tests NpmClient end to end against an in-process HTTP server that acts as the npm registry.
 * publish packs one file into a gzipped tar for each version and serves it next to a package
 * document under "/name". application writes a package.json and an empty js folder into a fresh
 * temporary directory. Each test then runs NpmClient.main with the application path and registry
 * URL, and checks the files that were installed or copied. Tarball URLs embed the server's port,
 * so publish works only after startRegistry has run.
 */
package com.lanletra.npm.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NpmClientTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Maps each request path to its response body; any path that is absent gets a 404.
   */
  private final Map<String, byte[]> served = new HashMap<>();
  /**
   * Holds each package's versions in publish order; publish serializes the whole map again every
   * time.
   */
  private final Map<String, Map<String, Object>> versions = new HashMap<>();
  private HttpServer server;
  private String registry;

  @Before
  public void startRegistry() throws IOException {
    // Port 0 lets the OS pick a free port, which is read back when registry is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = served.get(exchange.getRequestURI().getPath());
      // A length of -1 sends a 404 with no body; otherwise the exact byte count is declared.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    registry = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopRegistry() {
    server.stop(0);
  }

  @Test
  public void installsHighestSatisfyingVersionsAndCopiesMainFiles() throws Exception {
    // Versions are published out of order, so the result cannot depend on list position. For
    // ^1.0.0, 2.0.0 is out of range and the expected result shows that 1.3.0-beta.1 is skipped,
    // leaving 1.2.0. For a's ~2.0.0, 2.1.0 is out of range, so 2.0.5 wins over 2.0.0.
    publish("a", "1.2.0", "lib/index", "lib/index.js", singletonMap("@s/b", "~2.0.0"));
    publish("a", "1.3.0-beta.1", "lib/index", "lib/index.js", null);
    publish("a", "2.0.0", "lib/index", "lib/index.js", null);
    publish("a", "1.0.0", "lib/index", "lib/index.js", null);
    publish("@s/b", "2.0.5", "index.js", "index.js", null);
    publish("@s/b", "2.1.0", "index.js", "index.js", null);
    publish("@s/b", "2.0.0", "index.js", "index.js", null);
    Path app = application("{\"dependencies\": {\"a\": \"^1.0.0\"}}");

    NpmClient.main(new String[] {app.toString(), registry});

    assertEquals("a 1.2.0", read(app.resolve("node_modules/a/lib/index.js")));
    // The dependency is expected under a's own node_modules, not at the top level.
    assertEquals("@s/b 2.0.5", read(app.resolve("node_modules/a/node_modules/@s/b/index.js")));
    // Both main files are named index.js: the one copied second is named after its path in node_modules
    assertEquals("@s/b 2.0.5", read(app.resolve("js/index.js")));
    assertEquals("a 1.2.0", read(app.resolve("js/a-lib-index.js")));
  }

  @Test
  public void refusesMissingPackagesAndNamesOutsideNodeModules() throws Exception {
    Path missing = application("{\"dependencies\": {\"missing\": \"1.0.0\"}}");
    IOException e = assertThrows(IOException.class, () -> NpmClient.main(new String[] {missing.toString(), registry}));
    // The registry returns 404 for an unpublished name, and the error message must report that
    // status.
    assertTrue(e.getMessage(), e.getMessage().contains("code=404"));

    // Resolving "../outside" would escape node_modules, so the install must be refused.
    Path outside = application("{\"dependencies\": {\"../outside\": \"1.0.0\"}}");
    e = assertThrows(IOException.class, () -> NpmClient.main(new String[] {outside.toString(), registry}));
    assertTrue(e.getMessage(), e.getMessage().contains("is not located within"));
  }

  private Path application(String packageJson) throws IOException {
    Path app = tmp.newFolder().toPath();
    Files.write(app.resolve("package.json"), packageJson.getBytes(UTF_8));
    Files.createDirectory(app.resolve("js"));
    return app;
  }

  private void publish(String name, String version, String main, String file, Map<String, String> dependencies)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
      // The file content "name version" lets assertions tell which package and version ended up
      // where.
      byte[] content = (name + " " + version).getBytes(UTF_8);
      // Entries sit under a top-level package/ folder, the layout npm tarballs use.
      TarArchiveEntry entry = new TarArchiveEntry("package/" + file);
      entry.setSize(content.length);
      tar.putArchiveEntry(entry);
      tar.write(content);
      tar.closeArchiveEntry();
    }
    // For example, "@s/b" at 2.0.5 is served at "/@s/b/-/2.0.5.tgz", and its document at "/@s/b".
    String tarball = "/" + name + "/-/" + version + ".tgz";
    served.put(tarball, bytes.toByteArray());
    Map<String, Object> packageVersion = new HashMap<>();
    packageVersion.put("main", main);
    packageVersion.put("dependencies", dependencies);
    // The tarball URL is absolute, built from registry, which is why startRegistry must run first.
    packageVersion.put("dist", singletonMap("tarball", registry + tarball));
    versions.computeIfAbsent(name, key -> new LinkedHashMap<>()).put(version, packageVersion);
    served.put("/" + name, new Gson().toJson(singletonMap("versions", versions.get(name))).getBytes(UTF_8));
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), UTF_8);
  }
}
