package io.takari.npm.model;

import java.util.Map;

/** A package document of the npm registry: every published version, keyed by its version string. */
public class NpmPackageRoot {
  private Map<String, NpmPackageVersion> versions;

  public Map<String, NpmPackageVersion> getVersions() {
    return versions;
  }
}
