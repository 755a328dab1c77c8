/*
 * Installs an application's npm dependencies and copies each package's main script into its js
 * folder. resolve() reads package.json and passes its dependencies to the three-argument resolve.
 * That method fetches the package metadata from the registry, picks the highest matching version,
 * unpacks the tarball under node_modules and records the main script path. It then recurses into
 * that package's own dependencies through downloadDependencies. The processed-name set and the
 * resource list are shared across this recursion for the life of the client, and the collected
 * scripts are copied flat into js at the end.
 */
package com.lanletra.npm.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.takari.npm.model.NpmPackageRoot;
import io.takari.npm.model.NpmPackageVersion;
import io.takari.semver.Semver;
import io.tesla.proviso.archive.UnArchiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one HTTP client, one Gson instance and the recursion state, so a single instance serves
 * one whole dependency tree; create it through builder().
 */
public class NpmClient {
  private static final String DEFAULT_REGISTRY_URL = "https://registry.npmjs.org";

  private final OkHttpClient ok = new OkHttpClient();
  private final Gson gson = new GsonBuilder().create();
  private final UnArchiver unarchiver;

  private final String npmRegistryUrl;
  private final Path applicationDirectory;
  
  /**
   * Names of packages already installed; checked first in the recursive resolve, so each name is
   * fetched once, whatever version a later dependant asks for.
   */
  private final Set<String> processedNpmPackages;
  /**
   * Main-script paths in the order packages were visited, each parent before its dependencies;
   * read and reversed by resolve().
   */
  private final List<Path> resources;

  private NpmClient(String npmRegistryUrl, Path applicationDirectory) {
    this.npmRegistryUrl = npmRegistryUrl;
    this.applicationDirectory = applicationDirectory;
    this.processedNpmPackages = Sets.newHashSet();
    this.resources = Lists.newArrayList();
    this.unarchiver = UnArchiver.builder().useRoot(false).build();
  }
  
  interface Layout {
    
  }

  class NodeJsLayout implements Layout {
    
  }
  
  /**
   * Resolves the dependencies listed in package.json and copies the main
   * javascript file of each package into the js directory.
   */
  public void resolve() throws IOException {
    // The js folder used below must already exist, because FileOutputStream does not create
    // directories.
    Path packageJson = applicationDirectory.resolve("package.json");
    Path npmPackageDirectory = applicationDirectory.resolve("node_modules");
    try (Reader reader = new InputStreamReader(new FileInputStream(packageJson.toFile()))) {
      NpmPackageVersion npmPackage = gson.fromJson(reader, NpmPackageVersion.class);
      downloadDependencies(npmPackageDirectory, npmPackage);
    }
    // Packages come before their dependencies, reverse so the deepest ones come first
    Collections.reverse(resources);
    List<String> files = Lists.newArrayList();
    Set<String> names = Sets.newHashSet();
    for (Path resource : resources) {
      files.add(applicationDirectory.relativize(resource).toString());
      String name = resource.toFile().getName();
      // Set.add returns false on a repeat, so the first file keeps its bare name and only later
      // ones are renamed, e.g. a second node_modules/a/node_modules/b/index.js becomes
      // a-node_modules-b-index.js with a Unix separator.
      if (!names.add(name)) {
        // Another package's main file has this name already, so name this one after its path in node_modules
        name = npmPackageDirectory.relativize(resource).toString().replace(File.separatorChar, '-');
      }
      // FileOutputStream truncates, so a file of the same name left in js from an earlier run is
      // overwritten.
      try (InputStream is = new FileInputStream(resource.toFile())) {
        try (OutputStream os = new FileOutputStream(new File(applicationDirectory.toFile(), "js/" + name))) {
          ByteStreams.copy(is, os);
        }
      }
    }
  }

  /**
   * Installs one package into npmPackageDirectory and then, depth first, its dependencies into
   * that package's own node_modules; packageVersion is a semver range matched against the
   * published versions.
   */
  public void resolve(Path npmPackageDirectory, String packageName, String packageVersion)
      throws IOException {
    //
    // If we've already processed this npm package we are done
    //
    if (processedNpmPackages.contains(packageName)) {
      return;
    }
    // Computed before any network call, so a name that would leave npmPackageDirectory, such as
    // ../x, fails early with IOException.
    Path packagePath = resolveWithin(npmPackageDirectory, packageName);
    // createDirectory makes only the last level, so the parent must already exist.
    if (!Files.exists(npmPackageDirectory)) {
      Files.createDirectory(npmPackageDirectory);
    }
    String versionlessPackageUrl = versionlessPackageUrl(packageName);
    Request request = new Request.Builder().url(versionlessPackageUrl).build();
    Response response = ok.newCall(request).execute();
    // The body is closed before throwing so the failed response is not left open.
    if (!response.isSuccessful()) {
      response.body().close();
      throw new IOException("Unexpected code " + response);
    }
    try (Reader reader = new InputStreamReader(response.body().byteStream())) {
      // Package root
      NpmPackageRoot npmPackage = gson.fromJson(reader, NpmPackageRoot.class);
      // Figure out which version to install
      String maxVersion = Semver.maxSatisfying(npmPackage.getVersions().keySet(), packageVersion);
      // The code treats null as no published version satisfying the range.
      if (maxVersion == null) {
        throw new IOException("No version of " + packageName + " satisfies " + packageVersion);
      }
      NpmPackageVersion version = npmPackage.getVersions().get(maxVersion);
      String tarballUrl = version.getDistribution().getTarball();

      // The main javascript file of the package
      String main = version.getMain();
      
      // Request the tarball
      request = new Request.Builder().url(tarballUrl).build();
      response = ok.newCall(request).execute();
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }
      // A main without the .js ending gets it, so lib/index becomes lib/index.js; the path is
      // resolved inside the package folder and recorded before the tarball is unpacked.
      if (main != null) {
        if (!main.endsWith(".js")) {
          main += ".js";
        }
        Path mainPath = resolveWithin(packagePath, main);
        resources.add(mainPath);
      }
      System.out.println(tarballUrl);
      // FIXME: If we already have the package on disk this is not required.
      String tarballName = tarballUrl.substring(tarballUrl.lastIndexOf('/') + 1);
      Path tarballPath = resolveWithin(npmPackageDirectory, tarballName);
      File tarballFile = tarballPath.toFile();

      // The tarball is streamed to disk, unpacked into the package folder and deleted; if a file
      // of that name is already present, unpacking is skipped and only the body is closed.
      if (!tarballFile.exists()) {
        try (InputStream is = response.body().byteStream()) {
          try (OutputStream os = new FileOutputStream(tarballFile)) {
            ByteStreams.copy(is, os);
          }
          if (!Files.exists(packagePath)) {
            Files.createDirectories(packagePath);
          }
          unarchiver.unarchive(tarballFile, packagePath.toFile());
          Files.delete(tarballPath);
        }
      } else {
        response.body().close();
      }
      //
      // We've downloaded this npm package to disk now
      // 
      processedNpmPackages.add(packageName);
      //
      // Put the dependencies for this package under the 
      // node_modules directory of the package we downloaded.
      //
      Path dependencyNpmPackageDirectory = packagePath.resolve("node_modules");
      // The name was marked processed before this call, so a cycle leading back to this package
      // stops at the check at the top.
      downloadDependencies(dependencyNpmPackageDirectory, version);
    }
  }

  private void downloadDependencies(Path dependencyNpmPackageDirectory, NpmPackageVersion version)
      throws IOException {
    // A package with no dependencies map yields null here and gets no recursion.
    if (version.getDependencies() != null) {
      for (Map.Entry<String, String> entry : version.getDependencies().entrySet()) {
        String dependencyName = entry.getKey();
        String dependencyVersion = entry.getValue();
        resolve(dependencyNpmPackageDirectory, dependencyName, dependencyVersion);
      }
    }
  }  

  /**
   * Normalizes both paths and rejects a result equal to base or outside it; Path.startsWith
   * compares whole name elements, so /a/nodes is not within /a/node.
   */
  private static Path resolveWithin(Path base, String name) throws IOException {
    Path normalizedBase = base.normalize();
    Path resolved = base.resolve(name).normalize();
    if (resolved.equals(normalizedBase) || !resolved.startsWith(normalizedBase)) {
      throw new IOException("Path " + name + " is not located within " + base);
    }
    return resolved;
  }

  private String versionlessPackageUrl(String packageName) {
    return String.format("%s/%s", npmRegistryUrl, packageName);
  }

  public static void main(String[] args) throws Exception {
    // args[0] is the application directory; args[1], if given, replaces the default registry URL.
    NpmClientBuilder builder = NpmClient.builder().applicationDirectory(Paths.get(args[0]));
    if (args.length > 1) {
      builder.registryUrl(args[1]);
    }
    NpmClient client = builder.build();
    client.resolve();
  }

  public static NpmClientBuilder builder() {
    return new NpmClientBuilder();
  }

  /**
   * applicationDirectory has no default and must be set before build for resolve to work, while
   * registryUrl falls back to the public npm registry.
   */
  public static class NpmClientBuilder {
    private String registryUrl = NpmClient.DEFAULT_REGISTRY_URL;
    private Path applicationDirectory;

    public NpmClientBuilder registryUrl(String registryUrl) {
      this.registryUrl = registryUrl;
      return this;
    }

    public NpmClientBuilder applicationDirectory(Path applicationDirectory) {
      this.applicationDirectory = applicationDirectory;
      return this;
    }

    public NpmClient build() {
      return new NpmClient(registryUrl, applicationDirectory);
    }
  }
}
