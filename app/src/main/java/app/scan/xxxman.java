/*
 * Walks the policy's root folders and appends one record per matching file to list files under
 * data/scan. main holds a UDP port as a single-instance lock. runScan then reads option.ini and
 * the TextCodec-decoded policy (wshield_p) and mode (wshield_u) files into fields, writes the
 * process id to wshield_t2, and recurses through scanDirectory, which hands each file to
 * recordFile. The walk continues only while wshield_t2 exists, waits while wshield_s exists, and
 * writes progress percentages to cinfo. At the end the scanned roots go to wshield_t3 and the
 * target counts to wshield_t.
 */
package app.scan;

import app.codec.TextCodec;
import app.log.FileLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;

public class xxxman {
	/**
	 * Directories entered by scanDirectory. In the non-rescan pass runScan subtracts one after
	 * each root, so the root folders themselves are not counted; the result goes to wshield_t.
	 */
	private int targetDirCount = 0;
	private int targetFileCount = 0;
	/**
	 * Every file seen, matched or not. It drives the 200 ms pause every 50 files and the cinfo
	 * progress write every 500.
	 */
	private int totalFileCount = 0;
	private int totalDirCount = 0;
	/**
	 * Base folder for option.ini and the data directory. It starts as the folder holding the class
	 * path entry and becomes the canonical working directory once a valid policy is read.
	 */
	private String runPath = "";
	private boolean resumeMode = false;
	private boolean isWindows = false;
	/**
	 * Upper size limit in bytes, taken from policy field 5 in megabytes.
	 */
	private long maxFileSize = 0;
	private String[] excludeDirs = null;
	/**
	 * Stays null unless the policy has at least 11 fields, which is how runScan tells that no
	 * policy was loaded.
	 */
	private String[] rootDirs = null;
	private String includePatterns = "";
	/**
	 * Extension tokens of the form ".EXT" with an empty first entry, built from policy field 2;
	 * recordFile skips the first and last entries.
	 */
	private String[] includeTokens = null;
	private String[] excludeTokens = null;

	/**
	 * True only for policy mode "RT" when data/rnre.1 is absent, in resume mode and not one-time.
	 * Roots already listed in wshield_t3 are then skipped and records go to rt2_type_2.
	 */
	private boolean rootRescan = false;
	/**
	 * Static so the bound socket stays referenced while the process runs; holding the port is the
	 * single-instance lock.
	 */
	static public DatagramSocket lockSocket = null;
	private boolean oneTimeOption = false;
	private boolean sleepEnabled = true;
	private String logPath = "";
	/**
	 * Root paths read back from wshield_t3 for the rescan pass.
	 */
	private String[] completedRoots = null;
	/**
	 * Total from FileScanner, used as the denominator of the progress rate.
	 */
	int expectedFileTotal = 0;

	public static void main(String args[]) {

		try {
			// Binding fails when another process already holds port 32173, so a second copy exits
			// here without doing anything.
			lockSocket = new DatagramSocket(32173);
		} catch (SocketException e) {
			return;
		}
		boolean isOneTime = false;
		if (args.length > 0) {
			// Any first argument containing ONETIME, e.g. "-ONETIME", turns off the root rescan.
			if (args[0].indexOf("ONETIME") != -1) {
				isOneTime = true;
			}
		}
		xxxman app = new xxxman(isOneTime);
		app.runScan();
	}

	private xxxman(boolean _isOneTime) {
		targetDirCount = 0;
		targetFileCount = 0;
		runPath = "";
		resumeMode = false;
		rootRescan = false;
		this.maxFileSize = 0;
		this.excludeDirs = null;
		this.rootDirs = null;
		this.includePatterns = "";
		this.includeTokens = null;
		this.excludeTokens = null;
		completedRoots = null;
		sleepEnabled = true;

		this.oneTimeOption = _isOneTime;
	}

	private void loadSleepFlag() {
		// Any N or n in the tsleep value, e.g. tsleep=no, turns off all pauses; runScan performs
		// the same check inline.
		String sleepFlag = this.readOption("tsleep");

		if ((sleepFlag.indexOf("N") != -1) || (sleepFlag.indexOf("n") != -1)) {
			this.sleepEnabled = false;
		}
	}

	/**
	 * Returns the text after the first '=' on the first line of runPath/option.ini whose
	 * lowercased text contains findStr, e.g. "LogPath=/var/log/agent" gives "/var/log/agent". A
	 * missing file, no match or any read error gives "". Text after a second '=' is dropped and
	 * spaces around '=' are kept.
	 */
	private String readOption(String findStr) {
		String optionPath = "";
		String optionStr = "";
		BufferedReader optionFile = null;
		try {
			optionPath = this.runPath + "/option.ini";
			File f = new File(optionPath);
			if (f.exists()) {
				boolean isRead = false;
				optionFile = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));
				while (isRead == false) {
					String lineBuffer = optionFile.readLine();
					if (lineBuffer == null) {
						isRead = true;
						break;
					}
					lineBuffer = lineBuffer.trim();
					String lineLower = lineBuffer.toLowerCase();
					// findStr must be lowercase to match, since only the line is lowercased; it
					// may match anywhere in the line, including the value.
					if (lineLower.indexOf(findStr) >= 0) {
						String tokens[] = lineBuffer.split("\\=");
						if (tokens.length > 1) {
							optionStr = tokens[1];
						}
						isRead = true;
					}
				}

			}
		} catch (java.io.UnsupportedEncodingException e) {
			optionStr = "";
		} catch (IOException e) {
			optionStr = "";
		} catch (Exception e) {
			optionStr = "";
		} finally {
			try {
				if (optionFile != null)
					optionFile.close();
			} catch (IOException ioex) {
			}
		}

		return optionStr;
	}

	private void runScan() {

		try {

			// Takes the folder of the class path entry: "/opt/agent/scan.jar" splits into "", opt,
			// agent, scan.jar and rejoins without the last part as "/opt/agent". A bare "scan.jar"
			// gives "", so the canonical working directory is used instead.
			this.runPath = System.getProperty("java.class.path");
			String tokens[] = this.runPath.split("/");
			int tlen = tokens.length;
			String tmpPath = "";
			for (int i = 0; i < tlen - 1; i++) {
				if (i == tlen - 2)
					tmpPath = tmpPath + tokens[i];
				else
					tmpPath = tmpPath + tokens[i] + "/";
			}
			this.runPath = tmpPath;
			if (this.runPath.length() < 3) {
				File tmpFile = new File(".");
				this.runPath = tmpFile.getCanonicalPath();

			}
		} catch (java.io.IOException e2) {
			this.runPath = ".";

		}
		// option.ini is read from the class path folder here, before runPath may be replaced by
		// the working directory. A value of 3 characters or fewer falls back to runPath/log.
		String rotatePath = this.readOption("logpath");
		if (rotatePath.length() > 3) {
			this.logPath = rotatePath;
		} else {
			this.logPath = this.runPath + "/log";
		}
		File scanDir = new File(this.runPath + "/data/scan");
		scanDir.mkdirs();

		// Raw content shorter than 5 characters, or fewer than 11 "#@#" fields after decoding,
		// leaves every policy field unset.
		String pData = readWholeFile(this.runPath + "/data/wshield_p");
		if (pData.length() >= 5) {
			pData = TextCodec.decode(pData);
			String tokens[] = pData.split("#@#");
			if (tokens.length >= 11) {
				targetDirCount = 0;
				targetFileCount = 0;
				// Once a policy is loaded, all data paths are relative to the canonical working
				// directory, written with forward slashes.
				runPath = "";
				try {
					File tmpFile = new File(".");
					runPath = tmpFile.getCanonicalPath();
				} catch (IOException ioex) {
				}
				runPath = runPath.replace("\\", "/");
				// The old count file is removed so a run that stops early leaves no stale
				// wshield_t.
				deleteFile(this.runPath + "/data/wshield_t");
				// The option value is in MB and the two shifts make it bytes, e.g. 10 -> 10485760.
				maxFileSize = Integer.parseInt(tokens[5]);
				maxFileSize = maxFileSize << 10;
				maxFileSize = maxFileSize << 10; // MB
				excludeDirs = null;
				if ((tokens[1].equals("RT"))) {
					File rfile = new File(this.runPath + "/data/rnre.1");
					if (rfile.exists() == false) {
						rootRescan = true;
					} else {
						rootRescan = false;
					}
				} else {
					rootRescan = false;
				}
				// A field 10 of one character or less means no excluded folders. Otherwise it is a
				// '|' list, with backslashes turned to slashes so matching works on Windows paths
				// too.
				if (tokens[10].length() > 1) {
					excludeDirs = tokens[10].replace("\\", "/").split("\\|");
				} else {
					excludeDirs = null;
				}

				rootDirs = tokens[9].replace("\\", "/").split("\\|");
				// Example: "PHP|JSP|" becomes "|.PHP|.JSP|." and splits into "", ".PHP", ".JSP",
				// "."; recordFile, which checks entries 1 to length-2, then tests .PHP and .JSP.
				includePatterns = "|" + tokens[2].toUpperCase();
				includePatterns = includePatterns.replace("|", "|.");
				includeTokens = includePatterns.split("\\|");
				excludeTokens = null;
				// Excluded extensions are used only when field 3 is longer than 3 characters, and
				// they follow the same token layout.
				if (tokens[3].length() > 3) {
					String tmpExStr = "|" + tokens[3].toUpperCase();
					tmpExStr = tmpExStr.replace("|", "|.");
					excludeTokens = tmpExStr.split("\\|");
				}
				String osName = System.getProperty("os.name");
				// Only used to turn backslashes into slashes in the directory path written with
				// each record.
				if (osName.toLowerCase().indexOf("win") != -1) {
					isWindows = true;
				} else {
					isWindows = false;
				}

			}
		}
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String jvmName = runtime.getName();
		String[] nameParts = jvmName.split("@");
		try {
			// The process id (the part of the JVM name before '@') goes into wshield_t2. From here
			// on scanning continues only while that file exists, so removing it stops the walk.
			xxxman.writeLine(this.runPath + "/data/wshield_t2", nameParts[0], false, false);
		} catch (IOException e) {
		}

		// Decoded wshield_u splits on ">>>". A third field of "F" selects the init listing;
		// anything else selects a resumed one.
		String userStr = readWholeFile(this.runPath + "/data/wshield_u");
		if (userStr.length() >= 5) {
			userStr = TextCodec.decode(userStr);
			String tokens[] = userStr.split(">>>");
			if (tokens[2].equals("F")) {
				this.resumeMode = false;
				rootRescan = false;
			} else {
				this.resumeMode = true;
			}
		}
		String chkCpuSleep = readOption("tsleep");
		if ((chkCpuSleep.indexOf("N") != -1) || (chkCpuSleep.indexOf("n") != -1)) {
			sleepEnabled = false;
		}

		FileLogger logger = new FileLogger(this.logPath);
		String processedData = "";
		logger.info("##### TRAVERSING START ( v2.0 20037 )");
		logger.info("RUN PATH = " + this.runPath);
		// Without a policy of at least 11 fields there are no folders to scan.
		if (this.rootDirs == null) {
			logger.error("CANNOT FIND POLICY");
			return;
		}

		if (this.oneTimeOption == true) {
			rootRescan = false;
			logger.info("ONE TIME OPTION SET COMPLETE");
		}
		if (this.resumeMode == false) {
			logger.info("INIT SCAN PROCESS");
		} else {
			// A rescan needs the roots saved by an earlier run; without a usable wshield_t3 the
			// run stops before touching the scan folder.
			if (this.rootRescan == true) {
				// load t3 file
				String t3Data = readWholeFile(this.runPath + "/data/wshield_t3");
				if (t3Data.length() >= 5) {
					t3Data = TextCodec.decode(t3Data);
					if (t3Data.length() > 3) {
						this.completedRoots = t3Data.split(">>>");
					}
				}
				logger.info("CHECK ROOT SCAN PROCESS");
				if (this.completedRoots == null) {
					logger.error("CANNOT FIND COMPLETED DIR");
					return;
				} else {
					int i;
					for (i = 0; i < this.completedRoots.length; i++) {
						logger.info("COMPLETED ROOT DIR = " + this.completedRoots[i]);
					}
				}

			} else {
				logger.info("RE INDEXING PROCESS");
			}
		}
		// Plain files left in data/scan by an earlier run, and the old progress file, are removed
		// first, because recordFile always appends.
		deleteStaleFiles(new File(this.runPath + "/data/scan"));
		deleteFile(this.runPath + "/data/cinfo");
		logger.debug("GET TOTAL FILE COUNT  START");
		FileScanner calc = new FileScanner();
		// This separate pre-count supplies the progress denominator and gets the same roots,
		// exclusions and sleep flag.
		this.expectedFileTotal = calc.scan(this.rootDirs, this.excludeDirs, this.isWindows, this.sleepEnabled);
		logger.info("GET TOTAL FILE COUNT  = " + this.expectedFileTotal);
		logger.debug("GET TOTAL FILE COUNT  = " + this.expectedFileTotal);
		// Roots are walked in policy order. In rescan mode only roots not inside a completed root
		// are walked, but every root is still added to processedData.
		for (int i = 0; i < rootDirs.length; i++) {
			if (this.rootRescan == false) {
				scanDirectory(new File(rootDirs[i]));
				if (targetDirCount > 0) {
					targetDirCount--;
				}

				// Roots are joined with ">>>", e.g. "/a>>>/b>>>", the same form runScan splits
				// when it reads wshield_t3.
				processedData = processedData + rootDirs[i] + ">>>";
			} else {
				if (!isUnderCompletedRoot(rootDirs[i])) {
					logger.info("NEW DIR DETECT :: " + rootDirs[i]);
					scanDirectory(new File(rootDirs[i]));
				}
				processedData = processedData + rootDirs[i] + ">>>";
			}
		}

		try {
			// Results are saved only if wshield_t2 still exists. If it was removed, wshield_t3 is
			// not rewritten and wshield_t, deleted during policy load, stays absent.
			if (exitRequested()) {
				pData = TextCodec.encode(processedData);
				try {
					xxxman.writeLine(this.runPath + "/data/wshield_t3", pData, false, false);
				} catch (IOException e) {
				}

				if (this.rootRescan == false) {
					// Example: 12 directories and 340 matched files give "12>>>340>>>".
					String cdata = targetDirCount + ">>>" + targetFileCount + ">>>";
					xxxman.writeLine(this.runPath + "/data/wshield_t", cdata, false, false);
				}
			} else {
				logger.info("##### TRAVERSING EXIT:: EXIT DETECT");
			}
		} catch (IOException ioex) {
		}

		logger.info("##### TRAVERSING RESULT :: Target dir count = " + targetDirCount + ", Target file count = "
				+ targetFileCount + " , Total Dir count = " + totalDirCount + ",  Total file count = " + totalFileCount);
		logger.debug("##### TRAVERSING RESULT :: Target dir count = " + targetDirCount + ", Target file count = "
				+ targetFileCount + " , Total Dir count = " + totalDirCount + ",  Total file count = " + totalFileCount);

	}

	/**
	 * Appending "/" on both sides keeps "/srv/web2" from matching a completed "/srv/web", while
	 * "/srv/web/a" does match. The test is containment anywhere in the path, not only a prefix.
	 */
	private boolean isUnderCompletedRoot(String _dir) {
		boolean found = false;
		String pdir = _dir;
		pdir = pdir + "/";
		for (int i = 0; i < this.completedRoots.length; i++) {
			if (pdir.indexOf(this.completedRoots[i] + "/") != -1) {
				found = true;
				break;
			}
		}
		return found;

	}

	/**
	 * Same process-id write that runScan does inline.
	 */
	private void writePidMarker() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String jvmName = runtime.getName();
		String[] nameParts = jvmName.split("@");
		try {
			xxxman.writeLine(this.runPath + "/data/wshield_t2", nameParts[0], false, false);
		} catch (IOException e) {
		}
	}

	/**
	 * True while wshield_t2 exists; the walk checks it before each directory and file and returns
	 * when it is gone.
	 */
	private boolean exitRequested() {

		return fileExists(this.runPath + "/data/wshield_t2");
	}

	/**
	 * Same wshield_t3 load runScan does inline; completedRoots stays unchanged when the file is
	 * short or nearly empty after decoding.
	 */
	private void loadCompletedRoots() {
		String t3Data = readWholeFile(this.runPath + "/data/wshield_t3");
		if (t3Data.length() < 5) {
			return;
		}
		t3Data = TextCodec.decode(t3Data);
		if (t3Data.length() > 3) {
			this.completedRoots = t3Data.split(">>>");
		}
	}

	/**
	 * Overwrites wshield_t3 with the encoded list, ignoring write errors.
	 */
	private void saveCompletedRoot(String _pData) {
		_pData = TextCodec.encode(_pData);
		try {
			xxxman.writeLine(this.runPath + "/data/wshield_t3", _pData, false, false);
		} catch (IOException e) {
		}
	}

	/**
	 * Repeats runScan's path and policy loading as a return-early sequence that sets the same
	 * fields.
	 */
	private void loadConfig() {
		try {
			this.runPath = System.getProperty("java.class.path");
			String tokens[] = this.runPath.split("/");
			int tlen = tokens.length;
			String tmpPath = "";
			for (int i = 0; i < tlen - 1; i++) {
				if (i == tlen - 2)
					tmpPath = tmpPath + tokens[i];
				else
					tmpPath = tmpPath + tokens[i] + "/";
			}
			this.runPath = tmpPath;
			if (this.runPath.length() < 3) {
				File tmpFile = new File(".");
				this.runPath = tmpFile.getCanonicalPath();

			}
		} catch (java.io.IOException e2) {
			this.runPath = ".";

		}
		String rotatePath = this.readOption("logpath");
		if (rotatePath.length() > 3) {
			this.logPath = rotatePath;
		} else {
			this.logPath = this.runPath + "/log";
		}

		File scanDir = new File(this.runPath + "/data/scan");
		scanDir.mkdirs();
		String pData = readWholeFile(this.runPath + "/data/wshield_p");
		if (pData.length() < 5) {
			return;
		}
		pData = TextCodec.decode(pData);
		String[] tokens = pData.split("#@#");
		if (tokens.length < 11) {
			return;
		}
		this.targetDirCount = 0;
		this.targetFileCount = 0;

		this.runPath = "";
		try {
			File tmpFile = new File(".");
			this.runPath = tmpFile.getCanonicalPath();
		} catch (IOException ioex) {
		}
		this.runPath = this.runPath.replace("\\", "/");

		deleteFile(this.runPath + "/data/wshield_t");
		this.maxFileSize = Integer.parseInt(tokens[5]);
		this.maxFileSize = this.maxFileSize << 10;
		this.maxFileSize = this.maxFileSize << 10; // MB
		this.excludeDirs = null;
		if ((tokens[1].equals("RT"))) {
			// check rnre.1
			File rfile = new File(this.runPath + "/data/rnre.1");
			if (rfile.exists() == false) {
				this.rootRescan = true;
			} else {
				this.rootRescan = false;
			}
		} else {
			this.rootRescan = false;
		}
		if (tokens[10].length() > 1) {
			this.excludeDirs = tokens[10].replace("\\", "/").split("\\|");
		} else {
			this.excludeDirs = null;
		}

		this.rootDirs = tokens[9].replace("\\", "/").split("\\|");

		this.includePatterns = "|" + tokens[2].toUpperCase();
		this.includePatterns = this.includePatterns.replace("|", "|.");
		this.includeTokens = this.includePatterns.split("\\|");
		this.excludeTokens = null;
		if (tokens[3].length() > 3) {
			String tmpExStr = "|" + tokens[3].toUpperCase();
			tmpExStr = tmpExStr.replace("|", "|.");
			this.excludeTokens = tmpExStr.split("\\|");
		}
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().indexOf("win") != -1) {
			this.isWindows = true;
		} else {
			this.isWindows = false;
		}

	}

	/**
	 * Drops the last '/'-separated part, e.g. "/a/b/c.txt" gives "/a/b"; a path with no '/' gives
	 * "".
	 */
	private static String parentDirOf(String target) {
		String parent_path = "";
		String tmp_a[] = target.split("/");
		int tlen = tmp_a.length;
		for (int i = 0; i < tlen - 1; i++) {
			if (i == tlen - 2)
				parent_path = parent_path + tmp_a[i];
			else
				parent_path = parent_path + tmp_a[i] + "/";
		}
		return parent_path;
	}

	/**
	 * Same wshield_u check that runScan performs inline.
	 */
	private void loadResumeFlag() {
		String userStr = readWholeFile(this.runPath + "/data/wshield_u");
		if (userStr.length() < 5) {
			return;
		}
		userStr = TextCodec.decode(userStr);
		String[] tokens = userStr.split(">>>");
		if (tokens[2].equals("F")) {
			this.resumeMode = false;
			this.rootRescan = false;
		} else {
			this.resumeMode = true;
		}
	}

	/**
	 * Deletes only plain files directly inside the folder. Subfolders and their contents are left,
	 * and a non-folder argument does nothing.
	 */
	private void deleteStaleFiles(File _rootDir) {
		FileLogger logger = new FileLogger(this.logPath);
		File fileIndex[] = null;
		File dirFile = _rootDir;
		if (dirFile.isDirectory()) {
			fileIndex = dirFile.listFiles();
			if (fileIndex != null) {
				for (int i = 0; i < fileIndex.length; i++) {
					File eFile = fileIndex[i];
					if (!eFile.isDirectory()) {
						deleteFile(eFile.getAbsolutePath());
						logger.info("INIT :: DELETE FILE = " + eFile.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Depth-first walk: each subfolder not excluded is entered recursively before later entries,
	 * and each file goes through recordFile. Every entry first requires wshield_t2 to exist and
	 * passes throttleWhileBusy. When the file is gone, the current level returns and each outer
	 * level returns at its next entry.
	 */
	private void scanDirectory(File _rootDir) {
		FileLogger logger = new FileLogger(this.logPath);
		File fileIndex[] = null;
		String fname = "";
		String fileFullName;
		String dPath = _rootDir.getAbsolutePath();
		if (this.isWindows) {
			dPath = dPath.replace("\\", "/");
		}

		File dirFile = _rootDir;
		if (dirFile.isDirectory()) {

			logger.info("SCAN DIR :: " + dPath);
			if (exitRequested()) {
				targetDirCount++;
				totalDirCount++;
				// Every 20th directory, e.g. the 20th and 40th, adds a 300 ms pause when sleep is
				// on.
				if (targetDirCount % 20 == 0) {
					pauseMillis(300);
				}
				fileIndex = dirFile.listFiles();
				if (fileIndex != null) {
					for (int i = 0; i < fileIndex.length; i++) {
						File eFile = fileIndex[i];
						fname = eFile.getName();
						if (eFile.isDirectory()) {

							if (exitRequested()) {
								throttleWhileBusy();
								// eFile + "/" uses File's path string, so on Windows its
								// backslashes are converted inside isDirIncluded before matching.
								if (isDirIncluded(eFile + "/")) {
									scanDirectory(eFile);
								} else {
									logger.info("SKIP DIR:: " + eFile);
								}
							} else
								return;

						} else {
							if (exitRequested()) {
								throttleWhileBusy();
								int fileProcResult = recordFile(dPath, fname, eFile);
								// -1010 is the size rejection; -1011 and 0 both fall to the else
								// branch, whether or not the file matched.
								if (fileProcResult == -1010) {
									logger.info("SKIP FILE :: FILE NAME = " + eFile.getName() + ", file size = " + eFile.length());
								} else {
									fileFullName = eFile.getName();
									// Case-sensitive: "a.php" is logged, but "A.PHP" is not, nor a
									// name starting with ".php".
									int lastIndex = fileFullName.indexOf(".php");
									if (lastIndex > 0) {
										logger.debug(" - " + eFile.getAbsolutePath());
									}

								}
								totalFileCount++;
								if (totalFileCount % 50 == 0) {
									pauseMillis(200);

								}
								if (totalFileCount % 500 == 0) {
									int rate = 0;
									// Reaching or passing the estimate reports 100, which also
									// avoids dividing by an estimate of 0. E.g. 1500 files of 6000
									// gives 25, written as "25>>>" over the previous cinfo.
									if (totalFileCount >= this.expectedFileTotal) {
										rate = 100;
									} else {
										rate = (totalFileCount * 100) / this.expectedFileTotal;
									}

									String cdata = rate + ">>>";
									try {
										xxxman.writeLine(this.runPath + "/data/cinfo", cdata, false, false);
									} catch (IOException e) {
									}
								}
							} else
								return;
						}

					}
				}
			}
		}
	}

	/**
	 * Returns -1010 for a size outside the limits, -1011 for an empty name and 0 otherwise,
	 * whether or not a record was written. A matching file raises targetFileCount and appends one
	 * record to the list file for the current mode.
	 */
	private int recordFile(String dirName, String fileName, File targetFile) {
		int result = 0;
		File tfile = targetFile;
		long fileSize = tfile.length();
		// Files of 10 bytes or less, or above the limit, return -1010, which scanDirectory logs as
		// a skip.
		if (fileSize > this.maxFileSize || fileSize <= 10) {
			return -1010;
		}
		if (fileName.length() <= 0) {
			return -1011;
		}
		boolean isRef = false;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A '*' anywhere in the include list matches every file that passed the size check.
		if (this.includePatterns.indexOf("*") >= 0) {
			isRef = true;
		} else {
			for (int i = 1; i < this.includeTokens.length - 1; i++) {
				// The token must occur after the first character, so "INDEX.PHP" matches .PHP at 5
				// but a name ".PHP" does not. It may also occur mid-name, as in "A.PHP.BAK".
				if (fileName.toUpperCase().indexOf(this.includeTokens[i]) > 0) {
					isRef = true;
					break;
				}
			}
		}
		// Exclusion applies only to files already matched and uses the same position rule.
		if (isRef == true && this.excludeTokens != null) {
			for (int i = 1; i < this.excludeTokens.length - 1; i++) {
				if (fileName.toUpperCase().indexOf(this.excludeTokens[i]) > 0) {
					isRef = false;
					break;
				}
			}
		}
		if (isRef == true) {
			this.targetFileCount++;
			try {
				String resultStr = "";
				if (this.resumeMode == false) {
					resultStr = dirName + "/" + fileName + ">>>" + fileSize + ">>>" + formatter.format(tfile.lastModified()) + ">>>" + this.targetFileCount
							+ ">>>";
					// Records are grouped 300 per file by the running count: counts 1 to 299 go to
					// init_type_0, and 300 to 599 go to init_type_1.
					int chunk = this.targetFileCount / 300;
					xxxman.writeLine(this.runPath + "/data/scan/init_type_" + chunk, resultStr, true, true);
				} else {
					if (this.rootRescan == false) {
						resultStr = dirName + "/" + fileName + ">>>" + fileSize + ">>>" + formatter.format(tfile.lastModified())
								+ ">>>NON>>>P>>>N>>>";
						int chunk = this.targetFileCount / 300;
						xxxman.writeLine(this.runPath + "/data/scan/period_" + chunk, resultStr, true, true);
					} else {
						// rt2_type_2 gets no line break, so records run together, each ending with
						// ">>><<<".
						resultStr = dirName + "/" + fileName + ">>>" + fileSize + ">>>" + formatter.format(tfile.lastModified()) + ">>><<<";

						xxxman.writeLine(this.runPath + "/data/scan/rt2_type_2", resultStr, true, false);

					}

				}

			} catch (IOException ioex) {
			}

		}

		return result;
	}

	/**
	 * False when the path, with backslashes as slashes, contains any excluded folder followed by
	 * '/'. E.g. an excluded "/var/www/cache" rejects "/var/www/cache/img/"; a null list includes
	 * everything.
	 */
	private boolean isDirIncluded(String _dirPath) {
		if (excludeDirs == null) {
			return true;
		}
		int tmpCount = 0;
		boolean retBool = true;
		String targetDir = _dirPath;
		targetDir = targetDir.replace("\\", "/");
		if (excludeDirs.length > 0) {
			boolean isExists = false;
			for (int i = 0; i < excludeDirs.length; i++) {
				tmpCount = targetDir.indexOf(excludeDirs[i] + "/");
				if (tmpCount != -1) {
					isExists = true;
				}
				if (isExists)
					break;
			}
			if (isExists) {
				retBool = false;
			}
		}
		return retBool;
	}

	/**
	 * Does not pause at all when tsleep turned sleeping off; an interrupt just ends the pause
	 * early.
	 */
	private void pauseMillis(int mills) {
		if (sleepEnabled == false) {
			return;
		}
		try {
			Thread.sleep(mills);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Pauses 1 second once if data/cinfos exists, then waits in 500 ms steps for as long as
	 * data/wshield_s exists, logging the stop and the resume once each.
	 */
	private void throttleWhileBusy() {
		boolean wasStopped = false;
		if (fileExists(this.runPath + "/data/cinfos")) {
			FileLogger logger = new FileLogger(this.logPath);
			logger.info("AGENT STATUS :: DETECTED CPU OVER");
			pauseMillis(1000);

		}
		while (fileExists(this.runPath + "/data/wshield_s") == true) {
			if (wasStopped == false) {
				wasStopped = true;
				FileLogger logger = new FileLogger(this.logPath);
				logger.info("AGENT STATUS :: STOP PROCESS COMPLETE");
			}
			pauseMillis(500);

		}
		if (wasStopped) {
			FileLogger logger = new FileLogger(this.logPath);
			logger.info("AGENT STATUS :: RUN PROCESS COMPLETE");
		}

	}

	/**
	 * The cinfos check of throttleWhileBusy on its own.
	 */
	private void waitIfCpuOver() {
		if (fileExists(this.runPath + "/data/cinfos")) {
			FileLogger logger = new FileLogger(this.logPath);
			logger.info("AGENT STATUS :: DETECTED CPU OVER");
			pauseMillis(1000);

		}
	}

	private static boolean fileExists(String _sFile) {
		boolean exists = false;
		File f = new File(_sFile);
		if (f.exists()) {
			exists = true;
		}
		return exists;
	}

	private static void deleteFile(String _sFile) {
		File file = new File(_sFile);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * The file is opened before the try, so a path that cannot be opened throws to the caller.
	 * append false truncates the file, isEnter adds a CRLF after the text, and closing the writer
	 * flushes it.
	 */
	private static void writeLine(String _sFile, String _sMsg, boolean append, boolean isEnter) throws IOException {

		// Create file
		BufferedWriter out = null;
		FileOutputStream fileOutS = null;
		File nf = new File(_sFile);
		fileOutS = new FileOutputStream(nf, append);
		try {
			OutputStreamWriter osw = new OutputStreamWriter(fileOutS, "UTF-8");
			out = new BufferedWriter(osw);
			if (_sMsg != null) {
				if (isEnter)
					out.write(_sMsg + "\r\n");
				else {
					out.write(_sMsg);
				}
			}

		} catch (IOException ioex) {
			throw ioex;
		} finally {
			try {
				if (out != null)
					out.close();
				fileOutS.close();
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * Joins all lines with their line breaks removed. A missing file or any read error gives "",
	 * which callers treat like content shorter than 5 characters.
	 */
	private static String readWholeFile(String _target) {
		String retStr = "";
		File file = new File(_target);
		BufferedReader br = null;
		try {
			if (file.exists()) {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
				String sline;
				while ((sline = br.readLine()) != null) {
					retStr = retStr + sline;
				}
			}

		} catch (java.io.UnsupportedEncodingException e) {
			retStr = "";
		} catch (IOException ex) {
			retStr = "";
		} catch (Exception e) {
			retStr = "";
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ioex) {
			}
		}
		return retStr;
	}

}
