package io.takari.npm.model;

/** The dist object of a package version: where its tarball is served. */
public class NpmDistribution {
  private String tarball;

  public String getTarball() {
    return tarball;
  }
}
