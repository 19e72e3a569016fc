/*
 * Streams a file through MD5 in 8 KiB blocks and returns the digest as hex text, which conf_scan
 * compares to notice changed files.
 */
package dataasha;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HASHM
{
	/**
	 * The file's MD5 as 32 lowercase hex digits; "" when it can't be read.
	 */
	public String get_md5_string(String str_path)
	{
		String str_result = "";
		try (InputStream in = new FileInputStream(str_path))
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				md.update(buf, 0, n);
			}
			for (byte b : md.digest())
			{
				// %02x prints a negative byte as unsigned; for example, -112 becomes 90.
				str_result += String.format("%02x", b);
			}
		}
		catch(Exception e)
		{
			str_result = "";
		}
		return str_result;
	}
}
