/*
 * move_files does the moving and builds the reply; auto_action and action_list differ only in
 * category; upload waits for LOCK_FREE, claims LOCK_ALLOCK, fills the slot and sets LOCK_COMP for
 * CommMain's sender.
 */
package qrnt;

import common.common_2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quarantine: moves the listed files into CURRENT_RUN_PATH/qrnt/ as ID_name and reports which
 * ids were moved and which were not. Both calls take HEAD>>>ID<<<PATH>>>ID<<<PATH>>>...
 */
public class QrntAction
{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** Automatic quarantine (category 7): the result goes up as MSG_A2S_AUTO_QRNT. */
	public void auto_action(String str_data)
	{
		upload(common_2.MSG_A2S_AUTO_QRNT, move_files(str_data));
	}

	/** Quarantine from the console (category 17): the result goes up as MSG_COMM_DATA. */
	public void action_list(String str_data)
	{
		upload(common_2.MSG_COMM_DATA, move_files(str_data));
	}

	private String move_files(String str_data)
	{
		String[] str_list = str_data.split(">>>");
		String str_success = "";
		String str_failure = "";
		File qrnt_dir = new File(common_2.CURRENT_RUN_PATH + "/qrnt");
		qrnt_dir.mkdirs();

		// Index 0 is the head, so items start at 1; a text holding only the head gives NOTHING on
		// both sides.
		for(int i = 1 ; i < str_list.length ; i++)
		{
			// An item without <<< throws inside the try, so it is reported as failed, with its
			// whole text as the id.
			String[] item = str_list[i].split("<<<");
			boolean b_moved = false;
			try
			{
				File target = new File(item[1]);
				// The id prefix keeps same-named files from different folders apart; an earlier
				// file with the same id and name is replaced.
				Files.move(target.toPath(), new File(qrnt_dir, item[0] + "_" + target.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				b_moved = true;
			}
			catch(Exception e)
			{
				logger.error("QUARANTINE :: MOVE ERROR :: " + str_list[i]);
			}

			if(b_moved)
			{
				str_success += (str_success.length() == 0 ? "" : ",") + item[0];
			}
			else
			{
				str_failure += (str_failure.length() == 0 ? "" : ",") + item[0];
			}
		}

		if(str_success.length() == 0)
		{
			str_success = "NOTHING";
		}
		if(str_failure.length() == 0)
		{
			str_failure = "NOTHING";
		}
		// For example, head QH, UIDKEY U1 and item 11 moved give QHU1>>>11>>>NOTHING>>>#@#.
		String str_result = str_list[0] + common_2.UIDKEY + ">>>" + str_success + ">>>" + str_failure + ">>>#@#";
		logger.info("QUARANTINE :: RESULT :: " + str_result);
		return str_result;
	}

	private void upload(byte bt_category, String str_result)
	{
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			try
			{
				Thread.sleep(350);
			}
			catch (InterruptedException e)
			{
			}
		}
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		common_2.set_upload_category(bt_category);
		common_2.set_upload_str_info(str_result);
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
}
