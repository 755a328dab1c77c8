package io.takari.npm.model;

import java.util.Map;

/** One version of a package, as the registry lists it, or an application's own package.json. */
public class NpmPackageVersion {
  private String main;
  private Map<String, String> dependencies;
  private NpmDistribution dist;

  public String getMain() {
    return main;
  }

  public Map<String, String> getDependencies() {
    return dependencies;
  }

  public NpmDistribution getDistribution() {
    return dist;
  }
}
