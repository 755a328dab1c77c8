// Stand-in for the semver library that NpmClient imports: only the member NpmClient calls.
// The npm range rules themselves are handed on to org.semver4j.
package io.takari.semver;

import java.util.Collection;

public class Semver {
  /** The highest of versions that satisfies the npm range, as it was given, or null when none does. */
  public static String maxSatisfying(Collection<String> versions, String range) {
    String max = null;
    org.semver4j.Semver maxSemver = null;
    for (String version : versions) {
      org.semver4j.Semver semver = org.semver4j.Semver.parse(version);
      if (semver != null && semver.satisfies(range) && (maxSemver == null || semver.isGreaterThan(maxSemver))) {
        max = version;
        maxSemver = semver;
      }
    }
    return max;
  }
}
