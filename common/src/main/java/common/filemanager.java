package common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the agent, in the form of CpuData's file_* methods and xxxman.writeLine.
 */
public class filemanager
{
	/**
	 * 0 when the file or folder exists, -1 otherwise.
	 */
	public int file_exist(String str_path)
	{
		if(new File(str_path).exists())
		{
			return 0;
		}
		return -1;
	}

	/**
	 * Replaces the file with the UTF-8 text. 0, or -1 on an encoding error, -2 on an I/O error.
	 */
	public int file_write_string(String str_path, String str_data)
	{
		int rc = 0;
		Writer output = null;
		try
		{
			output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(str_path), "UTF8"));
			output.write(str_data);
		}
		catch (java.io.UnsupportedEncodingException uee)
		{
			rc = -1;
		}
		catch (IOException ioe)
		{
			rc = -2;
		}
		finally
		{
			try
			{
				if(output != null)
					output.close();
			}
			catch(IOException ioe)
			{
			}
		}
		return rc;
	}

	/**
	 * The text with its line breaks dropped; "" when missing or unreadable.
	 */
	public String file_read_string(String str_path)
	{
		String str_result = "";
		BufferedReader in = null;
		try
		{
			File fileDir = new File(str_path);
			if(fileDir.exists())
			{
				in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), "UTF8"));
				String str;
				while ((str = in.readLine()) != null)
				{
					str_result += str;
				}
			}
		}
		catch(Exception e)
		{
			str_result = "";
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
			}
			catch(IOException ioe)
			{
			}
		}
		return str_result;
	}

	public void file_delete(String str_path)
	{
		File target = new File(str_path);
		if (target.exists())
		{
			target.delete();
		}
	}

	/**
	 * 0 when the file was deleted, -1 when it was missing or would not go.
	 */
	public int file_delete2(String str_path)
	{
		File target = new File(str_path);
		if (target.exists() && target.delete())
		{
			return 0;
		}
		return -1;
	}

	public int file_rename(String str_from, String str_to)
	{
		if(new File(str_from).renameTo(new File(str_to)))
		{
			return 0;
		}
		return -1;
	}

	/**
	 * Writes the text in UTF-8, appended or over the file, with CRLF after it when isEnter.
	 */
	public void file_write_file(String str_path, String str_data, boolean append, boolean isEnter) throws IOException
	{
		BufferedWriter out = null;
		FileOutputStream fileOutS = new FileOutputStream(new File(str_path), append);
		try
		{
			out = new BufferedWriter(new OutputStreamWriter(fileOutS, "UTF-8"));
			if(str_data != null)
			{
				out.write(isEnter ? str_data + "\r\n" : str_data);
			}
		}
		finally
		{
			try
			{
				if(out != null)
					out.close();
				fileOutS.close();
			}
			catch(Exception ignore)
			{
			}
		}
	}

	/**
	 * Copies the bytes over str_to; 0, or -1.
	 */
	public int file_copy(String str_from, String str_to)
	{
		try
		{
			Files.copy(new File(str_from).toPath(), new File(str_to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return 0;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * As file_copy, creating str_to's folder first.
	 */
	public int file_copy2(String str_from, String str_to)
	{
		File parent = new File(str_to).getAbsoluteFile().getParentFile();
		if(parent != null)
		{
			parent.mkdirs();
		}
		return file_copy(str_from, str_to);
	}
}
