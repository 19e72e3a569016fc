/*
 * Counts files under several root directories by recursing through subdirectories. It skips any
 * subdirectory whose absolute path exactly matches an excluded entry. scan resets the counters and
 * settings kept in fields, so each call starts again from zero.
 */
package app.scan;

import java.io.File;

public final class FileScanner
{
  private boolean unixSeparators;
  private String[] excludedPaths = null;
  private int fileCount;
  private int dirCount;

  public final int scan(String[] roots, String[] excluded, boolean useUnixSeparators, boolean throttle)
  {
    this.unixSeparators = useUnixSeparators;
    this.excludedPaths = excluded;
    this.fileCount = 0;
    this.dirCount = 0;
    for (int i = 0; i < roots.length; i++) {
      scanDirectory(new File(roots[i]), throttle);
    }

    return this.fileCount;
  }

  private void scanDirectory(File dir, boolean throttle) {
    // The count is taken before the isDirectory check, so a root that is not a directory still
    // counts. dirCount is used only to pace throttling.
    this.dirCount += 1;
    if (dir.isDirectory()) {
      File[] children = dir.listFiles();
      if (children != null)
      {
        for (int i = 0; i < children.length; i++) {
          if (children[i].isDirectory()) {
            String path = children[i].getAbsolutePath();
            // Only subdirectories are checked against the exclusion list. Roots are not checked.
            if (isExcluded(path) == 0) {
              scanDirectory(children[i], throttle);
            }
          }
          else {
            this.fileCount += 1;
          }
          // pause briefly every 500 entries to limit I/O load
          if (throttle)
          {
            // Sleeps 50 ms when files plus directories reach a multiple of 500, for example 480
            // plus 20. Interrupts are ignored.
            if ((this.fileCount + this.dirCount) % 500 == 0)
              try {
                Thread.sleep(50L);
              }
              catch (InterruptedException e)
              {
              }
          }
        }
      }
    }
  }

  private int isExcluded(String path)
  {
    int i = 0;
    if (this.excludedPaths != null) {
      if (this.unixSeparators) {
        // Backslashes become slashes so that exclusions written with / match Windows paths. The
        // match is exact and case-sensitive.
        path = path.replace("\\", "/");
      }
      for (int j = 0; j < this.excludedPaths.length; j++) {
        if (path.equals(this.excludedPaths[j])) {
          i = -1;
          break;
        }
      }
    }
    return i;
  }
}
