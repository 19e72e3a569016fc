/*
 * Runs as a background thread that exchanges the agent's scan and realtime data with a server and
 * applies updates sent back. Each message this class sends goes through the same handshake on
 * static common_2 fields: wait for CHANNEL_LOCK to be LOCK_FREE, claim it with LOCK_ALLOCK, fill
 * in the category and info string, then publish with LOCK_COMP. Replies arrive only as other
 * common_2 fields changing (UPLOAD_STEP, DOWNLOAD_COMP, UPLOAD_DATA_COMP, UPDATE_INIT_STATUS),
 * which the methods poll with sleeps. Files under CURRENT_RUN_PATH/data act as the work queue, and
 * a file is claimed by renaming it to a *_2 or *_3 name before it is read. run sets things up once
 * and then loops forever, choosing a step machine from INIT_SCAN, DETECT_TYPE and USER_SEARCH.
 */
package communication;

import common.common_2;
import common.filemanager;

import app.codec.TextCodec;

import dataasha.HASHM;

import dataprocss1.conf_scan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Everything shared with other threads lives in common_2; the four fields below only carry values
 * from one pass of run to the next.
 */
public class Communication implements Runnable
{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Path of the realtime list file last handed to the channel. While it is longer than 5
	 * characters, realtime_process starts no new upload; check_exist_upload_fileinfo clears it
	 * once that file is gone.
	 */
	private String m_str_upload_data = "";
	/**
	 * Zero means the 5-minute realtime count timer is not running; otherwise it holds the time in
	 * milliseconds at which the current window started.
	 */
	private long rt_count_tick = 0;
	/**
	 * Cached get_md5_string result for WShield-srv.exe. Anything shorter than 16 characters is
	 * treated as not computed yet.
	 */
	private String m_win_srv = "";
	/**
	 * Concatenation of the two get_md5_string results for the WFRClient binary and
	 * Libs/Xman01.tld. It stays empty until one of them is computed and is recomputed after each
	 * WFR update.
	 */
	private String m_wfr_key = ""; 
	
	/**
	 * Handles the first realtime list (rt_type_2) before the second (rt2_type_2); neither step
	 * waits for the server to finish.
	 */
	private void upload_realtime_detect_data()
	{
		realtime_process();
		upload_realtime_detect_data_nonzip_2();
	}
		
	/**
	 * Asks a separate process to stop by writing the kwfrk marker file, then waits for that file
	 * to vanish before Copy_Process overwrites files under wmon.
	 */
	private void KILL_WFR_PROCESS()
	{
		filemanager filemgr = new filemanager();
		
		filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/kwfrk", "kkkkkkkkkkkkkkk");
		
		wating_millis(1000);
		
		// wait until the kill marker file is consumed, at most about 10 seconds
		int loop = 0;
		while(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/kwfrk")==0)
		{
			++loop;
			wating_millis(1000);
			// The check comes after the sleep, so the pass that sets loop to 11 breaks. With the
			// first one-second wait, the longest total wait is twelve seconds.
			if(loop > 10)
			{
				break;
			}		        
	    }
	}
	
	/**
	 * mkdirs also creates any missing parent, so wmon/Libs exists before Copy_Process writes into
	 * it.
	 */
	private void wfr_mkdirs()
	{
		File fp = new File(common_2.CURRENT_RUN_PATH+"/wmon/Libs");
		if(!fp.exists())
		{
			fp.mkdirs();
		}
	}
	
	/**
	 * Reads update/minfo as entries separated by "<<<", each "destination>>>source". For
	 * "/Libs/a.so>>>/tmp/a.so" it copies /tmp/a.so to CURRENT_RUN_PATH/wmon/Libs/a.so and deletes
	 * the source.
	 */
	private void Copy_Process()
	{
		filemanager filemgr = new filemanager();
		
		String minfo = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/update/minfo");
		
		// String.split drops trailing empty pieces, so a closing "<<<" adds no entry. Any entry
		// without ">>>" makes patch_data[1] throw.
		String [] patch_list = minfo.split("<<<");
		
		String [] patch_data = null;
		
		for(int i=0; i<patch_list.length; i++)
		{
			patch_data = patch_list[i].split(">>>");
			filemgr.file_copy(patch_data[1], common_2.CURRENT_RUN_PATH+"/wmon"+patch_data[0]);
			filemgr.file_delete(patch_data[1]);
			wating_millis(100);
		}
		// minfo is deleted only after every entry is copied, so an exception part way leaves the
		// list in place.
		filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/update/minfo");
	}
	
	/**
	 * Acts only when the wmon/reinstall marker exists (file_exist returns 0). It clears the
	 * monitor's logs, config and libraries, then writes a fresh conf.xml.
	 */
	private void make_reinstall()
	{
		filemanager filemgr = new filemanager();	
		
		//--------------------------------------------------
		// RE INSTALL MAKE START
 		//--------------------------------------------------
		
		if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/wmon/reinstall") == 0)
		{
			// delete_dir removes only the plain files directly inside Logs; subfolders and the
			// folder itself stay.
			delete_dir(new File(common_2.CURRENT_RUN_PATH+"/wmon/Logs"));
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/wmon/conf.xml");
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/wmon/data/init.so");
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/wmon/Libs/p1.so");
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/wmon/Libs/p2.so");
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/wmon/Libs/FixA.so");
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/wmon/Libs/FixM.so");
			
			make_web_defence_configure();
			
			
			// The marker goes only after conf.xml has been rewritten, so the reset happens once
			// per marker.
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/wmon/reinstall");
		}
		
	}
	
	/**
	 * Writes wmon/conf.xml as wfrmonitor > configure > jvm_path, srv_ipaddr, srv_ports, agt_id.
	 * Both exceptions are swallowed, so on failure the file is simply not written.
	 */
	private void make_web_defence_configure()
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			
			
			docBuilder = docFactory.newDocumentBuilder();
		
			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("wfrmonitor");
			doc.appendChild(rootElement);
				
			// configure element
			Element configure = doc.createElement("configure");
			rootElement.appendChild(configure);
											
			// jvm path element
			Element jvm_path = doc.createElement("jvm_path");
			// A JAVA_PATH of the bare command "java" is written as empty text; any other value is
			// written unchanged.
			if(common_2.JAVA_PATH.equals("java"))
			{
				jvm_path.appendChild(doc.createTextNode(""));
			}
			else
			{
				jvm_path.appendChild(doc.createTextNode(common_2.JAVA_PATH));
			}
			
			configure.appendChild(jvm_path);
			
			// Only the text before the first ":" is used. "host:9000" gives "host", and a value
			// with no colon is used whole.
			String [] server_ip_info = common_2.SERVER_IP_LIST.split(":");
						
			// server ip address element
			Element server_ip = doc.createElement("srv_ipaddr");
			server_ip.appendChild(doc.createTextNode(server_ip_info[0]));
			configure.appendChild(server_ip);
			
			// server ports address element
			Element server_port = doc.createElement("srv_ports");
			server_port.appendChild(doc.createTextNode("10500;10499;"));
			configure.appendChild(server_port);
			
			// server agent id element
			Element agt_id = doc.createElement("agt_id");
			agt_id.appendChild(doc.createTextNode(common_2.UIDKEY));
			configure.appendChild(agt_id);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// The default Transformer copies the DOM unchanged, with no indentation settings.
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(common_2.CURRENT_RUN_PATH+"/wmon/conf.xml"));
				
			transformer.transform(source, result);
			
			
		}
		catch (ParserConfigurationException pce)
		{
					
		}
		catch (TransformerException tfe) 
		{		
					
		}
		
	}
	
	/**
	 * Applies a WFR update. WFR_UPDATE_INFO lists "<<<"-separated "localpath>>>remotepath"
	 * entries, and each is downloaded through the channel in turn. WFR_MONITOR_FLAG stays false
	 * from the start until the patch is complete, so a download timeout leaves it false and leaves
	 * WFR_UPDATE_INFO set. run then calls this method again on its next pass.
	 */
	private void update_wfr_process()
	{
		String [] list_file		= common_2.WFR_UPDATE_INFO.split("<<<");
		String [] data 			= null;
		boolean b_return		= false;
		int loop = 0;
		
		logger.info("WFR UPDATE PROCESS START :: "+common_2.WFR_UPDATE_INFO);
		
		common_2.WFR_MONITOR_FLAG = false;
		
		File f = new File(common_2.CURRENT_RUN_PATH+"/update");
		// mkdirs runs first so that delete_dir has a folder to clear. Files left from an earlier
		// update are removed; subfolders are not.
		f.mkdirs();
		
		delete_dir(new File(common_2.CURRENT_RUN_PATH+"/update"));
				
		
		for(int i=0; i < list_file.length; i++)  
		{
			data = list_file[i].split(">>>");
			
			// Each file request waits for the channel, so downloads go strictly one after another.
			while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
			{
				wating_millis(500);
			}

			common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
			// DOWNLOAD_COMP is cleared and UPDATE_LOCAL_PATH set before LOCK_COMP publishes the
			// request. A completion left over from an earlier file therefore cannot end this wait.
			common_2.DOWNLOAD_COMP = false;
			common_2.UPDATE_LOCAL_PATH = data[0];
			common_2.set_upload_category(common_2.MSG_A2S_REQUEST_FILE);
			common_2.set_upload_str_info(data[1]);
			common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
			
			loop = 0;
			
			// Polls every 500 ms. The wait breaks when loop reaches 41, about 20.5 seconds, and
			// loop > 40 then marks a timeout.
			while(common_2.DOWNLOAD_COMP==false)
			{							
				wating_millis(500);
				++loop;
				if(loop > 40) break;			
			}
			
			if(loop > 40)
			{				
				logger.info("WFR UPDATE ERROR :: download time out - "+data[0]);
				b_return = true;
				break;
			}
		}
		
		if(b_return==false)
		{
			logger.info("WFR UPDATE INFO :: ALL DOWN LOAD COMPLETE  ");
					
			// The order matters: create folders, stop the running process, copy the new files,
			// then hash the copies. The hashes are taken after a one-second pause so they are
			// computed from the replaced files.
			wfr_mkdirs();
			
			KILL_WFR_PROCESS();
			
			logger.info("WFR UPDATE INFO :: ALL WFR KILL COMPLTETE");
			
			wating_millis(500);
			
			Copy_Process();
			
			// GET WFR MD5 KEY
			wating_millis(1000);			
			HASHM md5 = new HASHM();
			
			// OS_TYPE 1 uses the ".exe" file name for the client; every other type uses the bare
			// name.
			if(common_2.OS_TYPE==1)
			{
				m_wfr_key = md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/WFRClient.exe") + md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/Libs/Xman01.tld");
			}
			else
			{
				m_wfr_key = md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/WFRClient") + md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/Libs/Xman01.tld");
			}
			
			logger.info("MAKE_WFR_KEY SUCCESS  "+ m_wfr_key);	
			
			make_reinstall();
			
			common_2.WFR_MONITOR_FLAG = true;
			
			logger.info("WFR UPDATE INFO :: PATCH COMPLETE  ");
			
			// Clearing the list makes run go back to check_wfr_update on later passes.
			common_2.WFR_UPDATE_INFO = "";
		}
	}
	
	/**
	 * Reports the current WFR key to the server on every call. The key is computed once, and only
	 * when one of the client binaries exists.
	 */
	private void check_wfr_update()
	{
		filemanager filemgr = new filemanager();
		
				
		if(m_wfr_key.length()==0 && (filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/wmon/WFRClient") == 0 || filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/wmon/WFRClient.exe") == 0))
		{
			// GET WFR MD5 Key
			HASHM md5 = new HASHM();
			
			if(common_2.OS_TYPE==1)
			{
				m_wfr_key = md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/WFRClient.exe") + md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/Libs/Xman01.tld");
			}
			else
			{
				m_wfr_key = md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/WFRClient") + md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/wmon/Libs/Xman01.tld");
			}
			
			logger.info("MAKE_WFR_KEY SUCCESS  "+ m_wfr_key);
		}
		
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}

		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
					
		common_2.set_upload_category(common_2.MSG_WFR_UPDATE_CHECK);
		// With no client installed the key stays empty. The message then has an empty middle
		// field, for example "UID#@##@#1#@#".
		common_2.set_upload_str_info(common_2.UIDKEY+"#@#"+m_wfr_key+"#@#"+common_2.OS_TYPE+"#@#");
		
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
	
	/**
	 * Claims rt2_type_2 by renaming it to rt2_type_3. A missing file or a failed rename returns at
	 * once, so the list is tried again on a later pass. It then builds the deduplicated file
	 * rt_<millis> and queues it as "path>>>name>>>realtime2>>>".
	 */
	private void upload_realtime_detect_data_nonzip_2()
	{
		filemanager filemgr = new filemanager();	
		
		String str_cur_time = Long.toString(System.currentTimeMillis());
		
		if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/scan/rt2_type_2")!=0) return ;
		
		// The rename comes before the read so that entries appended afterwards go into a new
		// rt2_type_2, not into the list being sent.
		if(filemgr.file_rename(common_2.CURRENT_RUN_PATH+"/data/scan/rt2_type_2", common_2.CURRENT_RUN_PATH+"/data/scan/rt2_type_3") !=0) return ;
			
		String str_target_file = "rt_"+str_cur_time;
		
		re_make_rt_file(str_target_file, 2);
		
		// upload_process
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}

		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
			
		common_2.set_upload_category(common_2.MSG_A2S_ANALISYS_DATA_NON_ZIP);
		common_2.set_upload_str_info(common_2.CURRENT_RUN_PATH+"/data/scan/"+str_target_file+">>>"+str_target_file+">>>realtime2>>>");
		
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;	 	
	}
	
	/**
	 * Sends VERSION and the WShield-srv.exe hash so the server can decide on a patch. When no hash
	 * of at least 16 characters can be obtained, nothing is sent.
	 */
	private void check_win_srv_update()
	{
		if(m_win_srv.length() < 16)
		{
			HASHM md5 = new HASHM();
			
			m_win_srv = md5.get_md5_string(common_2.CURRENT_RUN_PATH+"/WShield-srv.exe");
		}
		
		if(m_win_srv.length() < 16) return ;
		
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}

		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_CHECK_WIN_SRV);
		common_2.set_upload_str_info(common_2.VERSION+"#@#"+m_win_srv+"#@#");
		
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
	
	/**
	 * Requests WShield-srv.exe, which is stored under update, and waits for it to appear. The wait
	 * breaks after 61 one-second polls. WShield-KP is launched only if the file is present by
	 * then; otherwise the method returns without action.
	 */
	private void patch_win_srv()
	{
		filemanager filemgr = new filemanager();
		
		int loop = 0;
		
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}

		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
					
		common_2.UPDATE_LOCAL_PATH = "/WShield-srv.exe";
		common_2.set_upload_category(common_2.MSG_A2S_REQUEST_FILE);
		common_2.set_upload_str_info("/wserver/update/WShield-srv.exe");
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	
		while(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/update/WShield-srv.exe") != 0)
		{	
			wating_millis(1000);
			++loop;
			if(loop > 60) break;			
		}
		
		if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/update/WShield-srv.exe") == 0)
		{
			try
			{
				// exec(String) splits the command on whitespace before starting the process.
				Runtime.getRuntime().exec(common_2.CURRENT_RUN_PATH+"/WShield-KP");
			}
			catch(IOException e){}
		}
		
	}
	
	/**
	 * Turns a realtime list into one upload file that keeps only the newest record per path. n_opt
	 * 1 reads rt_type_3 and any other value reads rt2_type_3; the only call in this class passes
	 * 2. The source list is deleted at the end.
	 */
	private void re_make_rt_file(String str_target_file, int n_opt)
	{
		filemanager filemgr = new filemanager();
		String [] list_file			= null;		
		String str_read = "";
		
		if(n_opt==1)
			str_read = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_3");
		else
			str_read = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/scan/rt2_type_3");
				      
        list_file = str_read.split("<<<");
          
        int n_total = list_file.length;
          
        String [] list_data = null;
        String str_buf = "";
        String str_upload_path = "";
        
        // newest entries first; later duplicates of the same path are skipped
        for(int i=n_total-1; i >= 0; i--)
        {
          	list_data = list_file[i].split(">>>");
            	
            // The path is wrapped in ">>>" on both sides so that "/a" does not match inside "/ab".
            str_buf = ">>>"+list_data[0]+">>>";
            	            	
            // Scanning from the end keeps the last record per path and writes the output in
            // reverse order. For "a>>>1<<<b>>>2<<<a>>>3" it writes "a>>>3", then "b>>>2", and
            // skips "a>>>1".
            if(str_upload_path.indexOf(str_buf) == -1)
            {
            	str_upload_path = str_upload_path + str_buf;
            	
            	try
            	{
            		filemgr.file_write_file(common_2.CURRENT_RUN_PATH+"/data/scan/"+str_target_file, list_file[i], true, true);
                }
                catch(IOException e){}
            }
        }
            
        if(n_opt==1)
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_3");
		else
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt2_type_3");
	}
	
	
	/**
	 * Starts at most one realtime upload at a time. It first drops a finished upload's marker,
	 * then prefers an rt_udata file already waiting. Only when there is none does it build new
	 * ones from rt_type_2.
	 */
	private void realtime_process()
	{
		String str_udata_name = "";
		
		check_exist_upload_fileinfo();
		
		// The length check stands in for "an upload is still in flight"; paths of 5 characters or
		// fewer count as none.
		if(m_str_upload_data.length() <= 5)
		{
			str_udata_name = check_exist_upload_rt_file();
			
			if(str_udata_name.length() < 5)
			{
			  	str_udata_name = re_make_rt_file_2();
			}
						
			if(str_udata_name.length() > 5)
			{
				upload_realtime_data(str_udata_name);
			}
		}
	}
	
	/**
	 * Returns the absolute path of the first file whose name contains "rt_udata", or "" if there
	 * is none or the folder cannot be listed. listFiles gives no fixed order.
	 */
	private String check_exist_upload_rt_file()
	{
		String str_file_name = "";
		
		File node = new File(common_2.CURRENT_RUN_PATH+"/data/scan");
		File [] list_file = null;
		
		list_file = node.listFiles();
		
		if(list_file != null)
		{
			for(int i=0; i < list_file.length; i++)
			{
				if(list_file[i].isFile() == true)
				{
					// The scan also deletes every file in data/scan shorter than 32 bytes,
					// whatever its name, as a side effect.
					if(list_file[i].length() < 32)
					{
						list_file[i].delete();						
					}
					else
					{
						if(list_file[i].getName().indexOf("rt_udata") != -1)
						{
							str_file_name = list_file[i].getAbsolutePath();
							return str_file_name;
						}
					}
				}
			}
		}
		return str_file_name;
	}
	
	/**
	 * Sends VERSION and OS_TYPE, then polls up to 20 times at 500 ms for UPDATE_INIT_STATUS to
	 * leave 0. A status of 1 starts the download; 2 means nothing to do; 0 means no reply arrived
	 * within about 10 seconds. Any other value is neither logged nor acted on.
	 */
	private void check_update_module()
	{
		logger.info("COMMUNICATION PROCESS :: update check process start");
		
		common_2.UPDATE_INIT_STATUS = 0;
		
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}

		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_UPDATE_INIT);
		common_2.set_upload_str_info(common_2.VERSION+"|@|"+common_2.OS_TYPE+"|@|");
		
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
		
		for(int i=0; i<20; i++)
		{
			if(common_2.UPDATE_INIT_STATUS==0)
				wating_millis(500);
			else
				break;
		}
		
		if(common_2.UPDATE_INIT_STATUS==1)
		{
			logger.info("COMMUNICATION PROCESS :: UPDATE PROCESS DETECT");
			
			update_download_process();
		}
		else if(common_2.UPDATE_INIT_STATUS==2)
		{
			logger.info("COMMUNICATION PROCESS :: update check process complete");
		}
		else if(common_2.UPDATE_INIT_STATUS==0)
		{
			logger.info("COMMUNICATION PROCESS :: cannot read response data");
		}
	}
	
	/**
	 * Only in RT mode: once the file named in m_str_upload_data no longer exists (file_exist is
	 * non-zero), the marker is cleared so that the next realtime upload may start.
	 */
	private void check_exist_upload_fileinfo()
	{
		if(common_2.DETECT_TYPE.equals("RT") && m_str_upload_data.length() > 5)
		{
			filemanager filemgr = new filemanager();	
			
			if(filemgr.file_exist(m_str_upload_data)!=0)
			{
				m_str_upload_data = "";
			}
		}
	}
	
	/**
	 * Queues the file as "path>>>name>>>realtime>>>" and records the path. The method does not
	 * wait for the transfer; the in-flight state lasts until the file disappears.
	 */
	private void upload_realtime_data(String str_file_name)
	{
		File filedata = new File(str_file_name);
		
		logger.info("REALTIEM UPLOAD LIST :: "+str_file_name);
						
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		logger.info("REALTIEM UPLOAD LIST :: GET LOCK COMPLETE");
		
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_A2S_ANALISYS_DATA_NON_ZIP);
		common_2.set_upload_str_info(str_file_name+">>>"+ filedata.getName()+">>>realtime>>>");
				
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
		
		
		m_str_upload_data = str_file_name;
		
	}
		
	/**
	 * Claims rt_type_2 by renaming it to rt_type_3, keeps the newest record per path as
	 * re_make_rt_file does, and splits the output over numbered rt_udata files. It returns the
	 * path of the first file written, or "" when rt_type_2 is absent. The other files stay in
	 * data/scan, and check_exist_upload_rt_file picks them up on later passes.
	 */
	private String re_make_rt_file_2()
	{
		filemanager filemgr = new filemanager();
		
		String str_read = "";
		String str_result = "";
		int n_loop = 0;
		int n_data = 0;
		long n_time = System.currentTimeMillis();
		boolean b_flag = false;
				
		if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_2") != 0) return str_result;
		
		filemgr.file_rename(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_2", common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_3");
		
		str_read = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_3");
		
		
		String [] list_file			= null;	
		String [] list_data = null;
		String str_buf = "";
		String str_upload_path = "";
		
        list_file = str_read.split("<<<");
          
        int n_total = list_file.length;
          
        for(int i=n_total-1; i >= 0; i--)
        {
          	list_data = list_file[i].split(">>>");
            	
            str_buf = ">>>"+list_data[0]+">>>";
            	            	
            if(str_upload_path.indexOf(str_buf) == -1)
            {
            	str_upload_path = str_upload_path + str_buf;
            	
            	try
            	{
            		// n_loop is incremented before the test, so the first file gets 299 records
            		// and each later file gets 300. Record 300 moves n_data to 1 and resets n_loop
            		// to 0.
            		++n_loop;
            		
            		if(n_loop >= 300)
            		{
            			++n_data;
            			n_loop = 0;
            		}
            		
            		// n_data and the millisecond time are joined with no separator. n_data 1 and
            		// time 1700000000000 give "rt_udata_11700000000000".
            		String str_upload_file = common_2.CURRENT_RUN_PATH+"/data/scan/rt_udata_"+n_data+""+n_time;
            		            		            		
            		filemgr.file_write_file(str_upload_file, list_file[i], true, true);
                    
                    if(b_flag==false)
                    {
                    	b_flag = true;
                    	str_result = str_upload_file;
                    }
                }
                catch(IOException e){}
            }
        }
            
        
		filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_3");
		
		return str_result;
	}
	
	//////////////////////////////////////////////////////
	// DATA UPLOAD PROCESS
	//////////////////////////////////////////////////////
	private int upload_init_scan_data()
	{
		File [] list_file		= null;
		int rc = 0;
		File node = new File(common_2.CURRENT_RUN_PATH+"/data/scan");
		filemanager filemgr = new filemanager();
			
		check_analysis_complete("analy_status");
				
		list_file = node.listFiles();
		
		for(int i=0; i < list_file.length; i++)
		{
			if(list_file[i].exists() ==false) continue;
			
			if(list_file[i].getName().indexOf("init_type") == -1)
			{
				logger.info("UPLOAD INIT SCAN DATA :: IS NOT UPLOAD LIST DATA  "+list_file[i].getName());
				continue;
			}
			
			if(list_file[i].isFile() == true)
			{	
				int loop_cnt = 0;
				String tmp_data = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/scan_b/data1");
				
				if(tmp_data.length() > 3)
				{
					String [] info_list = tmp_data.split(">>>");
					
					if(info_list[0].equals(list_file[i].getName()))
					{
						loop_cnt = Integer.parseInt(info_list[1]);
												
						// Worked sequence: first try writes 0, and each restart on the same file
						// raises it to 1, 2, then 3. The fifth try finds 3 and moves the file to
						// scan_b instead of sending it again.
						if(loop_cnt >= 3)
						{
							filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan_b/data1");
							filemgr.file_copy2 (list_file[i].getAbsolutePath(), common_2.CURRENT_RUN_PATH+"/data/scan_b/"+list_file[i].getName());
							list_file[i].delete();
							logger.info("UPLOAD INIT SCAN DATA :: MOVE SCAN DATA - "+list_file[i].getName());
							
							// A moved file is reported complete to the server so that it stops
							// waiting for that file.
							run_upload_complete(list_file[i].getName()+">>>");
							
							wating_millis(5000);
							
							continue;
						}
						// loop count process --------------------------------
						loop_cnt++;								
						String temp_data = list_file[i].getName()+">>>"+loop_cnt+">>>";			
						filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/scan_b/data1", temp_data);
						
						// -------------------------------------------------
					}
					else
					{
						// A count for a different file is replaced by a fresh count of 0 for this
						// one.
						filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan_b/data1");
						
						String temp_data = list_file[i].getName()+">>>0>>>";
						
						filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/scan_b/data1", temp_data);
					}
				}
				else
				{
					
					String temp_data = list_file[i].getName()+">>>0>>>";
					
					filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/scan_b/data1", temp_data);
				}
				
				upload_data_make_non_zip(list_file[i].getAbsolutePath()+">>>"+list_file[i].getName()+">>>init>>>", list_file[i].getAbsolutePath());							
				
				filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan_b/data1");
				
				rc = 1;
				break;
			}			
		}		
		return rc;
	}
	
	
	/**
	 * Publishes one upload and blocks until UPLOAD_DATA_COMP or FORCE_SEARCH_COMM becomes true.
	 * The list file is deleted afterwards in both cases.
	 */
	private void upload_data_make_non_zip(String str_meta_data, String str_list_file)
	{
		common_2.UPLOAD_DATA_COMP = false;
		common_2.UPLOAD_DATA_COMP_READY = false;
		
		int loop = 0;
		int loop2 = 0;
		
		filemanager filemgr = new filemanager();
		
		
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_A2S_ANALISYS_DATA_NON_ZIP);
		common_2.set_upload_str_info(str_meta_data);
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
		
		loop2 = 0;
		
		while(common_2.UPLOAD_DATA_COMP==false && common_2.FORCE_SEARCH_COMM == false)			
		{
			wating_millis(500);
			++loop;
			
			// Logs about every 10.5 seconds (21 polls) so that a long wait stays visible in the
			// log.
			if(loop > 20)
			{
				logger.info("WAITING :: UPLOAD DATA COMP WAITING ");
				loop = 0;
			}
			
			// loop2 counts only the polls made after UPLOAD_DATA_COMP_READY is set. Its limit of
			// 360 is about three minutes.
			if(common_2.UPLOAD_DATA_COMP_READY == true)
			{
				++loop2;
			}

			// loop2 is never reset, so once it passes 360 every later poll writes the two files
			// again and sleeps another 100 seconds.
			if(loop2 > 360)
			{
				// upload stalled: request a restart of the agent
				logger.info("WAITING :: UPLOAD DATA COMP WAITING >>>> upload communication error - re upload process");
				
				filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/wshield_u2", common_2.PID);
				filemgr.file_write_string(common_2.GET_OPTION_FILE_PATH, "HSPONL4S");
				wating_millis(100000);				
				logger.info("WAITING :: UPLOAD DATA COMP WAITING >>>> step 1234567");
			}
		}
		
		filemgr.file_delete(str_list_file);
	}
	
	////////////////////////////////////////////////////// 
	// TARGET INFORMATION UPLOAD
	//////////////////////////////////////////////////////
	private void upload_target_file_count()
	{
		String str_send_data = null;
		
		str_send_data = "FILE_COUNT_INFO#@#"+common_2.SCAN_FILE_COUNT+"#@#"+common_2.SCAN_DIR_COUNT+"#@#";
		
		logger.info("COUNT INFO :: "+ str_send_data);
		
		if(str_send_data != null)
		{
			while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
			{
				wating_millis(500);
			}
				
			common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
			
			common_2.set_upload_category(common_2.MSG_A2S_FILE_COUNT);
			common_2.set_upload_str_info(str_send_data);
			
			common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
		}
	}
	
	/**
	 * Sends realtime totals at most once per 5-minute window. The first call with a non-zero count
	 * only starts the timer. When a call comes at or after start + 300000 ms, it sends and sets
	 * the tick to 0. The next call then restarts the timer, so the gap also includes one pass of
	 * the loop.
	 */
	private void upload_target_count_for_realtime()
	{
		if(common_2.REALTIME_FILE_COUNT == 0)
		{
			return ;
		}
		
		if(rt_count_tick == 0)
		{
			rt_count_tick = System.currentTimeMillis();
			return ;
		}
		
		long delay = 5*60*1000; // 5min
		long check_time = rt_count_tick + delay;
		
		if(System.currentTimeMillis() < check_time) 
		{
			return ;
		}
		rt_count_tick = 0;
		
		String str_send_data = "FILE_COUNT_INFO#@#"+common_2.REALTIME_FILE_COUNT+"#@#"+common_2.REALTIME_DIR_COUNT+"#@#REALTIME#@#";
		
		if(str_send_data != null)
		{
			while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
			{
				wating_millis(500);
			}
				
			common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
			
			common_2.set_upload_category(common_2.MSG_A2S_FILE_COUNT);
			common_2.set_upload_str_info(str_send_data);
									
			common_2.CHANNEL_LOCK = common_2.LOCK_COMP;						
		}
	}
	
	/**
	 * Only the category is set; set_upload_str_info is not called for this message.
	 */
	private void upload_target_file_list()
	{
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_A2S_UPLOAD_LIST_DATA);
        				
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
	
	/**
	 * Uses the same "VERSION|@|OS_TYPE|@|" payload as check_update_module, under the policy
	 * category.
	 */
	private void check_option_from_server()
	{
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_A2S_CHECK_POLICY);
			
		common_2.set_upload_str_info(common_2.VERSION+"|@|"+common_2.OS_TYPE+"|@|");
				
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
	
	/**
	 * Takes "name>>>..." and sends only the part before the first ">>>". Input under 3 characters
	 * deletes scan_b/data2 instead and sends nothing, which is how run's replay loop ends early.
	 */
	private void run_upload_complete(String datainfo)
	{
		filemanager filemgr = new filemanager();
		
		if(datainfo.length() < 3)
		{
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan_b/data2");
			return ;
		}
		
		String [] str_temp = datainfo.split(">>>");
		
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
			
		common_2.set_upload_category(common_2.MSG_A2S_NONZIP_COMPLETE);
		common_2.set_upload_str_info(str_temp[0]);
				
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
	
	/**
	 * Sends "CHECK_" + tag + "__"; "cleanup" gives "CHECK_cleanup__". It does not wait; callers
	 * poll UPLOAD_STEP for the server's answer.
	 */
	private void check_analysis_complete(String str_data)
	{
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_A2S_CHECK_INT_ANALYSIS);
        	
        common_2.set_upload_str_info("CHECK_"+str_data+"__");
        				
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
		
	}
	
	/**
	 * Keeps only the records whose path no longer exists (file_exist is non-zero), each ended with
	 * "<<<", and drops later records for a path already kept. For "a>>>0<<<b>>>0" with only a
	 * missing, the result is "a>>>0<<<".
	 */
	private String data_exist_check(String str_org)
	{
		String str_result = "";
		String [] str_data = null;
		filemanager filemgr = new filemanager();
		
		str_data = str_org.split("<<<");
		
		for(int i=0; i<str_data.length; i++)
		{
			String [] str_temp = str_data[i].split(">>>");
			
			if(filemgr.file_exist(str_temp[0]) != 0)
			{
				if(str_result.indexOf(str_temp[0]+">>>") == -1)
				{
					str_result += str_data[i] + "<<<";
				}
			}
		}
		
		return str_result;
	}
	
	/**
	 * Claims rt_typep_d by renaming it to rt_typep_d2, reads it and deletes it at once. It sends
	 * only the paths still missing, and only when that text is 5 characters or longer. If
	 * rt_typep_d2 already exists, the call returns without doing anything.
	 */
	private void upload_delete_info()
	{
		int rc = 0;
		String str_send_data = "";
		filemanager filemgr = new filemanager();
		
		if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_d2") == 0) return ;
		
		rc = filemgr.file_rename(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_d", common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_d2");
		
		if(rc != 0) return ;
		
		str_send_data = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_d2");
		
		logger.info("COMMUNICATION PROCESS :: Detection Deleted data ");
		        	
		String str_final = "";
		
        filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_d2");
        
        str_final = data_exist_check(str_send_data);
        
        if(str_final.length() < 5) return ;
        
        while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		
        common_2.set_upload_category(common_2.MSG_A2S_DELETE_DATA);   		   		
        common_2.set_upload_str_info(str_final);        		        		
				
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;		
	}
	
	

	/**
	 * Same claim-and-send flow as upload_delete_info, but sends the records without filtering. It
	 * returns 0 when skipped or sent and the rename result when the rename fails; the caller here
	 * ignores it.
	 */
	private int upload_rename_info()
	{
		int rc = 0;
		String str_send_data = "";
		filemanager filemgr = new filemanager();
			
		if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_r2") == 0) return 0;
		
		rc = filemgr.file_rename(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_r", common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_r2");
		
		if(rc != 0) return rc;
		
		str_send_data = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_r2");
		        	
      	filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_r2");

      		
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}
			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
			        				
       	common_2.set_upload_category(common_2.MSG_A2S_RENAME_DATA);   		   		
       	common_2.set_upload_str_info(str_send_data);        		        		
				
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
		
		return rc;
	}
		
	/**
	 * An interrupt only shortens the sleep. Thread.sleep clears the interrupt status when it
	 * throws, so every polling loop in this class keeps running.
	 */
	private void wating_millis(int n_time)
	{
		try
		{
            Thread.sleep(n_time);
        }
        catch (InterruptedException e)
        {
           logger.error("SLEEP ERROR >>> by pass , "+e.getMessage());
        }
	}
	
	/**
	 * Blocks while the agent is stopped, logging once when the pause starts and once when it ends.
	 */
	private void check_run_status()
	{
		boolean b_flag = false;
			
		while(common_2.AGENT_RUN_STATUS == common_2.STOP_STATUS)
		{
			if(b_flag==false)
			{
				b_flag = true;
				logger.info("COMMUNICATION PROCESS :: STOP PROCESS COMPLETE");
			}		
			wating_millis(1000);
		}
		
		if(b_flag==true)
		{
			logger.info("COMMUNICATION PROCESS :: RUN PROCESS COMPLETE");
		}
	}
	
	/**
	 * Rebuilds the status record "UID>>>VERSION>>>F|S>>>S|R>>>step>>>0>>>0>>>END>>>". F or S
	 * reflects INIT_SCAN and S or R the run status. The tail after the old file's first
	 * ">>>END>>>" is kept, and the whole string is written encoded with TextCodec.
	 */
	private void make_wshield_u(int type)
	{
		String str_uid_data = "";
		filemanager filemgr = new filemanager();
		
		str_uid_data = common_2.UIDKEY+">>>"+common_2.VERSION+">>>";
		
		if(common_2.INIT_SCAN==false)
		{
			str_uid_data += "F>>>";
		}
		else
		{
			str_uid_data += "S>>>";
		}
		
		if(common_2.AGENT_RUN_STATUS == common_2.STOP_STATUS)
		{
			str_uid_data +="S>>>";
		}
		else
		{
			str_uid_data +="R>>>";
		}
		
		str_uid_data += type+">>>0>>>0>>>END>>>";
		
		String org = TextCodec.decode(filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/wshield_u"));
		
		String [] temp = org.split(">>>END>>>");
		
		// Only the piece between the first and second ">>>END>>>" is carried over.
		// "old>>>END>>>extra" keeps "extra".
		if(temp.length > 1)
		{
			str_uid_data += temp[1];
		}
		
		filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/wshield_u", TextCodec.encode(str_uid_data));
	}
	
	/**
	 * Uploads each plain file in data/scan as a "period" upload, one blocking upload at a time. It
	 * returns 1 if the agent was stopped at some point during the run and 0 otherwise, even after
	 * an early break. Callers treat 0 as finished.
	 */
	private int upload_preriod_file_data(boolean b_user_search)
	{
		File [] list_file		= null;
		int rc = 0;
		
		File node = new File(common_2.CURRENT_RUN_PATH+"/data/scan");
		
		if(node.isDirectory() == true)
		{
			list_file = node.listFiles();
			
			if(list_file != null)
			{
				for(int i=0; i < list_file.length; i++)
				{
					if(list_file[i].isDirectory() == true) continue;
					
					upload_data_make_non_zip(list_file[i].getAbsolutePath()+">>>"+list_file[i].getName()+">>>period>>>", list_file[i].getAbsolutePath());
								
					if(common_2.AGENT_RUN_STATUS == common_2.STOP_STATUS)
					{
						logger.info("AGENT STOP :: UPLOAD PERIOD FILE DATA STOP ");
												
						// While paused, a forced search breaks the wait, and the outer check below
						// then ends the loop.
						while(common_2.AGENT_RUN_STATUS == common_2.STOP_STATUS)
						{
							wating_millis(1000);
							
							if(common_2.FORCE_SEARCH_COMM == true)
							{
								break;
							}
						}
						
						logger.info("AGENT STOP :: UPLOAD PERIOD FILE DATA RUN ");
						rc = 1;
					}	
										
					
					
					// User Search Check Logic 2
					if(b_user_search == false)
					{
						if(common_2.USER_SEARCH == true || common_2.FORCE_SEARCH_COMM == true)
						{
							break;
						}
					}
					else
					{
						if(common_2.FORCE_SEARCH_COMM == true)
						{
							break;
						}
					}
				}
			}
		}
		
		return rc;
	}
	
	private void request_file_list()
	{
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_A2S_GET_LIST);
		common_2.set_upload_str_info("GET_FILE_LIST");
		
		
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
	
	/**
	 * When wshield_t exists, it reads "dirs>>>files>>>" (for example "8>>>120>>>" sets 8 folders
	 * and 120 files), moves UPLOAD_STEP to 2 and clears wshield_t and cinfo. Otherwise, if cinfo
	 * exists, its contents are sent on every call until traversal finishes.
	 */
	private void traverse_comp_check()
	{
		filemanager filemgr = new filemanager();
		
		if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/wshield_t") == 0)
		{
			String str_read = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/wshield_t");
			                	
        	String [] list_data = str_read.split(">>>");
        	
        	if(list_data.length < 2)
        	{
        		logger.info("traversing complete file error.."+str_read);
            }
        	else
        	{
        		// parseInt throws on any piece that is not a number.
        		common_2.SCAN_DIR_COUNT 			= Integer.parseInt(list_data[0]);
	            common_2.SCAN_FILE_COUNT 			= Integer.parseInt(list_data[1]);
	            
	            if(common_2.SCAN_FILE_COUNT ==0)
	            {
	            }
        		
        		logger.info("TRAVERSING COMPLETE (dir count = "+common_2.SCAN_DIR_COUNT+", file count ="+common_2.SCAN_FILE_COUNT);	                	        		
        		// delete traversing file complete wshield_t
	            filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/wshield_t");
	            
                // set UPLOAD STEP 2	            
                common_2.UPLOAD_STEP = 2;
                
                make_wshield_u(common_2.UPLOAD_STEP);
                
                filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/cinfo");
        	}
		}
       	else if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/cinfo") == 0)
       	{        		
       		String str_read = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/cinfo");
       		            		
       		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
			{
				wating_millis(500);
			}
				
			common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
        		            						
			common_2.set_upload_category(common_2.MSG_READY_PER);
       		common_2.set_upload_str_info(str_read);		
			common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
       	}
	}
	
	/**
	 * Order: renames, realtime upload, then deletions. upload_delete_info runs again later in the
	 * same pass of run.
	 */
	private void realtime_comm_process()
	{
		upload_rename_info();
		
		upload_realtime_detect_data();				
		upload_delete_info();
	}
	
	/**
	 * Claims ruresult by renaming it to ruresult_1, then reads it as UTF-8. Each line lists paths
	 * separated by ":::". A path that exists is appended to rt_type_2 as "path>>>size>>>yyyy-MM-dd
	 * HH:mm:ss>>><<<". A path that is gone goes to rt_typep_d as a record of zeros. A failed
	 * rename returns at once.
	 */
	private void realtime_comm_by_unix()
	{
		filemanager fm = new filemanager();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int rc = 0;
		
		rc = fm.file_rename(common_2.CURRENT_RUN_PATH + "/data/ruresult", common_2.CURRENT_RUN_PATH + "/data/ruresult_1");
		if(rc != 0)
			return;
		
		BufferedReader in = null;

		try {			
			
			File fileDir = new File(common_2.CURRENT_RUN_PATH+"/data/ruresult_1");
			if (fileDir.exists()) {
			
				in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir),"UTF8"));
			
				String str;
				int loop = 0;
				while ((str = in.readLine()) != null) {
					String [] list_info = str.split(":::");

					for(int kk=0; kk<list_info.length; kk++)
					{
						File fp = new File(list_info[kk]);
						if(fp.exists())
						{
							String temp_str = list_info[kk] + ">>>" + fp.length() + ">>>" + sdf.format(fp.lastModified()) + ">>>"+"<<<";
							fm.file_write_file(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_2", temp_str, true, false);
						}
						else
						{
							// file no longer exists: record it as deleted
							String str_write = list_info[kk] + ">>>0>>>0>>>0>>>0>>>0>>><<<";
							
							fm.file_write_file(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_d", str_write, true, false);
						}
						
						++loop;
						// Pauses 500 ms after every 101 paths to spread the file writes over time.
						if(loop > 100)
						{
							loop = 0;
							wating_millis(500);
						}
					}
				}
				
				wating_millis(500);
				
				// Reached only without an exception; otherwise ruresult_1 is left in place.
				fileDir.delete();
			}

		
		} 
		catch (UnsupportedEncodingException e) {				
		} 
		catch (IOException e) {
			
		}
		catch (Exception e) {
					
		}
		finally {			
			try {
				if (in != null) {
					in.close();
				}
			} 
			catch (IOException e) {
			}
		}		
	}
	
	/**
	 * Init-scan step machine, one step per call, driven by common_2.UPLOAD_STEP. 0 asks for a
	 * server cleanup and blocks until UPLOAD_STEP becomes 1 outside this method. 1 waits for
	 * traversal, 2 sends the list and counts, 4 and 6 send checks, and 5 uploads one init file.
	 * Step 3 and unlisted values do nothing; they move on only when UPLOAD_STEP is changed
	 * elsewhere.
	 */
	private int init_scan_comm_process()
	{
		int ret = 0;
		
		switch(common_2.UPLOAD_STEP)
		{
			case 0:
				
				logger.info("Server Clean up start");
				
				check_analysis_complete("cleanup");
				
				while(common_2.UPLOAD_STEP!=1)
				{
					wating_millis(1000);
				}
				logger.info("Server Clean up complete");
				
				// set UPLOAD STEP 1
	            common_2.UPLOAD_STEP = 1;
				break;
			
			case 1:
				logger.info("Traverse comp check");
				
				traverse_comp_check();
				
				break;
				
			case 2:	
				
				logger.info("upload target file list step");
				upload_target_file_list();
				
				// set UPLOAD STEP 3				
                common_2.UPLOAD_STEP = 3;			
                
                upload_target_file_count();
				break;
			
			case 4:
						
				logger.info("CHECK:: target list check ");
				check_analysis_complete("upload_list");			
				
				break;
				
			case 5:
				
				logger.info("CHECK:: UPLOAD LIST COMP");
				
				ret = upload_init_scan_data();
				
				// A return of 0 means no init file was left to upload, so the machine moves to the
				// final check.
				if(ret == 0)
				{
					common_2.UPLOAD_STEP = 6;
                	
                	make_wshield_u(common_2.UPLOAD_STEP);
				}
				
				break;
				
			case 6:			
							
				if(common_2.DETECT_TYPE.equals("RT"))
				{
					check_analysis_complete("rt_anly_comp");
				}
				else
				{
					check_analysis_complete("pe_anly_comp");
				}		
				
				break;
		}
		
		return ret;
	}
	
	/**
	 * Period-scan step machine with the same pattern as init_scan_comm_process. Step 5 requests
	 * the file list and jumps to 6, step 7 uploads every scan file, and step 9 sends the final
	 * check. Steps 0, 3, 6 and 8 do nothing here.
	 */
	private void period_comm_process()
	{
		int rc = 0;
		
		switch(common_2.UPLOAD_STEP)
		{			
			case 1:		
				traverse_comp_check();
				
				break;
				
			case 2:			
				check_analysis_complete("period_init");
				logger.info("CHECK:: PERIOD INIT PROCESS");
				
				// next step 
				upload_target_file_list();
				
				 // set UPLOAD STEP 3				
		        common_2.UPLOAD_STEP = 3;
		        			
				// Waits until the list message's lock is back at LOCK_FREE before logging step 3
				// and sending the counts.
				while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
				{
					wating_millis(500);
				}
				
				logger.info("CHECK:: UPLOAD STEP 3 COMPELTE");
				
				upload_target_file_count();	
		        			
				break;
			
			case 4:
						
				logger.info("CHECK:: target list check ");
				check_analysis_complete("upload_period_list");
				
				break;
				
			case 5:
				
				request_file_list();
				common_2.UPLOAD_STEP = 6;
				break;
				
			case 7:
				
				rc = upload_preriod_file_data(false);
				// A return of 1 means the agent was paused, so step 7 runs again on a later pass.
				if(rc == 0)
				{
					common_2.UPLOAD_STEP = 9;
                	
                	make_wshield_u(common_2.UPLOAD_STEP);
				}
				break;
				
			case 9:			
							
				check_analysis_complete("pe_anly2_comp");				
				
				break;
		}
	}
	
	/**
	 * User-search step machine. On the first call (USER_SEARCH_INIT 0) it restarts at step 0,
	 * marks the search started with 1, and blocks until something else sets 2. Steps then follow
	 * period_comm_process, except that step 0 also goes to traverse_comp_check and step 9 does not
	 * rewrite wshield_u.
	 */
	private void user_search_process()
	{
		int rc = 0; 
		
		if(common_2.USER_SEARCH_INIT==0)
		{
			logger.info("[USER SEARCH] USER_SEARCH_INIT PROCESS START");
			// 유저검색 시작 -- > 일단 처음부터 시작해야 한다. 
			common_2.UPLOAD_STEP = 0;
			make_wshield_u(common_2.UPLOAD_STEP);
			common_2.USER_SEARCH_INIT = 1; // USER SEARCH WORK START					
			logger.info("[USER SEARCH] USER_SEARCH_INIT SET 1");
			
			while(common_2.USER_SEARCH_INIT != 2) // USER SEARCH TRAVERSE SEARCH COMPLETE FLAG
			{
				wating_millis(1000);
			}
			logger.info("[USER SEARCH] USER_SEARCH SET 2");  
		}
		
		switch(common_2.UPLOAD_STEP)
		{			
			case 0:
			case 1:		
				traverse_comp_check();
				break;
				
			case 2:			
				check_analysis_complete("period_init");
				
				// next step 
				upload_target_file_list();
				
				 // set UPLOAD STEP 3				
		        common_2.UPLOAD_STEP = 3;
		        			
				while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
				{
					wating_millis(500);
				}
				
				logger.info("[USER SEARCH] CHECK:: UPLOAD STEP 3 COMPELTE");
				
				upload_target_file_count();	
		        			
				break;
			
			case 4:
						
				logger.info("[USER SEARCH] CHECK:: target list check ");
				check_analysis_complete("upload_period_list");
				
				break;
				
			case 5:
				
				request_file_list();
				common_2.UPLOAD_STEP = 6;
				break;
				
			case 7:
				
				rc = upload_preriod_file_data(true);
				if(rc == 0)
				{
					common_2.UPLOAD_STEP = 9;
				}
				break;
				
			case 9:			
							
				check_analysis_complete("user_anly2_comp");				
				
				break;
		}
	}
	
	/**
	 * Requests one file from the server through the channel and returns at once, without waiting
	 * for DOWNLOAD_COMP.
	 */
	void send_msg_down_file(String str_file_name)
	{
		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
		{
			wating_millis(500);
		}			
		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
		
		common_2.set_upload_category(common_2.MSG_A2S_REQUEST_FILE);
		common_2.set_upload_str_info(str_file_name);
		                			
		common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
	}
	
	/**
	 * Returns 0 when CURRENT_RUN_PATH/update plus local_path exists, else -1.
	 */
	int check_downloaded(String local_path, String md5)
	{
		String str_local_path = "";
		int rc = 0;
		
		str_local_path = common_2.CURRENT_RUN_PATH + "/update" + local_path;
		
		File f = new File(str_local_path);
		
		if(f.exists())
		{
			rc = 0;
		}
		else
		{
			rc = -1;
		}
		
		return rc;
	}
	
	/**
	 * Deletes, and logs, each plain file directly inside node. Subfolders and node itself remain.
	 */
	private void delete_dir(File node)
	{
		File [] list_file		= null;
		filemanager filemgr = new filemanager();
		
		if(node.isDirectory() == true)
		{
			list_file = node.listFiles();
			if(list_file != null)
			{
				for(int i=0; i < list_file.length; i++)
				{
					if(list_file[i].isDirectory() == true) continue;
					
					filemgr.file_delete(list_file[i].getAbsolutePath());
					logger.info("UPDATE :: DELETE FILE = "+ list_file[i].getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Downloads every "local>>>remote" entry of UPDATE_FILELIST into update, then hands over to
	 * the update helpers. On a download timeout it returns early with UPDATE_FILELIST unchanged,
	 * so run starts it again on its next pass.
	 */
	private void update_download_process()
	{
		String [] list_file 	= null;
		String [] data 			= null;
		
		list_file = common_2.UPDATE_FILELIST.split("<<<");
		
		logger.info("UPDATE PROCESSL::" + common_2.UPDATE_FILELIST +", data length = "+list_file.length);
		
		filemanager filemgr = new filemanager();
				
		File f = new File(common_2.CURRENT_RUN_PATH+"/update");
		f.mkdirs();
		
		delete_dir(new File(common_2.CURRENT_RUN_PATH+"/update"));
		
		try
		{
			// Starts minfo fresh (append false) with NEW_VERSION followed by "<<<", so no list
			// from an earlier update remains.
			filemgr.file_write_file(common_2.CURRENT_RUN_PATH+"/update/minfo", common_2.NEW_VERSION+"<<<", false, false);
		
			for(int i=0; i < list_file.length; i++)
			{
				data = list_file[i].split(">>>");
				
				while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
				{
					wating_millis(500);
				}
	
				common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
				common_2.DOWNLOAD_COMP = false;
				common_2.UPDATE_LOCAL_PATH = data[0];
	
				common_2.set_upload_category(common_2.MSG_A2S_REQUEST_FILE);
				common_2.set_upload_str_info(data[1]);
				common_2.CHANNEL_LOCK = common_2.LOCK_COMP;			
				
				int loop = 0;
				
				// Same 20.5-second per-file limit as in update_wfr_process.
				while(common_2.DOWNLOAD_COMP==false)
				{							
					wating_millis(500);				
					++loop;
					if(loop > 40) break;
				}
				
				if(loop > 40)
				{
					logger.info("UPDATE ERROR :: download time out - "+data[0]);
					return;
				}
			}
			
			logger.info("### WRITE UPDATE FILE DATA");
			
			// Windows only: install WShield-KP.exe, start subrun.exe if present, and start
			// WShield-KP when a new WShield-srv.exe was downloaded.
			if(common_2.OS_TYPE == 1)
			{
				if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/update/WShield-KP.exe") == 0)
				{	
					filemgr.file_copy(common_2.CURRENT_RUN_PATH+"/update/WShield-KP.exe", common_2.CURRENT_RUN_PATH+"/WShield-KP.exe");
					filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/update/WShield-KP.exe");
					
					logger.info("UPDATE PROCESS :: KP CPY COMP ");				
				}
				
				if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/update/subrun.exe") == 0)
				{
					logger.info("UPDATE PROCESS :: sub run process");
					
					Runtime.getRuntime().exec(common_2.CURRENT_RUN_PATH+"/update/subrun.exe");
				}
				
				if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/update/WShield-srv.exe") == 0)
				{
					Runtime.getRuntime().exec(common_2.CURRENT_RUN_PATH+"/WShield-KP");
					logger.info("UPDATE PROCESS :: KP PROCESS RUN");
					
					// If this thread is still running 60 seconds after starting WShield-KP, it
					// writes the restart markers itself.
					wating_millis(60*1000);
					
					logger.info("### UPDATE KP PROCESS FAILURE... RESTART");
					
					filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/update/minfo");
					
					filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/wshield_u2", common_2.PID);
					filemgr.file_write_string(common_2.GET_OPTION_FILE_PATH, "HSPONL4S");				
				}
			}			
			
			// Reached on every OS once all downloads finish: PID goes to wshield_u2 and a fixed
			// string to the option file, followed by a 60-second pause.
			filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/wshield_u2", common_2.PID);			
			filemgr.file_write_string(common_2.GET_OPTION_FILE_PATH, "DB2HSUPD3==");
			
			wating_millis(60*1000);		
			
		} 
		catch (IOException e) {}		
	}
	
	/**
	 * Reads preriod_del_list as ">>>"-separated paths. Content of 3 characters or fewer is ignored
	 * and kept. Content containing "NOTHING", or of 15 characters or fewer, is only logged.
	 * Otherwise each path that no longer exists is sent as a zero record, and the message is sent
	 * even when no path qualifies. In both of the last two cases the list file is deleted.
	 */
	void check_real_deleted_data()
	{
		filemanager filemgr = new filemanager();
		
		String read_data = "";
		
		read_data = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/preriod_del_list");
		
		if(read_data.length() > 3)
		{
			logger.info("COMMUNICATION PROCESS :: period process -  read data = "+read_data);
			
			if(read_data.indexOf("NOTHING")==-1 && read_data.length() > 15)
			{
				String result = "";
								
				String [] file_list = read_data.split(">>>");
				                    		
	    		for(int i=0; i<file_list.length; i++)
	    		{
	    			if(filemgr.file_exist(file_list[i]) != 0)
	    		    {
	    				result += file_list[i] + ">>>0>>>0>>>0>>>0>>>0>>><<<";
	    				logger.info("COMMUNICATION PROCESS :: period process -  upload deleted data = "+file_list[i]);
	    		    }
	    			else
	    			{
	    				logger.info("COMMUNICATION PROCESS :: period process -  by pass deleted file = "+file_list[i]);
	    			}	    			
	    		}
	    		
	    		while(common_2.CHANNEL_LOCK != common_2.LOCK_FREE)
				{
					wating_millis(500);
				}
    			
	    		common_2.CHANNEL_LOCK = common_2.LOCK_ALLOCK;
	    		
	    		
	            common_2.set_upload_category(common_2.MSG_A2S_DELETE_DATA);   		   		
	            common_2.set_upload_str_info(result);        		        		
					
				common_2.CHANNEL_LOCK = common_2.LOCK_COMP;
				
				logger.info("COMMUNICATION PROCESS :: period process -  upload process end "+ result);
	       		
			}
			else
			{
				logger.info("COMMUNICATION PROCESS :: period process - deleted list is nothing ");
			}
						
			filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/preriod_del_list");
		}
	}
	
	/**
	 * Runs one conf_scan pass for each pass of run once the init scan has finished.
	 */
	private void check_protect_files()
	{
		conf_scan scan = new conf_scan();
		
		scan.conf_main_process();
	}
	
	/**
	 * Called on every init-scan pass so that no realtime, rename or delete list builds up while
	 * INIT_SCAN is false.
	 */
	private void delete_rt_files()
	{
		filemanager filemgr = new filemanager();
		
		filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_r");
		filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt_typep_d");
		filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan/rt_type_2");
	}
	
	/**
	 * Rewrites wshield_u2 with this process's PID whenever its content differs.
	 */
	private void check_my_pid()
	{
		filemanager filemgr = new filemanager();
		
		String str_read = "";
		
		str_read = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/wshield_u2");
		
		if(str_read.equals(common_2.PID)==false)
		{
			filemgr.file_write_string(common_2.CURRENT_RUN_PATH+"/data/wshield_u2", common_2.PID);
		}
	}
	
	@Override
	public void run() 
	{
		logger.info("COMMUNICATION PROCESS :: Connection check");
		
		while(common_2.CONNECT_STATUS==false)
		{
			wating_millis(1000);
		}
		
		logger.info("COMMUNICATION PROCESS :: Connection check complete");
		
		// Resuming an unfinished init scan before step 4: save the step, request a server cleanup,
		// block until UPLOAD_STEP becomes 1 outside this method, then restore the saved step. A
		// saved 0 resumes at 1 because cleanup is already done; a saved 2 resumes at 2.
		if(common_2.INIT_SCAN == false && common_2.UPLOAD_STEP < 4)
		{
			int n_step = common_2.UPLOAD_STEP;
			
			common_2.UPLOAD_STEP = 0;
			
			check_analysis_complete("cleanup");
			
			while(common_2.UPLOAD_STEP!=1)
			{
				wating_millis(1000);
			}
			if(n_step==0) n_step=1;
			common_2.UPLOAD_STEP = n_step;
		}
		
		// update check process
		check_update_module();
		
		logger.info("COMMUNICATION PROCESS :: ALL INIT CHECK COMPLETE");
		
		filemanager filemgr = new filemanager();
		
		int loop = 0;
		
		// Replays a pending completion notice from scan_b/data2: up to four sends, 5 seconds
		// apart, then the file is deleted. The loop also ends as soon as data2 is gone, which
		// happens when its content is under 3 characters.
		while(true)
		{
			if(filemgr.file_exist(common_2.CURRENT_RUN_PATH+"/data/scan_b/data2") == 0)
			{
				String datainfo = filemgr.file_read_string(common_2.CURRENT_RUN_PATH+"/data/scan_b/data2");
										
				logger.info("COMMUNICATION PROCESS :: run upload complete "+datainfo);				                 	
				
				run_upload_complete(datainfo);
				
		        wating_millis(5000);
				++loop;
				
				if(loop > 3)
				{
					filemgr.file_delete(common_2.CURRENT_RUN_PATH+"/data/scan_b/data2");
					logger.info("COMMUNICATION PROCESS :: delete upload complete ");
					break;
				}
			}
			else
			{
				break;
			}	
		}			
		
		while(true)
		{
			// When CPU_OVER_STOP is set, the step work is skipped for this pass, but the upkeep
			// below still runs.
			if(common_2.CPU_OVER_STOP == false)
			{
				if(common_2.AGENT_RUN_STATUS != common_2.STOP_STATUS)
				{	
					if(common_2.INIT_SCAN==false)
					{	
						init_scan_comm_process();
						delete_rt_files();			
					}
					else
					{					
						if(common_2.DETECT_TYPE.equals("RT"))
						{
							if(common_2.USER_SEARCH == false)
							{
								// OS_TYPE values above 2 first turn ruresult into the rt_type_2
								// and rt_typep_d lists, which realtime_comm_process then sends.
								if(common_2.OS_TYPE>2)
								{
									realtime_comm_by_unix();
								}
								realtime_comm_process();
								upload_target_count_for_realtime();
							}
							else
							{							
								user_search_process();	
							}
						}
						else
						{
							if(common_2.USER_SEARCH==false)
							{	
								period_comm_process();
							}
							else
							{
								user_search_process();
							}			
						}
						check_protect_files();
					}				
				}
			}
			else
			{
				logger.info("COMMUNICATION PROCESS :: C-OVER >>>> SKIP");
			}
			
			// Forced search: sets FORCE_SEARCH_COMM_2 and blocks until FORCE_STOP_COMPLETE is set
			// elsewhere.
			if(common_2.FORCE_SEARCH_COMM == true)
			{
				logger.info("COMMUNICATION PROCESS :: USER SEARCH FORCE PROCESS - start");
				common_2.FORCE_SEARCH_COMM_2 = true;
				
				while(common_2.FORCE_STOP_COMPLETE == false)
				{
					wating_millis(500);
				}
				logger.info("COMMUNICATION PROCESS :: USER SEARCH FORCE PROCESS - complete");
			} 
	        			
			wating_millis(3*1000);
			
			check_option_from_server();
			
			wating_millis(3*1000);
			
			if(common_2.DETECT_TYPE.equals("RT")==false) check_real_deleted_data();
			
			// Set by the server's reply to check_update_module or to the policy check;
			// update_download_process runs again on each pass while it stays non-empty.
			if(common_2.UPDATE_FILELIST.length() > 0)
			{
				logger.info("UPDATE PROCESS DETECT");
				update_download_process();
			}	
			
			if(common_2.OS_TYPE==1)
			{
				// The server module check runs only while no WFR update, module update or srv
				// update is pending, so each update is handled on its own.
				if(common_2.WFR_UPDATE_INFO.length() < 3) // SERVER MODULE UPDATE
				{
					if(common_2.b_srv_update==false && common_2.UPDATE_FILELIST.length() < 3)
					{			
						check_win_srv_update();
					}				
				}
			
				if(common_2.b_srv_update==true)
				{
					patch_win_srv();
				}
			}			
			
			if(common_2.DETECT_TYPE.equals("RT"))
			{
				upload_delete_info();
			}	
		
			// Fewer than 3 characters counts as no WFR update pending.
			if(common_2.WFR_UPDATE_INFO.length() < 3)
			{
				check_wfr_update();
			}
			else
			{
				update_wfr_process();
			}
			
			// WAITING TIME 3 SEC
			wating_millis(3*1000);
			
			// End-of-pass upkeep: release a finished realtime upload, wait out any stop, and keep
			// wshield_u2 holding this PID.
			check_exist_upload_fileinfo();
			
			check_run_status();
			
			// WSHIELD_U2 CHECKING PROCESS
			check_my_pid();
		}
	}
	
	
}
