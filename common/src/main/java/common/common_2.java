/*
 * Holds process-wide settings and status as public static fields, plus the one-byte message codes
 * exchanged between agent, server, web and manager (the letters are spelled out in the comment
 * above the codes). set_configure turns one received policy into parsed fields: pipe-separated
 * directory and extension lists become arrays, the raw options are joined into RT_OPTION, and the
 * size and period limits are stored. CURRENT_RUN_PATH must be set before set_configure runs,
 * because it locates the marker file read there. The upload category and string are private and
 * are reached only through the accessor methods, and clear_upload_data resets both together.
 */
package common;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;

public class common_2 {
	public static DatagramSocket isRun = null;
	public static String PID = "";
	public static String UIDKEY = "";
	/**
	 * Filled by set_configure from the pipe-separated directory option; an empty option yields a
	 * one-element array holding an empty string, because String.split keeps that single empty
	 * token.
	 */
	public static String[] DIR_LIST = null;
	/**
	 * Null when the exclusion option has at most one character; otherwise holds paths whose
	 * backslashes were turned into forward slashes.
	 */
	public static String[] DIR_EX_LIST = null;
	public static String DETECT_TYPE = "";
	/**
	 * Upper-cased extensions, or null when the extension option contains a wildcard.
	 */
	public static String[] EXT_INFO_LIST = null;
	/**
	 * Upper-cased excluded extensions, or null when that option is three characters or shorter.
	 */
	public static String[] EXT_EX_INFO_LIST = null;
	public static String[] SCHEDULE_INFO_LIST = null;
	public static String CONF_LIST = "";
	public static String CONF_FILE_INFO = "";
	public static int OS_TYPE = 0;
	public static String VERSION ="";
	public static String NEW_VERSION ="";
	public static int PERIOD_TIME = 0;
	/**
	 * Held in bytes, converted by set_configure from the option given in megabytes.
	 */
	public static int MAX_FILE_SIZE = 0;
	public static long resource_tick = 0;
	public static String UPDIR_LIST ="";
	public static boolean UPDIR_ACTION = false;
	public static String UPDIR_EXTS ="";
	public static boolean UPDIR_IS_USE = false;
	public static String UPDIR_TARGET = "";
	public static String GET_ORG_STRING = "";
	public static String STATIC_IP = "";
	public static boolean INIT_SCAN = false;
	public static boolean ANALYSIS_COMP = false;
	public static boolean RT_PROCESS_RUN = false;
	public static boolean USER_SEARCH = false;
	public static int USER_SEARCH_INIT = 0;
	public static boolean RUNABLE_JAVA7 = false;
	public static int SSL_TYPE = 0;
	public static boolean CPU_OVER_STOP = false;

	/**
	 * Raw policy options joined with #@# by set_configure; def writes this value to a reply file
	 * when a request file appears.
	 */
	public static String RT_OPTION = "";



	/**
	 * These start at -1, a value no real count can take, until a scan sets them.
	 */
	public static int SCAN_FILE_COUNT = -1;
	public static int SCAN_DIR_COUNT = -1;

	public static String UPLOAD_DATA_INFO_FILE = "";
	public static String GET_OPTION_FILE_PATH = "";
	public static String CURRENT_RUN_PATH = "";
	public static String JAVA_PATH = "";
	public static String LOG_PATH = "";
	public static int LOG_LEVEL = 0;

	public static String WFR_UPDATE_INFO = "";
	public static boolean WFR_MONITOR_FLAG = true;

	/**
	 * def sets this to 1 or 2 after it launches the native real-time module; def's loop also acts
	 * on 3 and 4.
	 */
	public static int RT_TYPE = 0;
	public static String SERVER_IP_LIST = "";
	public static ArrayList<String> SERVER_LIST = new ArrayList<String>();

	/**
	 * Private together with UPLOAD_STR_DATA, so both are read and written only through the
	 * accessors at the end of the class.
	 */
	private static byte   UPLOAD_CATEGORY = 0;
	private static String UPLOAD_STR_DATA = "";
	public static String UPDATE_FILELIST    = "";
	public static boolean DOWNLOAD_COMP     = false;
	public static String UPDATE_LOCAL_PATH  = "";
	public static int UPLOAD_STEP  = 0;
	public static boolean UPLOAD_DATA_COMP = false;
	public static boolean UPLOAD_DATA_COMP_READY = false;

	//AGENT STATUS
	public static int RUN_STATUS_INFO = 0;
	public static boolean CONNECT_STATUS = false;
	/**
	 * Fixed status codes; compare against these names rather than repeating the literals.
	 */
	public final static int WAIT_STATUS = 10000;
	public final static int STOP_STATUS = 11111;
	public static int AGENT_RUN_STATUS = 0;
	public static String AGENT_CPU_INFO  = "";
	public static String AGENT_CPU_INFO2  = "";
	public static String AGENT_MEM_INFO  = "";
	public static String AGENT_DISK_INFO = "";

	public static int UPDATE_INIT_STATUS = 0;

	public static int RN_OVER_TYPE = 0;
	public static int RN_LOOP = 0;
	public static int OPT_CPU_MAX = 0;
	
	public static boolean CHECK_ACCESS_LOG =false;
	/**
	 * Starts at 0, which matches none of the three lock constants below.
	 */
	public static byte CHANNEL_LOCK =0;
	public final static byte LOCK_FREE = 1;
	public final static byte LOCK_ALLOCK = 2;
	public final static byte LOCK_COMP = 3;
	public static boolean FORCE_SEARCH_COMM = false;
	public static boolean FORCE_SEARCH_MAIN = false;
	public static boolean FORCE_SEARCH_ONETIME = false;
	public static boolean FORCE_SEARCH_COMM_2 = false;
	public static boolean FORCE_STOP_COMPLETE = false;
	
	public static int REALTIME_FILE_COUNT = 0;
	public static int REALTIME_DIR_COUNT = 0;
	
	public static String FILE_PER = "";
	public static boolean b_srv_update = false;

	//#######################################
	// COMMON ACTION CODE
	//#######################################

	// ------------------------------
	// A:AGENT S:SERVER W:WEB J:JRMANAGER
	// ------------------------------
	public final static byte MSG_A2S_INSTALL  		= 0x01;
	public final static byte MSG_A2S_GET_POLICY		= 0x02;
	public final static byte MSG_A2S_ANALISYS_DATA	= 0x03;
	public final static byte MSG_A2S_DELETE_DATA	= 0x04;
	public final static byte MSG_A2S_AUTO_QRNT      = 0x08;
	public final static byte MSG_A2S_FILE_COUNT     = 0x14;

	public final static byte MSG_S2A_INSTALL     	= 0x05;
	public final static byte MSG_S2A_SEND_POLICY 	= 0x06;
	public final static byte MSG_S2A_AUTO_QRNT 		= 0x07;
	public final static byte MSG_S2A_UPDATE         = 0x09;

	public final static byte MSG_W2S_AGENT_STATUS 	= 0x10;
	public final static byte MSG_W2S_AGENT_QRNT 	= 0x11;
	public final static byte MSG_S2W_AGENT_STATUS 	= 0x12;
	public final static byte MSG_W2S_GET_DIR_LIST   = 0x61;
	public final static byte MSG_A2S_AGENT_STATUS   = 0x13;



	public final static byte MSG_A2S_AGENT_UIDKEY   = 0x35;
	public final static byte MSG_A2S_CHECK_POLICY   = 0x36;
	public final static byte MSG_S2A_CHECK_POLICY   = 0x37;
	public final static byte MSG_A2S_RESOURCE_INFO  = 0x38;
	public final static byte MSG_A2S_CHECK_INT_ANALYSIS  = 0x39;
	/**
	 * Shares the value 0x39 with MSG_A2S_CHECK_INT_ANALYSIS, just as the two USER_SEARCH_FIN codes
	 * share 0x42, so the byte alone does not distinguish either pair.
	 */
	public final static byte MSG_S2A_INT_ANALYSIS_COMPLETE = 0x39;

	public final static byte MSG_A2S_REQUEST_FILE = 0x40;
	public final static byte MSG_S2A_USER_SEARCH  = 0x41;
	public final static byte MSG_A2S_USER_SEARCH_FIN  = 0x42;
	public final static byte MSG_S2A_USER_SEARCH_FIN  = 0x42;
	public final static byte MSG_A2S_FILE_LIST  = 0x43;
	public final static byte MSG_A2S_GET_LIST = 0x44;
	public final static byte MSG_S2A_FILE_LIST_COMPLETE = 0x45;
	
	public final static byte MSG_A2S_ANALISYS_DATA_NON_ZIP = 0x46;
	public final static byte MSG_A2S_ANALISYS_DATA_NON_ZIP2 = 0x4a;
	public final static byte MSG_A2S_NONZIP_COMPLETE = 0x47;
	public final static byte MSG_A2S_INIT_NONZIP     = 0x48;
	public final static byte MSG_S2A_CHANGE_P_DATA_N     = 0x49;


	public final static byte MSG_A2S_UPLOAD_LIST_DATA = 0x50;
	public final static byte MSG_A2S_UPLOAD_LIST_INIT = 0x51;
	public final static byte MSG_S2A_FILEDOWN = 0x52;
	public final static byte MSG_A2S_RENAME_DATA   = 0x53;
	public final static byte MSG_A2S_CONF_DEL   = 0x56;


	public final static byte MSG_AGENT_LOG  = 0x18;
	public final static byte MSG_READY_PER  = 0x19;
	public final static byte MSG_JAVA7_ERR  = 0x34;

	public final static byte MSG_S2A_INTEGRITY  = 0x54;
	public final static byte MSG_A2S_INTEGRITY  = 0x55;
	public final static byte MSG_PRIVACY_DEL = 0x62;
	public final static byte MS_AGENT_INIT = 0x63;


	public final static byte MSG_UPDATE_INIT   = 0x1a;
	public final static byte MSG_UPDIR_LIST   = 0x1b;
	public final static byte MSG_UPDIR_BIN    = 0x1c;
	public final static byte MSG_UPDIR_AUTO_ACTION = 0x3f;
	public final static byte MSG_UPDIR_ACTION = 0x1d;
	public final static byte MSG_RESPONSE_DATA = 0x1e;
	public final static byte MSG_SEARCH_CONF  = 0x2c;
	public final static byte MSG_COMM_DATA  = 0x2a;
	public final static byte MSG_ACCESS_LOG = 0x3a;
	public final static byte MSG_UPDIR_TEMP_LIST = 0x3b;
	public final static byte MSG_ACCESS_IP_LIST = 0x3c;
	public final static byte MSG_USER_FORCE_FIN = 0x1f;
	public final static byte MSG_USER_FORCE_START =  0x2f;
	public final static byte MSG_PERIOD_DEL = 0x6a;
	public final static byte MSG_PERIOD_DEL_COMP = 0x6b;
	public final static byte MSG_RN_ALERT = 0x6d;
	public final static byte MSG_CHECK_WIN_SRV  = 0x2e;
	public final static byte MSG_WFR_UPDATE_CHECK  = 0x4b;





	/**
	 * Applies one policy by storing or parsing its arguments into the static fields above. None of
	 * the string arguments may be null, because each is dereferenced.
	 */
	public static void set_configure( 	String opt_dir_list,
								        String opt_dir_except_list,
								        String opt_detect_type,
								        String opt_ext_list,
								        String opt_ext_except_list,
								        String opt_qrnt_type,
								        String opt_qrnt_method,
								        int    opt_max_size,
								        int    opt_period,
								        int    dely_time
									)
	{
		DIR_LIST = opt_dir_list.split("\\|");

		// Built before the exclusion list is rewritten, so RT_OPTION keeps the original
		// backslashes. Example: dirs a|b, exclusions c, extensions *, empty extension exclusions
		// and size 10 give a|b#@#c#@#*#@##@#10#@#.
		RT_OPTION = opt_dir_list + "#@#" + opt_dir_except_list + "#@#"
		+ opt_ext_list + "#@#" + opt_ext_except_list + "#@#"
		+ opt_max_size + "#@#";
		

		// A one-character or empty value counts as no exclusion.
		if ( opt_dir_except_list.length() > 1 )
		{
			opt_dir_except_list = opt_dir_except_list.replace("\\","/");
			DIR_EX_LIST = opt_dir_except_list.split("\\|");
		}
		else
		{
			DIR_EX_LIST = null;
		}

		// A marker file under data decides the detect type. If the marker exists and RT is
		// requested, the type becomes RE and RN_OVER_TYPE becomes 2. If the marker exists and
		// anything else is requested, the marker is deleted and DETECT_TYPE keeps its previous
		// value for this call.
		File fp = new File(CURRENT_RUN_PATH + "/data/rnre.1");
		if ( fp.exists() )
		{
			if ( opt_detect_type.toUpperCase().equals("RT") )
			{
				DETECT_TYPE = "RE";
				RN_OVER_TYPE = 2;
			}
			else
			{
				fp.delete();
			}
		}
		else
		{
			// Without the marker, the requested type is stored upper-cased.
			DETECT_TYPE = opt_detect_type.toUpperCase();
		}

		// The list must be longer than three characters; otherwise the exclusions are cleared.
		if ( opt_ext_except_list.length() > 3 )
		{
			EXT_EX_INFO_LIST = opt_ext_except_list.toUpperCase().split("\\|");
		}
		else
		{
			EXT_EX_INFO_LIST = null;
		}

		// An asterisk anywhere in the extension option clears the list instead of being matched
		// literally.
		if ( opt_ext_list.indexOf("*") == -1 )
		{
			EXT_INFO_LIST = opt_ext_list.toUpperCase().split("\\|");
		}
		else
		{
			EXT_INFO_LIST = null;
		}

		// Cleared on each policy application.
		UPDATE_FILELIST = "";

		PERIOD_TIME = opt_period;
		// Converts megabytes to bytes: 10 becomes 10 * 1024 * 1024 = 10485760.
		MAX_FILE_SIZE = opt_max_size*1024*1024;
		RT_PROCESS_RUN = false;

	}


	/**
	 * Resets category and string together so a later upload starts from empty values.
	 */
	public static void clear_upload_data(){
		UPLOAD_CATEGORY = 0;
		UPLOAD_STR_DATA = "";
	}

	public static byte get_upload_category(){
		return UPLOAD_CATEGORY;
	}

	public static void set_upload_category(byte data){
		UPLOAD_CATEGORY = data;
	}

	public static void set_upload_str_info(String data){
		UPLOAD_STR_DATA = data;
	}

	public static String get_upload_str_info(){
		return UPLOAD_STR_DATA;
	}
}
