/*
 * Appends timestamped lines to one log file per day. Error and info lines share a file in the
 * configured directory, and debug lines go to a debug subdirectory. Each call opens the file,
 * writes one line ending in CRLF, flushes it and closes it, so no writer is kept between calls.
 * I/O failures never reach the caller.
 */
package app.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger
{
  private String logDir = "";

  public FileLogger(String logDir)
  {
    this.logDir = logDir;
  }

  public final void error(String message) {
    Date now = new Date();
    FileWriter writer = null;
    try {
      File dir = new File(this.logDir);
      // The directory is never created, so a missing path makes the call do nothing.
      if (dir.isDirectory()) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        // Produces a path such as logs/agent_t_yyyy-MM-dd.log, so a new file starts each calendar
        // day in the default time zone.
        String logPath = this.logDir + "/" + "agent_t" + "_" + dayFormat.format(now) + ".log";

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        String line = timeFormat.format(now) + "  " + "[ERROR]" + "  " + message;
        // Append mode keeps the day's earlier lines, and the file is created if it does not exist.
        writer = new FileWriter(logPath, true);
        writer.write(line + "\r\n");
        writer.flush();
      }
    } catch (IOException e) {
      try {
        if (writer != null)
          writer.close();
      }
      catch (IOException closeError)
      {
      }
    }
    finally
    {
      // Errors from close are ignored, so logging never throws an IOException.
      try
      {
        if (writer != null)
          writer.close();
      }
      catch (IOException closeError) {
      }
    }
  }

  public final void info(String message) {
    Date now = new Date();
    FileWriter writer = null;
    try {
      File dir = new File(this.logDir);
      if (dir.isDirectory()) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String logPath = this.logDir + "/" + "agent_t" + "_" + dayFormat.format(now) + ".log";

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        String line = timeFormat.format(now) + "  [INFO]  " + message;
        writer = new FileWriter(logPath, true);
        writer.write(line + "\r\n");
        writer.flush();
      }
    } catch (IOException e) {
      try {
        if (writer != null)
          writer.close();
      }
      catch (IOException closeError)
      {
      }
    }
    finally
    {
      try
      {
        if (writer != null)
          writer.close();
      }
      catch (IOException closeError) {
      }
    }
  }

  public final void debug(String message) {
    Date now = new Date();
    FileWriter writer = null;
    try {
      // Debug lines are written only when a debug folder already exists under the log directory.
      String debugDir = this.logDir + "/" + "debug";
      File dir = new File(debugDir);
      if (dir.isDirectory()) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String logPath = debugDir + "/" + "agent_t" + "_" + dayFormat.format(now) + ".log";
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        String line = timeFormat.format(now) + "  [DEBUG]  " + message;
        writer = new FileWriter(logPath, true);
        writer.write(line + "\r\n");
        writer.flush();
      }
    } catch (IOException e) {
      try {
        if (writer != null)
          writer.close();
      }
      catch (IOException closeError)
      {
      }
    }
    finally
    {
      try
      {
        if (writer != null)
          writer.close();
      }
      catch (IOException closeError) {
      }
    }
  }
}
