// Stand-in for the archive library that NpmClient imports: only the members NpmClient calls.
// Reading the gzipped tar is handed on to commons-compress.
package io.tesla.proviso.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class UnArchiver {
  private final boolean useRoot;

  private UnArchiver(boolean useRoot) {
    this.useRoot = useRoot;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Unpacks a gzipped tar into outputDirectory; without useRoot each entry's first path segment is left out. */
  public void unarchive(File archive, File outputDirectory) throws IOException {
    try (InputStream in = Files.newInputStream(archive.toPath());
        TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
      TarArchiveEntry entry;
      while ((entry = tar.getNextEntry()) != null) {
        String name = entry.getName();
        if (!useRoot) {
          name = name.substring(name.indexOf('/') + 1);
        }
        File target = new File(outputDirectory, name);
        if (entry.isDirectory()) {
          target.mkdirs();
        } else if (entry.isFile()) {
          target.getParentFile().mkdirs();
          Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  public static class Builder {
    private boolean useRoot = true;

    public Builder useRoot(boolean useRoot) {
      this.useRoot = useRoot;
      return this;
    }

    public UnArchiver build() {
      return new UnArchiver(useRoot);
    }
  }
}
