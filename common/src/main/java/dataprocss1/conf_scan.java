/*
 * Builds one path>>>md5>>><<< entry per CONF_LIST path, compares the whole text with
 * CONF_FILE_INFO, and hands a changed text to the sender by claiming the shared upload slot.
 */
package dataprocss1;

import common.common_2;

import dataasha.HASHM;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protected configuration files (policy field 13): reports each file's MD5 to the server
 * (MSG_A2S_INTEGRITY) once, and again only after one of them changes.
 */
public class conf_scan
{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public void conf_main_process()
	{
		if(common_2.CONF_LIST.length() == 0)
		{
			return;
		}

		HASHM hashm = new HASHM();
		String str_info = "";
		for (String str_path : common_2.CONF_LIST.split("<<<"))
		{
			if(str_path.length() > 0)
			{
				// A missing file still gets an entry, with an empty hash: path>>>>>><<<.
				str_info += str_path + ">>>" + hashm.get_md5_string(str_path) + ">>><<<";
			}
		}

		if(str_info.equals(common_2.CONF_FILE_INFO))
		{
			return;
		}
		// Stored before the slot is claimed, so a repeat call with unchanged files returns at
		// once.
		common_2.CONF_FILE_INFO = str_info;
		logger.info("CONF SCAN :: PROTECTED FILES CHANGED :: " + str_info);

		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}
		}
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		common_2.set_upload_category(common_2.MSG_A2S_INTEGRITY);
		common_2.set_upload_str_info(str_info);
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
}
