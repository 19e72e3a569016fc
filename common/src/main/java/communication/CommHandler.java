/*
 * Handles the agent's inbound server frames on a Netty channel. Each frame is a byte[] with a
 * four-byte big-endian payload length, a one-byte category at offset 4 and the payload from offset
 * 5, and get_messge dispatches on that category. The branches update the static state imported
 * from common_2 and write, rename or delete marker and data files under CURRENT_RUN_PATH. They
 * queue replies by claiming CHANNEL_LOCK, filling the upload category and string, then marking it
 * LOCK_COMP. Multi-frame payloads are appended to temp files by write_update_file and finished off
 * by a later completion category, while policy text goes through set_policy_data, which may
 * rebuild confrt.xml with the XML helpers.
 */
package communication;

import static common.common_2.*;

import common.filemanager;

import app.codec.TextCodec;

import dataasha.HASHM;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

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
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import qrnt.QrntAction;

/**
 * Marked sharable, so Netty allows one instance to sit in several pipelines; startTime and
 * b_download_error are then shared by every channel using it.
 */
@ChannelHandler.Sharable
public class CommHandler extends SimpleChannelInboundHandler<byte[]>
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * -1 means no connection time is recorded. channelActive sets it only while it is negative, so
     * it keeps the first activation time until a ConnectException resets it to -1.
     */
    private long startTime = -1;
    private CommMain client;
    /**
     * Set when any MSG_S2A_FILEDOWN chunk fails to append and stays set across later chunks, so
     * one bad chunk spoils the whole download; only the MSG_A2S_REQUEST_FILE branch reads and
     * clears it.
     */
    private boolean b_download_error = false;

    public CommHandler(CommMain main)
    {
        client = main;
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception 
    {
        if(startTime < 0)
        {
           startTime = System.currentTimeMillis();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception 
    {
    }
    
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception 
    {
        // Runs after the channel leaves its event loop, which follows every close path in this
        // class (exceptions and reader idle). It marks both the owning CommMain and the global
        // CONNECT_STATUS as stopped.
        client.m_n_status = STOP_STATUS;
        CONNECT_STATUS = false;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception 
    {
        // A refused connection clears startTime so the next successful channelActive records a
        // fresh time; other exceptions keep the old value. The channel is closed in both cases.
        if(cause instanceof ConnectException) 
        {
            startTime = -1;
        }
        
        ctx.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only idle events, which come from an IdleStateHandler earlier in the pipeline, are acted
        // on. A reader-idle event means no frame arrived within its timeout, and closing leads to
        // channelUnregistered recording the stopped state; writer-idle and all-idle events are
        // ignored.
        if(!(evt instanceof IdleStateEvent)) {
            return;
        }
        
        IdleStateEvent e = (IdleStateEvent) evt;
        if(e.state() == IdleState.READER_IDLE) {
            ctx.close();
        }
    }

    void println(String msg) 
    {
        if(startTime < 0) 
        {
        }
    }   
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, byte[] bytes) throws Exception
    {
        // All processing, including the sleeps and lock waits inside get_messge, runs on the
        // thread that delivered this frame, so the channel reads nothing further until this call
        // returns.
        get_messge(bytes);
    }
    
    /**
     * Copies n_len payload bytes that follow the five header bytes and decodes them as UTF-8. A
     * frame shorter than 5 + n_len throws ArrayIndexOutOfBoundsException, and a negative n_len
     * throws at the array allocation; neither is caught here, so the exception reaches
     * exceptionCaught, which closes the channel.
     */
    private String get_byte_to_string(byte[] bt_data, int n_len)
    {
        String str_result = "";
        byte[] bt_read = new byte[n_len];
        for(int i = 0 ; i < n_len ; i++)
        {
            bt_read[i] = bt_data[5 + i];           
        }
        
        try
        {
            str_result = new String(bt_read, "UTF-8");
        } 
        catch (UnsupportedEncodingException e)
        {
            str_result = "";
        }
        
        return str_result;
    }
    
    /**
     * Appends the frame payload (bytes 5 up to 5 + n_btlen) to str_path and creates the file if it
     * is absent, which lets a run of chunk frames build one file. Returns false if opening,
     * writing or closing the buffered stream fails; the error is logged and whatever was already
     * written stays on disk.
     */
    public boolean write_update_file(String str_path, byte[] data, int n_btlen)
    {
        boolean b_rc = true;
        byte[] bt_read = new byte[n_btlen];
        // The copy happens before the file is opened, so a frame shorter than 5 + n_btlen throws
        // here rather than returning false.
        System.arraycopy(data, 5, bt_read, 0, n_btlen);

        FileOutputStream fs = null;
        BufferedOutputStream bs = null;
        
        try
        {
            //파일 쓰기.
            fs = new FileOutputStream(new File(str_path), true);
            bs = new BufferedOutputStream(fs);
            bs.write(bt_read);
        } 
        catch(Exception cs)
        {
            logger.error("FILE WRITE ERROR :: " + str_path + " :: " + cs.getMessage());
            b_rc = false;
        }
        finally
        {
            // Closing the buffered stream flushes the bytes written above, so a failed flush also
            // turns the result into false. A failure closing the inner stream afterwards is
            // ignored.
            if (bs != null)
            {
                try
                {
                    bs.close();
                }
                catch (IOException e)
                {
                    logger.error("FILE WRITE ERROR :: " + str_path + " :: " + e.getMessage());
                    b_rc = false;
                }
            }
            
            if (fs != null)
            {
                try
                {
                    fs.close();
                }
                catch (IOException e)
                {
                }
            }
        }   
        return b_rc;
    }

    /**
     * Exactly one branch runs per frame, chosen by the category byte; unknown categories are only
     * logged. Several branches block with sleeps until another thread changes a shared flag or
     * frees CHANNEL_LOCK.
     */
    private void get_messge(byte[] recv_data)
    {
        byte bt_category = 0x00;
        int n_len = 0;
        //카테고리 데이터 뽑아냄.
        bt_category = recv_data[4];
        n_len = byte2int(recv_data);
        
        if(bt_category == MSG_S2A_INSTALL)
        {
            // Decodes with the platform default charset rather than UTF-8. Integer.parseInt throws
            // NumberFormatException on non-numeric text, which ends up in exceptionCaught and
            // closes the channel.
            String str_msg = new String(recv_data , 5 , n_len);
            RUN_STATUS_INFO = Integer.parseInt(str_msg);
            logger.info("GET MESSAGE :: MSG_S2A_INSTALL  >>>> message = "+ str_msg);
        }
        else if(bt_category == MSG_S2A_SEND_POLICY)
        {
            // A policy pushed under this category is applied directly, without the change
            // comparison that MSG_S2A_CHECK_POLICY performs through check_option_data.
            String str_policy = get_byte_to_string(recv_data, n_len);
            set_policy_data(str_policy);
            
            logger.info("GET MESSAGE :: MSG_S2A_SEND_POLICY  >>>> msg = " + str_policy);
        }
        else if(bt_category == MSG_W2S_AGENT_STATUS)
        {
            String str_data_action = get_byte_to_string(recv_data, n_len);
            logger.info("GET MESSAGE :: MSG_W2S_AGENT_STATUS  >>>> msg = " + str_data_action);
            filemanager filemgr = new filemanager();
            // Exactly "S" switches the agent to stopped and writes the stop marker file; any other
            // text, including an empty payload, means running and deletes that marker.
            if(str_data_action.equals("S") == true)
            {
                logger.info("GET MESSAGE :: MSG_W2S_AGENT_STATUS  >>>>> STOP STATUS COMPLETE");
                AGENT_RUN_STATUS = STOP_STATUS;
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/wshield_s" , "SIFXZEEAS23HD2==");
            }
            else
            {
                logger.info("GET MESSAGE :: MSG_W2S_AGENT_STATUS  >>>>> RUN STATUS COMPLETE");
                AGENT_RUN_STATUS = 0;
                filemgr.file_delete( CURRENT_RUN_PATH +"/data/wshield_s");
            }
            
            // Reply handshake used throughout this class: poll until CHANNEL_LOCK is LOCK_FREE,
            // claim it with LOCK_ALLOCK, set the category and payload, then mark it LOCK_COMP.
            // This class never sets LOCK_FREE, so each wait ends only when other code hands the
            // lock back.
            while(CHANNEL_LOCK != LOCK_FREE)
            {
                wating_millis(350);
            }
            CHANNEL_LOCK = LOCK_ALLOCK;
            set_upload_category(MSG_A2S_AGENT_STATUS);
            // The reply payload is "S" for both the stop and the run case.
            set_upload_str_info("S");
            CHANNEL_LOCK = LOCK_COMP;
        }
        else if(bt_category == MSG_S2A_USER_SEARCH_FIN)
        {
            // Ends the user search locally and then replies "__COMPLETE__" under
            // MSG_A2S_USER_SEARCH_FIN, the same reply set_init_complete sends when it finishes a
            // running search.
            USER_SEARCH = false;
            USER_SEARCH_INIT = 0;
            USER_SEARCH = false;
            ANALYSIS_COMP = true;
            while(CHANNEL_LOCK != LOCK_FREE)
            {
                wating_millis(500);
            }

            CHANNEL_LOCK = LOCK_ALLOCK;
            set_upload_category(MSG_A2S_USER_SEARCH_FIN);
            set_upload_str_info("__COMPLETE__");
            CHANNEL_LOCK = LOCK_COMP;
            logger.info("GET MESSAGE :: USER SEARCH PROCESS FIN PROCESS");
        }
        else if(bt_category == MSG_USER_FORCE_FIN)
        {
            // A forced finish is ignored unless a user search is running.
            if( USER_SEARCH == true)
            {
                //조사 포스로 멈춤.
                logger.info("GET MESSAGE :: USER SEARCH FORCE FIN PROCESS  ");
                USER_SEARCH = false;
                USER_SEARCH_INIT = 0;
                USER_SEARCH= false;
                ANALYSIS_COMP = true;
                
                String str_data = get_byte_to_string(recv_data, n_len);
                // The server's payload is echoed back with "SUCCESS" appended: a payload "job7"
                // yields the reply "job7SUCCESS".
                str_data += "SUCCESS";
                
                // These flags hand control to other threads. FORCE_SEARCH_COMM_2 is cleared here,
                // and the loop below returns only after other code sets it true; the wait has no
                // upper bound.
                FORCE_SEARCH_COMM    = true;
                FORCE_SEARCH_MAIN    = true;
                FORCE_SEARCH_ONETIME = true;
                FORCE_SEARCH_COMM_2 = false;
                FORCE_STOP_COMPLETE  = false;
                while(FORCE_SEARCH_COMM_2 == false)
                {
                    wating_millis(500);
                }

                logger.info("GET MESSAGE :: USER SEARCH FORCE FIN PROCESS FINISH - ALL CHECK COMPLETE");
                
                // The status record is rewritten before the reply is queued, so it already shows
                // completion when the server receives the echo.
                set_force_status();
                while(CHANNEL_LOCK != LOCK_FREE)
                {
                    wating_millis(500);
                }
                CHANNEL_LOCK = LOCK_ALLOCK;
                set_upload_category(MSG_COMM_DATA);
                set_upload_str_info(str_data);
                CHANNEL_LOCK = LOCK_COMP;
                // The force flags are reset only after the reply is queued, and
                // FORCE_STOP_COMPLETE true marks the finish for other code.
                FORCE_STOP_COMPLETE = true;
                FORCE_SEARCH_COMM   = false;
                FORCE_SEARCH_MAIN   = false;
                FORCE_SEARCH_ONETIME= false;
                FORCE_SEARCH_COMM_2 = false;
                logger.info("GET MESSAGE :: USER SEARCH FORCE FIN PROCESS FINISH - SUCCESS");
            }
        }
        else if(bt_category == MSG_PRIVACY_DEL)
        {
            //해당 데이터를 삭제한다.
            String str_data_action = get_byte_to_string(recv_data, n_len);
            String str_result = "";
            // The result is built per id by action_privacy_files and goes out under
            // MSG_W2S_GET_DIR_LIST.
            str_result = action_privacy_files(str_data_action);
            while(CHANNEL_LOCK != LOCK_FREE)
            {
                wating_millis(500);
            }
            CHANNEL_LOCK = LOCK_ALLOCK;
            set_upload_category(MSG_W2S_GET_DIR_LIST);
            set_upload_str_info(str_result);
            CHANNEL_LOCK = LOCK_COMP;
            logger.info("GET MESSAGE :: PRIVACY FILES ACTION FIN  - " + str_result);
        }
        else if(bt_category == MSG_S2A_USER_SEARCH)
        {
            // A second start request while a search is running is only logged; USER_SEARCH_INIT is
            // reset only on a real start.
            if(USER_SEARCH == false)
            {
                USER_SEARCH = true;
                USER_SEARCH_INIT = 0;
                logger.info("GET MESSAGE :: USER SEARCH PROCESS START");
            }
            else
            {
                logger.info("GET MESSAGE :: USER SEARCH PROCESS ALREADY RUN STATUS");
            }
        }
        else if(bt_category == MSG_USER_FORCE_START)
        {
            // Same waiting handshake as the forced finish, but FORCE_SEARCH_ONETIME is left alone
            // and the status record is not rewritten. USER_SEARCH becomes true only after the
            // reply has been queued.
            if(USER_SEARCH == false)
            {
                FORCE_SEARCH_COMM    = true;
                FORCE_SEARCH_MAIN    = true;
               
                FORCE_SEARCH_COMM_2 = false;
                FORCE_STOP_COMPLETE  = false;
                
                String str_data = get_byte_to_string(recv_data, n_len);
                str_data += "SUCCESS";
                while(FORCE_SEARCH_COMM_2 == false)
                {
                    wating_millis(500);
                }
                
                while(CHANNEL_LOCK != LOCK_FREE)
                {
                    wating_millis(500);
                }

                CHANNEL_LOCK = LOCK_ALLOCK;
                set_upload_category(MSG_COMM_DATA);
                set_upload_str_info(str_data);
                CHANNEL_LOCK = LOCK_COMP;

                FORCE_SEARCH_COMM   = false;
                FORCE_SEARCH_MAIN   = false;
                FORCE_SEARCH_COMM_2 = false;
                FORCE_STOP_COMPLETE = true;
                USER_SEARCH         = true;
                USER_SEARCH_INIT    = 0;
                logger.info("GET MESSAGE :: USER SEARCH PROCESS 2 -  START");
            }
            else
            {
                logger.info("GET MESSAGE :: USER SEARCH PROCESS ALREADY RUN STATUS");
            }
        }
        else if(bt_category == MSG_UPDATE_INIT)
        {
            // 2 records that the server had no update data. The update branch below moves the
            // status from 0 to 1 only, so it never overwrites a 2.
            UPDATE_INIT_STATUS = 2;
            logger.info("GET MESSAGE :: cannot find update data");
        }
        else if(bt_category == MSG_S2A_UPDATE)
        {
            if(UPDATE_INIT_STATUS == 0)
            {
                UPDATE_INIT_STATUS = 1;
            }
            
            // A list longer than two characters means a pending update list exists, so further
            // update announcements are ignored until other code empties UPDATE_FILELIST.
            if(UPDATE_FILELIST.length() <= 2)
            {
                String str_data_action = get_byte_to_string(recv_data, n_len);
                logger.info("GET MESSAGE :: UPDATE  >>>>> " + str_data_action);
                check_update_list(str_data_action);
            }
        }
        else if(bt_category == MSG_S2A_INT_ANALYSIS_COMPLETE)
        {
            String str_data = get_byte_to_string(recv_data, n_len);
            logger.info("GET SERVER MESSAGE::" + str_data);
            // The substring tests run in this order, so text holding several keywords takes the
            // first match. Both upload_list and upload_period move to step 5 and record that step
            // in the status file, while clean_comp only sets step 1 in memory.
            if(str_data.indexOf("clean_comp") >= 0)
            {
                //서버쪽에서 파일삭제 성공
                UPLOAD_STEP = 1;
                logger.info("upload list check complete :: clean up complete");
            }
            else if(str_data.indexOf("upload_list") >= 0)
            {
                //서버쪽에 업로드 리스트 완성
                UPLOAD_STEP = 5;
                make_wshield_u(UPLOAD_STEP);
                logger.info("upload list check complete :: step 5");
            }
            else if(str_data.indexOf("upload_period") >= 0)
            {
                //서버쪽에 업로드 리스트 완성
                UPLOAD_STEP = 5;
                make_wshield_u(UPLOAD_STEP);
                logger.info("upload list check complete :: step 5");
            }
            else if(str_data.indexOf("initcomplete") >= 0)
            {
                set_init_complete();
            }
        }
        else if(bt_category == MSG_AGENT_LOG)
        {
            //에이전트 로그 남기기 파일 요청
            String str_log_file = get_byte_to_string(recv_data, n_len);


            // wfr_restart has to be tested before restart because it also contains the word
            // restart.
            if(str_log_file.indexOf("wfr_restart") != -1)
            {
                //FR 모듈 다시 설정하기 위한 플래그 설정
                filemanager filemgr = new filemanager();
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/kwfrk" , "kkkkkkkkkkkkkkk");
                logger.info("GET MESSAGE :: WFR RESTART SET COMPLETE");
            }
            else if(str_log_file.indexOf("restart") != -1)
            {
                logger.info("GET MESSAGE :: RESTART ALL");
                filemanager filemgr = new filemanager();
                // Writes PID to wshield_u2 and a fixed marker to the option file, the same pair of
                // writes used by the agent-init branch, by a changed policy in
                // MSG_S2A_CHECK_POLICY and by a changed mcinfo.
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/wshield_u2" , PID);

                filemgr.file_write_string(GET_OPTION_FILE_PATH , "HSPONL4S");
            }
            else
            {
                // Any other text is a log-file request and is echoed back unchanged under
                // MSG_AGENT_LOG.
                while(CHANNEL_LOCK != LOCK_FREE)
                {
                    wating_millis(300);
                }
                
                CHANNEL_LOCK = LOCK_ALLOCK;         
                set_upload_category(MSG_AGENT_LOG);
                set_upload_str_info(str_log_file);
                logger.info("GET MESSAGE :: MSG_AGENT_LOG COMPLETE  >>>>> request data = " + str_log_file);
                CHANNEL_LOCK = LOCK_COMP;
            }
        }
        else if(bt_category == MSG_W2S_GET_DIR_LIST)
        {
            //기존 ui쪽에서 선택한 디렉토리 리스트를 응답
            String str_data_action = get_byte_to_string(recv_data, n_len);
            logger.info("GET MESSAGE :: MSG_W2S_GET_DIR_LIST  >>>>> msg = " + str_data_action);
            String[] list_data  = null;
            // Expects "tag>>>user>>>path". Fewer than three pieces replies "error_input_data";
            // otherwise the first two pieces are echoed, separated by #@#, around the listing.
            list_data = str_data_action.split(">>>");
            String str_result = "";
            if(list_data.length <3)
            {
                str_result = "error_input_data";
            }
            else
            {
                // The root check searches the whole text, so any request containing ">>>root" gets
                // the root listing. Example: "r1>>>u1>>>root" with only C: and D: present on the
                // drive-letter branch replies "r1#@#u1#@#C:>>>D:>>>#@#".
                if(str_data_action.indexOf(">>>root") != -1)
                {
                    //디렉토리 root 필요.
                    str_result = list_data[0] + "#@#" + list_data[1] + "#@#" + get_root_dir() + "#@#";
                }
                else
                {
                    //dir list search
                    str_result = list_data[0] + "#@#" + list_data[1] + "#@#" + get_cur_dirlist(new File(list_data[2] + "/")) + "#@#";
                }
            }
            
            while(CHANNEL_LOCK != LOCK_FREE)
            {
                wating_millis(300);
            }
            
            CHANNEL_LOCK = LOCK_ALLOCK;      
            set_upload_category(MSG_W2S_GET_DIR_LIST);
            set_upload_str_info(str_result);
            logger.info("GET MESSAGE :: MSG_W2S_GET_DIR_LIST  Complete :: ROOT = " + str_data_action);
            CHANNEL_LOCK = LOCK_COMP;
        }
        else if(bt_category == MSG_S2A_AUTO_QRNT)
        {
            String str_data_action = get_byte_to_string(recv_data, n_len);
            logger.info("GET MESSAGE :: MSG_S2A_AUTO_QRNT  >>>>> msg = " + str_data_action);
            QrntAction qrnt = new QrntAction();
            // Both quarantine categories hand the decoded payload to a new QrntAction; automatic
            // requests use auto_action, the others action_list.
            qrnt.auto_action(str_data_action);
        }
        else if(bt_category == MSG_W2S_AGENT_QRNT)
        {
            String str_data_action = get_byte_to_string(recv_data, n_len);
            logger.info("GET MESSAGE :: MSG_W2S_AGENT_QRNT  >>>>> msg = " + str_data_action);
            QrntAction qrnt = new QrntAction();
            qrnt.action_list(str_data_action);
        }
        else if(bt_category == MSG_A2S_GET_LIST)
        {
            logger.info("GET MESSAGE :: MSG_A2S_GET_LIST  ");
            // Chunks of the periodic result list accumulate in period_result until
            // MSG_S2A_CHANGE_P_DATA_N moves the file aside under a timestamped name.
            write_update_file(CURRENT_RUN_PATH +"/data/scan/period_result", recv_data, n_len);
        }
        else if(bt_category == MSG_A2S_NONZIP_COMPLETE)
        {
            logger.info("GET MESSAGE :: META INFO COPY COMP");
            // Signals that the server has copied the metadata; the data2 file is removed right
            // after.
            UPLOAD_DATA_COMP = true;
            
            //메타정보 카운트 초기화
            filemanager filemgr = new filemanager();
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/scan_b/data2");
        }
        else if(bt_category == MSG_S2A_FILE_LIST_COMPLETE)
        {
            logger.info("GET MESSAGE :: MSG_S2A_FILE_LIST_COMPLETE  ");
            UPLOAD_STEP = 7;
            make_wshield_u(UPLOAD_STEP);
        }
        else if(bt_category == MSG_S2A_FILEDOWN)
        {
            // Each download chunk is appended to update/temp. A failed append is remembered for
            // the completion message instead of being reported now.
            if(write_update_file(CURRENT_RUN_PATH +"/update/temp", recv_data, n_len) == false)
            {
                b_download_error = true;
            }
        }
        else if(bt_category == MSG_A2S_REQUEST_FILE)
        {
            logger.info("GET MESSAGE :: MSG_A2S_REQUEST_FILE :: FILE DOWNLOAD  COMPLETE");
            //파일 다운로드 응답.
            filemanager filemgr = new filemanager();
            
            // The flag is cleared before returning, so the next download starts with a clean
            // state.
            if(b_download_error == true)
            {
                // a chunk was not written: the partial file is dropped and the download not completed
                logger.error("GET MESSAGE :: MSG_A2S_REQUEST_FILE :: FILE DOWNLOAD ERROR - " + UPDATE_LOCAL_PATH);
                b_download_error = false;
                filemgr.file_delete(CURRENT_RUN_PATH+"/update/temp");
                return;
            }
            
            String str_subrun = "";
            String str_file_name = "";
            String str_data = "";
            
            // UPDATE_LOCAL_PATH names the downloaded file. The service executable is renamed
            // straight to its fixed name in update/; any other file gets a unique temp_<millis>
            // name, and a record "target>>>tempname>>><<<" is appended to update/minfo, for
            // example "/lib/a.jar>>>RUN/update/temp_12345>>><<<".
            str_subrun = UPDATE_LOCAL_PATH;
            if(str_subrun.indexOf("WShield-srv.exe") != -1)
            {
                str_file_name = CURRENT_RUN_PATH+"/update/WShield-srv.exe";
                filemgr.file_rename(CURRENT_RUN_PATH+"/update/temp", str_file_name);
                logger.info("GET MESSAGE :: Windows Service Module Download complete   ");
            }
            else 
            {
                    str_file_name = CURRENT_RUN_PATH+"/update/temp_" + System.currentTimeMillis();
                    filemgr.file_rename(CURRENT_RUN_PATH+"/update/temp", str_file_name);

                    str_data = UPDATE_LOCAL_PATH + ">>>" + str_file_name + ">>><<<";
                    try
                    {
                         filemgr.file_write_file(CURRENT_RUN_PATH+"/update/minfo",str_data,true,false);
                         logger.info("GET MESSAGE :: MSG_A2S_REQUEST_FILE :: SAVE META INFO COMPLETE");
                    }
                    catch (IOException e)
                    {
                         logger.error("download file info write error :: " + str_data);
                    }
            }
            
            // Set even when writing minfo failed; only a chunk error returns before this point.
            DOWNLOAD_COMP = true;
        }
        else if(bt_category == MSG_CHECK_WIN_SRV)
        {
            logger.info("GET MESSAGE :: WIN SRV UIPDATE FILE DETECED");
            b_srv_update = true;
        }
        else if(bt_category == MSG_S2A_CHANGE_P_DATA_N)
        {
            logger.info("GET MESSAGE :: MSG_S2A_CHANGE_P_DATA_N ");
            
            filemanager filemgr = new filemanager();
            String str_file_name = CURRENT_RUN_PATH+"/data/scan/preriod_" + System.currentTimeMillis();
            // The current period_result is moved to a name ending in the current milliseconds, so
            // the next MSG_A2S_GET_LIST chunks start a new file.
            filemgr.file_rename(CURRENT_RUN_PATH+"/data/scan/period_result", str_file_name);
        }
        else if(bt_category == MSG_PERIOD_DEL)
        {
            logger.info("GET MESSAGE :: MSG_PERIOD_DEL  ");
            // Deletion-list chunks build up in preriod_del_temp. They become preriod_del_list only
            // on MSG_PERIOD_DEL_COMP, which also rewrites the status record through
            // set_init_complete.
            write_update_file(CURRENT_RUN_PATH +"/data/preriod_del_temp", recv_data, n_len);
        }
        else if(bt_category == MSG_PERIOD_DEL_COMP)
        {
            logger.info("GET MESSAGE :: MSG_PERIOD_DEL_COMP ");
            filemanager filemgr = new filemanager();
            filemgr.file_rename(CURRENT_RUN_PATH+"/data/preriod_del_temp", CURRENT_RUN_PATH+"/data/preriod_del_list");
            set_init_complete();       
        }
        else if(bt_category == MS_AGENT_INIT)
        {
            logger.info("GET MESSAGE:: MSG AGENT INIT PROCESS");
            filemanager filemgr = new filemanager();
            
            //에이전트 초기화 관련 프로세스 동작.
            String str_uid_data = UIDKEY + ">>>" + VERSION + ">>>F>>>R>>>0>>>0>>>0>>>END>>>";
            
            // wshield_u is stored through TextCodec, so every rewrite in this class decodes it,
            // splits on ">>>END>>>" and keeps only piece 1. Example: a decoded
            // "K>>>2>>>S>>>S>>>5>>>0>>>0>>>END>>>a>>>b>>>" keeps "a>>>b>>>".
            String org1 =  TextCodec.decode(filemgr.file_read_string(CURRENT_RUN_PATH +"/data/wshield_u"));

            String[] temp = org1.split(">>>END>>>");
            if(temp.length > 1)
            {
                str_uid_data += temp[1];
            }

            filemgr.file_write_string(CURRENT_RUN_PATH +"/data/wshield_u" ,TextCodec.encode(str_uid_data) );            
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/wshield_c");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/rnre.1");
            filemgr.file_write_string(CURRENT_RUN_PATH +"/data/wshield_u2" , PID);
            filemgr.file_write_string(GET_OPTION_FILE_PATH , "HSPONL4S");
            
            // Sleeps ten seconds on the reading thread, so no further frame from this channel is
            // handled during that time.
            wating_millis(10000);
        }
        else if(bt_category == MSG_S2A_CHECK_POLICY)
        {
            //정책받은 데이터 c option 정보.
            String str_get_data = "";
            filemanager filemgr = new filemanager();
            str_get_data = get_byte_to_string(recv_data, n_len);
            if(OS_TYPE == 1)
            {
                // On OS_TYPE 1, the branch that uses drive letters elsewhere in this class,
                // backslashes become forward slashes before the text is compared or stored.
                str_get_data = str_get_data.replace("\\", "/");
            }
            logger.info("GET MESSAGE :: MSG_S2A_CHECK_POLICY :: " + str_get_data );
            
            // Text shorter than three characters removes the stored option file.
            // get_byte_to_string returns "" rather than null, so the null test never matches and
            // such input reaches the length test.
            if(str_get_data == null)
            {
                filemgr.file_delete(GET_OPTION_FILE_PATH);
            }
            else if( str_get_data.length() < 3)
            {
                filemgr.file_delete(GET_OPTION_FILE_PATH);
            }
            else
            {
                //저장한다.
                if( str_get_data.contains("#@#END#@#") == true )
                {
                    // A full policy, one containing "#@#END#@#", writes the PID and option markers
                    // only when check_option_data reports a changed key field (1010); otherwise
                    // that call has already applied it. Text without the terminator is stored
                    // as-is as the option file.
                    if(check_option_data(str_get_data) == 1010)
                    {
                        filemgr.file_write_string(CURRENT_RUN_PATH + "/data/wshield_u2", PID);
                        filemgr.file_write_string(GET_OPTION_FILE_PATH , "HSPONL4S");
                    }
                }
                else
                {
                    filemgr.file_write_string(CURRENT_RUN_PATH + "/data/wshield_u2", PID);
                    filemgr.file_write_string(GET_OPTION_FILE_PATH , str_get_data);
                }
            }
        }
        else if(bt_category == MSG_UPDIR_TEMP_LIST)
        {
            //updir list 파일을 받습니다.
            write_update_file(CURRENT_RUN_PATH +"/data/temp_updir_list", recv_data, n_len);     
        }
        else if(bt_category == MSG_ACCESS_IP_LIST)
        {
            //access list list 파일을 받습니다.
            write_update_file(CURRENT_RUN_PATH +"/data/temp_access_list", recv_data, n_len);     
        }
        else if(bt_category == MSG_UPDIR_LIST)
        {
            String str_data = get_byte_to_string(recv_data, n_len);
            logger.info("GET MESSAGE :: UPDIR LIST RESULT >> " + str_data);
            // dir_mon_list_comp loads the temp list into UPDIR_TARGET only when this result text
            // contains SUCC; the temp file is deleted in either case.
            dir_mon_list_comp(str_data);
        }
        else if(bt_category == MSG_UPDIR_AUTO_ACTION)
        {
            //데이터 삭제 실행 and 결과 upload
            //여기서 결과를 upload한다.
            logger.info("GET MESSAGE :: UPDIR AUTO ACTION start !!!!");
            String str_data = get_byte_to_string(recv_data, n_len);

            logger.info("GET MESSAGE :: UPDIR AUTO ACTION - DELETE LIST >> " + str_data);
            // The automatic variant replies without a request tag under MSG_RESPONSE_DATA; the
            // admin variant below echoes the tag under MSG_COMM_DATA.
            dir_mon_action(str_data);
            logger.info("GET MESSAGE :: UPDIR AUTO ACTION COMP");
        }
        else if(bt_category == MSG_UPDIR_ACTION)
        {
            //데이터 삭제 실행 and 결과 upload
            String str_data = get_byte_to_string(recv_data, n_len);
            
            logger.info("GET MESSAGE :: UPDIR MON DELETE LIST >> " + str_data);
            dir_mon_admin_action(str_data); 
            logger.info("GET MESSAGE :: UPDIR MON DELETE LIST COMP");
        }
        else if(bt_category == MSG_SEARCH_CONF)
        {
            String str_data = get_byte_to_string(recv_data, n_len);
            logger.info("GET MESSAGE :: SEARCH CONF " + str_data);
            search_conf(str_data);
            logger.info("GET MESSAGE :: SEARCH CONF COMPLETE");
        }
        else if(bt_category == MSG_ACCESS_LOG)
        {
            // Turns the access list previously received in MSG_ACCESS_IP_LIST chunks into the
            // encoded aclist file.
            make_enc_event_data();
        }
        else if(bt_category == MSG_WFR_UPDATE_CHECK)
        {
            // WFR_UPDATE_INFO is filled once: while it holds three or more characters, later check
            // messages are only logged.
            if(WFR_UPDATE_INFO.length() < 3)
            {
                logger.info("GET MESSAGE :: WFR UPDATE");
                String str_data = get_byte_to_string(recv_data, n_len);
                WFR_UPDATE_INFO = str_data;
            }
            else
            {
                logger.info("GET MESSAGE :: WFR UPDATE ALREADY SET COMPLETE");
            }
        }
        else
        {
            logger.info("GET MESSAGE :: CANNOT FIND CATEGORY = " + bt_category);   
        }
    }
    
    private void dir_mon_list_comp(String str_data)
    {
        filemanager filemgr = new filemanager();
        // SUCC is matched anywhere in the text, so a result such as "NOSUCC" also loads the list.
        if(str_data.indexOf("SUCC") != -1)
        {
            UPDIR_TARGET = filemgr.file_read_string(CURRENT_RUN_PATH +"/data/temp_updir_list");
        }
        
        filemgr.file_delete(CURRENT_RUN_PATH +"/data/temp_updir_list");
    }
    //이벤트 값 access_list
    private void make_enc_event_data()
    {
        String enc_data = "";
        filemanager filemgr = new filemanager();
        String str_data = "";
        // The temp file is deleted before the length test, so an empty list is thrown away and any
        // earlier aclist stays in place.
        str_data = filemgr.file_read_string(CURRENT_RUN_PATH +"/data/temp_access_list");    
        
        filemgr.file_delete(CURRENT_RUN_PATH +"/data/temp_access_list");
        
        if(str_data.length() > 0)
        {
            enc_data = TextCodec.encode(str_data);
            filemgr.file_write_string(CURRENT_RUN_PATH +"/data/aclist" , enc_data);
        }
    }
    
    /**
     * Searches the file system for known web and application server configuration files and
     * uploads their paths, prefixed by sid, under MSG_COMM_DATA.
     */
    private void search_conf(String sid)
    {
        String str_file_list = "";
        
        if(OS_TYPE == 1)
        {
            // The values 67 to 90 are the characters C through Z, so every drive root from C:\ to
            // Z:\ is scanned; drives that are absent add nothing because traverse_check returns ""
            // for paths that do not exist.
            for(int i = 67 ; i <= 90 ; i++)
            {
                char ch = (char)i;
                
                String str = ch + ":\\";
                
                str_file_list += traverse_check(new File(str) ,1);
            }
        }
        else 
        {
            str_file_list = traverse_check(new File("/") , 1);
        }
        
        // Fewer than three characters means no file was found, and the failure text is sent in
        // place of a path list.
        if(str_file_list.length() < 3)
        {
            str_file_list = "FAILURE;CANNOT_FIND_CONF";
        }
        
        logger.info("SEARCH CONF : RESULT = " +str_file_list);
        
        while(CHANNEL_LOCK != LOCK_FREE)
        {
            wating_millis(350);
        }
        
        if(OS_TYPE == 1)
        {
            // Paths are reported with forward slashes on the drive-letter branch:
            // C:\conf\server.xml becomes C:/conf/server.xml.
            str_file_list = str_file_list.replace("\\", "/");
        }
        
        CHANNEL_LOCK = LOCK_ALLOCK;      
        set_upload_category(MSG_COMM_DATA);
        set_upload_str_info(sid + str_file_list);
        CHANNEL_LOCK = LOCK_COMP;
    }
    
    /**
     * Recursively collects files whose name equals one of the listed names, ignoring case, each as
     * its absolute path followed by <<<. The start directory has depth 1 and calls deeper than 4
     * return "", so files in the start directory and up to three levels of subdirectories below it
     * are checked.
     */
    private String traverse_check(File node , int depth )
    {
        File[] list_file = null;
        String str_result = "";
       
        if(node.exists() == false)
        {
            return "";
        }
        
        if(node.isDirectory() == false)
        {
            return "";
        }
        
        if(depth > 4 )
        {
            return "";
        }
        
        String str_list = "|ssl.conf|server.xml|httpd.conf|ApplicationHost.config|Administration.config|Redirection.config|Machine.config|Web.config|";
        str_list = str_list.toUpperCase();
        
        // listFiles returns null when a directory cannot be read, and such a directory then
        // contributes nothing.
        list_file = node.listFiles();
        String filename = "";
        if(list_file !=null)
        {
            for(int i = 0 ; i < list_file.length ; i++)
            {
                if(list_file[i].isDirectory() == true)
                {
                    str_result += traverse_check(list_file[i] ,depth+1);
                    
                }
                else
                {
                    filename = list_file[i].getName();
                    // Each name is wrapped in pipes before the lookup, so only whole names match:
                    // "WEB.CONFIG" becomes "|WEB.CONFIG|" and is found, while "OLDWEB.CONFIG"
                    // becomes "|OLDWEB.CONFIG|" and is not.
                    filename = "|" + filename.toUpperCase() + "|";
                    
                    if(str_list.indexOf(filename) != -1)
                    {
                        str_result += list_file[i].getAbsolutePath() + "<<<";
                    }
                }
            }//end for
        }//end if
        
        return str_result;
    }

    /**
     * Builds UPDATE_FILELIST from a server list in the form "key=version<<<path>>>x>>>hash<<<...".
     * NEW_VERSION takes the text after = in the first piece. Every later entry whose local file
     * hash differs from its third field is appended with a trailing <<<, so
     * "v=3<<<lib/a.jar>>>1>>>abc" with a different local hash gives "lib/a.jar>>>1>>>abc<<<".
     */
    private void check_update_list(String str_list)
    {
        String[] list_file = str_list.split("<<<");
        String[] list_sub  = null;                        
        HASHM hashm  = new HASHM();
        String str_hash = "";
        
        UPDATE_FILELIST = "";
        // The first piece must contain =, otherwise str_version[1] throws
        // ArrayIndexOutOfBoundsException; text after a second = is dropped.
        String[] str_version = list_file[0].split("=");
        NEW_VERSION = str_version[1];
        
        boolean b_flag = false;
        for(int i = 1 ; i < list_file.length ; i++)
        {
            b_flag = true;
            
            list_sub = list_file[i].split(">>>");
            
            // Some program files are never compared, depending on OS_TYPE: OS_TYPE 1 skips one
            // jar, OS_TYPE 2 skips the service executable and subrun.exe, and every other type
            // skips those two and one more jar. Matching is by substring of the entry path.
            if( OS_TYPE == 1)
            {
                if(list_sub[0].indexOf("WShield-M2.jar") != -1 )
                {
                    b_flag = false;
                }
            }
            else if(OS_TYPE == 2)
            {
                if(list_sub[0].indexOf("WShield-srv.exe") != -1)
                {
                    b_flag = false;
                }
                else if(list_sub[0].indexOf("subrun.exe") != -1)
                {
                    b_flag = false;
                }
            }
            else
            {
                if(list_sub[0].indexOf("WShield-srv.exe") != -1)
                {
                    b_flag = false;
                }
                else if(list_sub[0].indexOf("subrun.exe") != -1)
                {   
                    b_flag = false;
                } 
                else if(list_sub[0].indexOf("WShield-RJ.jar") != -1)
                {   
                    b_flag = false;
                }                
            }
            
            if( b_flag == true )
            {
                // Each entry path is relative to CURRENT_RUN_PATH, and its third >>>-field is
                // compared as text with the local hash. An entry with fewer than three fields
                // throws ArrayIndexOutOfBoundsException.
                str_hash = hashm.get_md5_string(CURRENT_RUN_PATH + list_sub[0]);
                logger.info("UPDATE FILE :: target file = " + (CURRENT_RUN_PATH + list_sub[0]));
                logger.info("UPDATE FILE :: org hash = '" + str_hash+"'");
                logger.info("UPDATE FILE :: get  hash = '" + list_sub[2] +"'");
                
                if(str_hash.equals(list_sub[2]) == false)
                {
                    UPDATE_FILELIST += list_file[i] + "<<<";
                    logger.info("UPDATE FILE :: LIST  = " + UPDATE_FILELIST);
                }
                else
                {
                    logger.info("UPDATE FILE :: SAME DATA ");
                }
            }
            else
            {
                logger.info("UPDATE FILE :: DO NOT TARGET FILE :: " + list_sub[0]);
            }
        }//end for
    }

    /**
     * Rewrites the status record as UIDKEY>>>VERSION>>>first>>>run>>>type>>>0>>>0>>>END>>>
     * followed by the text that came after the old ">>>END>>>". first is S once INIT_SCAN is set
     * and F before, and run is S when AGENT_RUN_STATUS equals STOP_STATUS, otherwise R. Example:
     * INIT_SCAN true, agent running and type 5 give UIDKEY>>>VERSION>>>S>>>R>>>5>>>0>>>0>>>END>>>.
     */
    private void make_wshield_u(int type)
    {
        String str_uid_data = "";
        filemanager filemgr = new filemanager();
        
        str_uid_data =  UIDKEY + ">>>" + VERSION + ">>>";
        //분석 isfirst 정보
                
        if(INIT_SCAN == false)
        {
            str_uid_data = str_uid_data + "F>>>";
        }
        else
        {
            str_uid_data = str_uid_data + "S>>>";
        }
        
        if(AGENT_RUN_STATUS == STOP_STATUS)
        {
            str_uid_data = str_uid_data + "S>>>";
        }
        else
        {
            str_uid_data = str_uid_data + "R>>>";
        }
        
        str_uid_data = str_uid_data + type + ">>>0>>>0>>>END>>>";
        
        String org =  TextCodec.decode(filemgr.file_read_string(CURRENT_RUN_PATH +"/data/wshield_u"));

                
        String[] temp = org.split(">>>END>>>");
        if(temp.length > 1)
        {
            str_uid_data += temp[1];
        }
        
        filemgr.file_write_string(CURRENT_RUN_PATH +"/data/wshield_u" , TextCodec.encode(str_uid_data));                
    }

    /**
     * An interruption is printed and swallowed, and the thread's interrupt flag stays cleared, so
     * the polling loops that call this simply continue.
     */
    private void wating_millis(int n_time)
    {
        try {
            Thread.sleep(n_time);
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }        
    }

    /**
     * On the drive-letter branch, returns every root from C: to Z: that exists as "X:>>>",
     * treating a file_exist result of 0 as present; for example "C:>>>E:>>>". Other systems get
     * the listing of / in get_cur_dirlist form.
     */
    private String get_root_dir()
    {
        String str_result = "";
        if(OS_TYPE == 1)
        {
            filemanager filemgr = new filemanager();
            if(filemgr.file_exist("C:/") == 0)
            {
                str_result += "C:>>>";
            }
            if(filemgr.file_exist("D:/") == 0)
            {
                str_result += "D:>>>";
            }
            if(filemgr.file_exist("E:/") == 0)
            {
                str_result += "E:>>>";
            }
            if(filemgr.file_exist("F:/") == 0)
            {
                str_result += "F:>>>";
            }
            if(filemgr.file_exist("G:/") == 0)
            {
                str_result += "G:>>>";
            }
            if(filemgr.file_exist("H:/") == 0)
            {
                str_result += "H:>>>";
            }
            if(filemgr.file_exist("I:/") == 0)
            {
                str_result += "I:>>>";
            }
            if(filemgr.file_exist("J:/") == 0)
            {
                str_result += "J:>>>";
            }
            if(filemgr.file_exist("K:/") == 0)
            {
                str_result += "K:>>>";
            }
            if(filemgr.file_exist("L:/") == 0)
            {
                str_result += "L:>>>";
            }
            if(filemgr.file_exist("M:/") == 0)
            {
                str_result += "M:>>>";
            }
            if(filemgr.file_exist("N:/") == 0)
            {
                str_result += "N:>>>";
            }
            if(filemgr.file_exist("O:/") == 0)
            {
                str_result += "O:>>>";
            }
            if(filemgr.file_exist("P:/") == 0)
            {
                str_result += "P:>>>";
            }
            if(filemgr.file_exist("Q:/") == 0)
            {
                str_result += "Q:>>>";
            }
            if(filemgr.file_exist("R:/") == 0)
            {
                str_result += "R:>>>";
            }
            if(filemgr.file_exist("S:/") == 0)
            {
                str_result += "S:>>>";
            }
            if(filemgr.file_exist("T:/") == 0)
            {
                str_result += "T:>>>";
            }
            if(filemgr.file_exist("U:/") == 0)
            {
                str_result += "U:>>>";
            }
            if(filemgr.file_exist("V:/") == 0)
            {
                str_result += "V:>>>";
            }
            if(filemgr.file_exist("W:/") == 0)
            {
                str_result += "W:>>>";
            }
            if(filemgr.file_exist("X:/") == 0)
            {
                str_result += "X:>>>";
            }
            if(filemgr.file_exist("Y:/") == 0)
            {
                str_result += "Y:>>>";
            }
            if(filemgr.file_exist("Z:/") == 0)
            {
                str_result += "Z:>>>";
            }
        }
        else 
        {
            str_result = get_cur_dirlist(new File("/"));  
        }
        
        return str_result;
    }
    
    /**
     * Splits input on split, sorts the pieces in natural String order (upper case before lower
     * case) and joins them with a trailing separator: "b>>>a>>>" becomes "a>>>b>>>". Empty input
     * splits into one empty piece and returns just the separator. Java's split takes split as a
     * regular expression; ">>>" contains no special characters.
     */
    private String sorted_list(String input , String split)
    {
        String result = "";
        String[] sorted_list = input.split(split);
        Arrays.sort(sorted_list);
        
        for(int i = 0 ; i < sorted_list.length ; i++)
        {
            result += sorted_list[i] +split;
        }
        return  result;
    }
    
    /**
     * Lists one directory level as "sorted dirs<<<sorted files", each name followed by >>>. A
     * directory holding only sub and a.txt gives "sub>>><<<a.txt>>>"; an empty or unreadable one
     * gives ">>><<<>>>" because sorted_list turns an empty input into a lone separator.
     */
    private String get_cur_dirlist(File node)
    {
        File[] list_file = null;
        String str_result = "";
        String str_dir_list = "";
        String str_file_list = "";
        
        if(node.isDirectory()==true)
        {
            list_file = node.listFiles();
            if(list_file !=null)
            {
                for(int i = 0 ; i < list_file.length ; i++)
                {
                    if(list_file[i].isDirectory() == true)
                    {
                        str_dir_list += list_file[i].getName() + ">>>";
                    }
                    else
                    {
                        str_file_list += list_file[i].getName() + ">>>";
                    }                    
                }
            }
        }
        
        logger.info("data = " + str_dir_list);
        //DIR_LIST 정렬
        str_result = sorted_list(str_dir_list,">>>") +  "<<<" + sorted_list(str_file_list, ">>>");
        logger.info("data2 = " + str_result);
        
        // Backslashes are replaced only after sorting, so the order is computed on the original
        // names.
        str_result = str_result.replace("\\", "/");
     
        return str_result;
    }

    /**
     * Marks the analysis as finished. It writes a status record with T plus S or R taken from
     * RUN_STATUS_INFO, and only if file_write_string returns 0 does it set INIT_SCAN and
     * ANALYSIS_COMP and reset UPLOAD_STEP. If a user search was running it also ends the search
     * and queues "__COMPLETE__"; when the write fails, nothing but the error log happens.
     */
    private void set_init_complete()
    {
        String str_result = "";
        filemanager filemgr = new filemanager();
        
        // The run flag here comes from RUN_STATUS_INFO, set by MSG_S2A_INSTALL, not from
        // AGENT_RUN_STATUS as in make_wshield_u.
        if(RUN_STATUS_INFO == STOP_STATUS)
        {
            str_result =  UIDKEY + ">>>" + VERSION + ">>>T>>>S>>>0>>>0>>>0>>>END>>>";
        }
        else
        {
            str_result =  UIDKEY + ">>>" + VERSION + ">>>T>>>R>>>0>>>0>>>0>>>END>>>";
        }
        
        String org1 =  TextCodec.decode(filemgr.file_read_string(CURRENT_RUN_PATH +"/data/wshield_u"));
        
        String[] temp = org1.split(">>>END>>>");
        if(temp.length > 1)
        {
            str_result += temp[1];
        }
        
        if(filemgr.file_write_string(CURRENT_RUN_PATH+"/data/wshield_u" , TextCodec.encode(str_result)) == 0)
        {
            if(INIT_SCAN == false)
            {
                INIT_SCAN = true;
            }
            
            ANALYSIS_COMP = true;
            UPLOAD_STEP = 0;
            logger.info("##### ANALYSIS COMPLETE ");
            if(USER_SEARCH == true) 
            {
                USER_SEARCH = false;             
                while(CHANNEL_LOCK != LOCK_FREE)
                {
                    wating_millis(300);
                }
                CHANNEL_LOCK = LOCK_ALLOCK;
                
                set_upload_category(MSG_A2S_USER_SEARCH_FIN);
                set_upload_str_info("__COMPLETE__");
                CHANNEL_LOCK = LOCK_COMP;
                
                logger.info("[USER SEARCH] UPLOAD COMPLETE MESSAGE");
            }
        }
        else
        {
            logger.error("ANALYSIS COMPLETE SETTING FAIL :: re check process run");
        }
    }
    
    /**
     * Performs the same record rewrite and flag updates as set_init_complete, but simply clears
     * USER_SEARCH without queuing a reply, because the forced-finish branch sends its own reply
     * afterwards.
     */
    private void set_force_status()
    {
        String str_result = "";
        if(RUN_STATUS_INFO == STOP_STATUS)
        {
            str_result =  UIDKEY + ">>>" + VERSION + ">>>T>>>S>>>0>>>0>>>0>>>END>>>";
        }
        else
        {
            str_result =  UIDKEY + ">>>" + VERSION + ">>>T>>>R>>>0>>>0>>>0>>>END>>>";
        }
        
        filemanager filemgr = new filemanager();
        
        String org1 =  TextCodec.decode(filemgr.file_read_string(CURRENT_RUN_PATH +"/data/wshield_u"));
        
        String[] temp = org1.split(">>>END>>>");
        if(temp.length > 1)
        {
            str_result += temp[1];
        }
        
        if(filemgr.file_write_string(CURRENT_RUN_PATH+"/data/wshield_u" , TextCodec.encode(str_result)) == 0)
        {
            if(INIT_SCAN == false)
            {
                INIT_SCAN = true;
            }
            ANALYSIS_COMP = true;
            UPLOAD_STEP = 0;
            logger.info("##### FORCE COMPLETE ");
            USER_SEARCH = false;
        }
        else
        {
            logger.error("ANALYSIS COMPLETE SETTING FAIL :: re check process run");
        }
    }

    /**
     * Deletes the files of an admin request and uploads which ids worked. The text is split on
     * <<<: piece 0 is the request tag echoed back, piece 1 is skipped, and every later piece is
     * id>>>path. A path that no longer exists counts as a success. Example:
     * "T<<<x<<<4>>>/a<<<9>>>/b" with /b undeletable uploads "T;4>>>9>>>".
     */
    private void dir_mon_admin_action(String str_data)
    {
        String[] list_data = str_data.split("<<<");
        String success = "";
        String failure = "";
        
        for(int i = 2 ; i < list_data.length ; i ++)
        {
            String[] item = list_data[i].split(">>>");
            boolean bflag = true;
            
            // A piece without >>> has no item[1] and throws ArrayIndexOutOfBoundsException, which
            // ends the whole request before any reply is queued.
            File target = new File(item[1]);
            
            if(target.exists() == false)
            {
                //do nothing
            }
            else
            {
                bflag = target.delete();
            }

            if(bflag == true)
            {
                if(success.length() == 0)
                {
                    success = item[0];
                }
                else
                {
                    success += "," + item[0];
                }
            }
            else
            {
                logger.error("UPLOAD DIR MON ACTION ERROR :: " + item[1]);
                if(failure.length() == 0)
                {
                    failure = item[0];
                }
                else
                {
                    failure += "," + item[0];
                }
            }   
        }
        
        // An empty list is sent as __NOTHING__ so both result fields always carry text.
        if(success.length() < 1 )
        {
            success = "__NOTHING__";
        }
        
        if(failure.length() < 1 )
        {
            failure = "__NOTHING__";
        }

        String result = success + ">>>" + failure +">>>";
        logger.info("UPLOAD DIR MON ACTION : RESULT - " + result);
        
        while(CHANNEL_LOCK != LOCK_FREE)
        {
            wating_millis(350);
        }
        
        CHANNEL_LOCK = LOCK_ALLOCK;      
        set_upload_category(MSG_COMM_DATA);
        set_upload_str_info(list_data[0] + ";" + result);
        CHANNEL_LOCK = LOCK_COMP;
        
    }
    
    /**
     * Same deletion and id bookkeeping as dir_mon_admin_action, but the reply has no request tag
     * and goes out under MSG_RESPONSE_DATA, for example "4>>>__NOTHING__>>>".
     */
    private void dir_mon_action(String str_data)
    {
        String[] list_data = str_data.split("<<<");
        String success = "";
        String failure = "";
        
        for(int i = 2 ; i < list_data.length ; i ++)
        {
            String[] item = list_data[i].split(">>>");
            boolean bflag = true;
            
            File target = new File(item[1]);
            
            if(target.exists() == false)
            {
                //do nothing
            }
            else
            {
                bflag = target.delete();
            }

            if(bflag == true)
            {
                if(success.length() == 0)
                {
                    success = item[0];
                }
                else
                {
                    success += "," + item[0];
                }
            }
            else
            {
                logger.error("UPLOAD DIR MON ACTION ERROR :: " + item[1]);
                if(failure.length() == 0)
                {
                    failure = item[0];
                }
                else
                {
                    failure += "," + item[0];
                }
            }   
        }
        
        if(success.length() < 1 )
        {
            success = "__NOTHING__";
        }
        
        if(failure.length() < 1 )
        {
            failure = "__NOTHING__";
        }

        String result = success + ">>>" + failure +">>>";
        logger.info("UPLOAD DIR MON ACTION : RESULT - " + result);
        
        while(CHANNEL_LOCK != LOCK_FREE)
        {
            wating_millis(350);
        }
        
        CHANNEL_LOCK = LOCK_ALLOCK;      
        set_upload_category(MSG_RESPONSE_DATA);
        set_upload_str_info(result);
        CHANNEL_LOCK = LOCK_COMP;
        
    }

    /**
     * Deletes privacy-flagged files. Piece 0 of the >>>-split text is a prefix, and every later
     * piece is id<<<path, deleted through file_delete2 with 0 counting as success. Example:
     * "P>>>7<<</tmp/a>>>" with a successful deletion returns P + UIDKEY + ">>>7>>>NOTHING>>>#@#".
     */
    private String action_privacy_files(String str_data_action)
    {
        String str_result = "";
        String[] str_list = null;
        filemanager filemgr = new filemanager();
        String str_success = "";
        String str_failure = "";
        
        //arg1>>>arg2>>>arg3>>>
        str_list = str_data_action.split(">>>");
        for(int i = 1 ; i < str_list.length  ; i++)
        {
            String[] list_file = str_list[i].split("<<<");
            // A piece without <<< has no list_file[1] and throws ArrayIndexOutOfBoundsException,
            // which aborts the whole request.
            if(filemgr.file_delete2(list_file[1]) == 0) // 파일 삭제 성공
            {
                if(str_success.length() == 0)
                {
                    str_success = list_file[0];
                }
                else
                {
                    str_success +=  "," + list_file[0];
                }
            }
            else
            {
                //삭제 실패.
                if(str_failure.length() == 0)
                {
                    str_failure = list_file[0];
                }
                else
                {
                    str_failure +=  "," + list_file[0];
                }
            }
        }
        
        if(str_success.length() == 0)
        {
            str_success ="NOTHING";
        }
        
        if(str_failure.length() == 0)
        {
            str_failure ="NOTHING";
        }

        str_result = str_list[0] +UIDKEY +">>>" + str_success + ">>>" + str_failure + ">>>" + "#@#";
        
        return str_result;
    }
    
    /**
     * Compares a new full policy with GET_ORG_STRING. It returns 1010 when a field that needs a
     * restart changed, and otherwise applies the policy through set_policy_data and returns 0.
     */
    private int check_option_data(String str_policy)
    {
        String[] list_data = null;
        String[] org_data  = null;
        int rc = 0 ;
        
        list_data = str_policy.split("#@#");
        org_data  = GET_ORG_STRING.split("#@#");
        
        // Field 0 is a semicolon-separated server list. If any address is not yet known, all of
        // them are merged into SERVER_LIST and persisted once, and the loop stops.
        ArrayList<String> arrIps = new ArrayList<String>(Arrays.asList(list_data[0].split(";")));
        for(String ip : arrIps) {
            if(!SERVER_LIST.contains(ip)) {
                setNewServerList(arrIps);
                break;
            }
        }
        
        // Only fields 1, 2, 3, 5, 9 and 10 count as a change needing a restart, and only the first
        // one that differs is logged; changes in any other field are applied in place. Reading an
        // index past the end of either split throws ArrayIndexOutOfBoundsException.
        if(list_data[1].equals(org_data[1]) == false)
        {
            rc = 1010;
            logger.info("OPTION CHANGE DETECT :: RESTART OPTION  >> " + (list_data[1] +" / " + org_data[1]));
        }
        else if(list_data[2].equals(org_data[2]) == false)
        {
            rc = 1010;
            logger.info("OPTION CHANGE DETECT :: RESTART OPTION  >> " + (list_data[2] +" / " + org_data[2]));
        }
        else if(list_data[3].equals(org_data[3]) == false)
        {
            rc = 1010;
            logger.info("OPTION CHANGE DETECT :: RESTART OPTION  >> " + (list_data[3] +" / " + org_data[3]));
        }
        else if(list_data[5].equals(org_data[5]) == false)
        {
            rc = 1010;
            logger.info("OPTION CHANGE DETECT :: RESTART OPTION  >> " + (list_data[5] +" / " + org_data[5]));
        }
        else if(list_data[9].equals(org_data[9]) == false)
        {
            rc = 1010;
            logger.info("OPTION CHANGE DETECT :: RESTART OPTION  >> " + (list_data[9] +" / " + org_data[9]));
        }
        else if(list_data[10].equals(org_data[10]) == false)
        {
            rc = 1010;
            logger.info("OPTION CHANGE DETECT :: RESTART OPTION  >> " + (list_data[10] +" / " + org_data[10]));
        }
        else
        {
            set_policy_data(str_policy);
	    rc = 0;
        }
        
        return rc;
    }

    /**
     * Adds new addresses to SERVER_LIST without duplicates and writes the whole list, joined with
     * ;, into the status record.
     */
    private void setNewServerList(ArrayList<String> ips) {
        // Server List 최신화
        for(String ip : ips) {
            if(!SERVER_LIST.contains(ip)) {
                SERVER_LIST.add(ip);
            }
        }
        // Server List 파일 write
        filemanager fm = new filemanager();
        String uInfo = TextCodec.decode(fm.file_read_string(CURRENT_RUN_PATH +"/data/wshield_u"));
        ArrayList<String> uinfoList = new ArrayList<String>(Arrays.asList(uInfo.split(">>>")));
        // Index 14 of the >>>-split record holds the server list, and a record with fewer than 15
        // fields makes set throw IndexOutOfBoundsException. split drops trailing empty fields, and
        // the record is written back with a single trailing >>>.
        uinfoList.set(14, SERVER_LIST.stream().collect(Collectors.joining(";")));
        fm.file_write_string(CURRENT_RUN_PATH + "/data/wshield_u",
                TextCodec.encode(uinfoList.stream().collect(Collectors.joining(">>>", "", ">>>"))));
    }
    
    /**
     * Validates a #@#-separated policy, stores it as GET_ORG_STRING and in encoded form in
     * wshield_p, sets the optional globals from the later fields and passes the core fields to
     * set_configure. Text that fails the checks below returns without changing anything.
     */
    private void set_policy_data(String str_policy_org)
    {
        String[] list_data = null;
        String str_policy = "";
        int period_time = 0;
        str_policy = str_policy_org;
        
        // For OS_TYPE above 2 with no confrt.xml and RUNABLE_JAVA7 false, an RT detection mode is
        // rewritten to RE before parsing, and the server is told once with "__java6__" under
        // MSG_JAVA7_ERR.
        if(OS_TYPE > 2)
        {
            File fp = new File(CURRENT_RUN_PATH +"/confrt.xml");
            if(fp.exists() == false)
            {
                if(RUNABLE_JAVA7 == false)
                {
                    if(str_policy.indexOf("#@#RT#@#") != -1 )
                    {
                        str_policy = str_policy.replace("#@#RT#@#", "#@#RE#@#");

                        while(CHANNEL_LOCK != LOCK_FREE)
                        {
                            wating_millis(300);
                        }
                        CHANNEL_LOCK = LOCK_ALLOCK;
                        set_upload_category(MSG_JAVA7_ERR);
                        set_upload_str_info("__java6__");
                        CHANNEL_LOCK = LOCK_COMP;
                        period_time = 60;
                    }
                }
            }
        }
        
        list_data = str_policy.split("#@#");
        
        // Fewer than 11 #@#-separated fields leaves all policy state untouched.
        if(list_data.length < 11)
        {
            return;
        }

        
        try
        {
            // Field 4 is the period. Unparsable text or 0 falls back to 60, so "abc" and "0" both
            // give 60, while a negative value such as "-5" is kept.
            period_time = Integer.parseInt(list_data[4]);
        }
        catch(Exception e)
        {
            period_time = 60;
        }
      
        if(period_time == 0 )
        {
            period_time = 60;
        }
        
        // All of these minimum lengths must hold before anything is stored: 7 characters for field
        // 0 and 2 each for fields 1, 2 and 9.
        if(list_data[0].length() < 7)
        {
            return;
        }
        
        if(list_data[1].length() < 2)
        {
            return;
        }
        
        if(list_data[2].length() < 2)
        {
            return;
        }
        
        if(list_data[9].length() < 2)
        {
            return;
        }
        
        String str_enc = "";
        filemanager filemgr = new filemanager();
        
        // GET_ORG_STRING becomes the baseline that check_option_data compares later policies
        // against, so it holds the text after any RT-to-RE rewrite.
        GET_ORG_STRING = str_policy;
        str_enc = TextCodec.encode(str_policy);
        filemgr.file_write_string(CURRENT_RUN_PATH +"/data/wshield_p",str_enc);
        
        int delay_time =150;
        try
        {
            // Field 12 maps to a delay through check_delay_time. If that field is missing or not
            // numeric, the catch sets 150 and the delay_re marker checks are skipped.
            delay_time = check_delay_time(Integer.parseInt(list_data[12]));
            
            // The first delay_re marker found overrides the delay (re1 300, re2 500, re3 700, re4
            // 800, re5 1000) and is deleted, so each marker applies to one policy only.
            if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/delay_re1") == 0)
            {
                filemgr.file_delete(CURRENT_RUN_PATH +"/data/delay_re1");
                delay_time = 300;
            }
            else if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/delay_re2") == 0)
            {
                filemgr.file_delete(CURRENT_RUN_PATH +"/data/delay_re2");
                delay_time = 500;
            }
            else if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/delay_re3") == 0)
            {
                filemgr.file_delete(CURRENT_RUN_PATH +"/data/delay_re3");
                delay_time = 700;
            }
            else if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/delay_re4") == 0)
            {
                filemgr.file_delete(CURRENT_RUN_PATH +"/data/delay_re4");
                delay_time = 800;
            }
            else if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/delay_re5") == 0)
            {
                filemgr.file_delete(CURRENT_RUN_PATH +"/data/delay_re5");
                delay_time = 1000;
            }
            
        }
        catch(Exception e)
        {
            delay_time = 150;
        }
        
        try
        {
            // CONF_LIST is read from index 13 only when at least 15 fields are present; otherwise
            // it keeps its previous value.
            if(list_data.length > 14)
            {
                CONF_LIST = list_data[13];
            }
            else
            {
                logger.info("POLICY :: conf list not exist");
            }
            
            // Upload-directory settings need at least 18 fields. UPDIR_IS_USE is true unless field
            // 15 contains N, UPDIR_ACTION is true unless field 16 contains M, and field 17 becomes
            // a pipe-wrapped upper-case list, so "jsp|php" gives "|JSP|PHP|".
            if(list_data.length > 17)
            {
                UPDIR_LIST= list_data[14].replace("\\", "/");
                if(list_data[15].indexOf("N") == -1)
                {
                    UPDIR_IS_USE = true;
                }
                else
                {
                    UPDIR_IS_USE = false;
                }
                
                if(list_data[16].indexOf("M") == -1)
                {
                    UPDIR_ACTION = true;
                }
                else
                {
                    UPDIR_ACTION = false;
                }
  
                UPDIR_EXTS = "|" + list_data[17] + "|";
                UPDIR_EXTS = UPDIR_EXTS.toUpperCase();
                UPDIR_EXTS = UPDIR_EXTS.trim();
                logger.info("POLICY :: conf list not exist");
            }
            
            if(list_data.length > 18)
            {
                // A non-numeric field 18 throws into the catch below, which clears CONF_LIST and
                // skips the access-log and mcinfo settings that follow.
                OPT_CPU_MAX = Integer.parseInt(list_data[18]);
            }
            else
            {
                OPT_CPU_MAX = 20;
            }
            
            //accesslog 필요한지 여부 확인.
            if(list_data.length > 19)
            {
                if(list_data[19].equals("Y") == true)
                {
                    CHECK_ACCESS_LOG = true;
                }
                else
                {
                    CHECK_ACCESS_LOG = false;
                }
            }
            else
            {
                CHECK_ACCESS_LOG = false;
            }
            
            //계약자 정보가 있는경우 그생성.
            if(list_data.length > 20)
            {
                // When field 20 is Y, field 21 is written to data/mcinfo together with the PID and
                // option markers, but only if it differs from the stored text. Any other value
                // removes an existing mcinfo, again with both markers. Field 20 present without
                // field 21 throws into the catch.
                if(list_data[20].equals("Y") == true)
                {
                    String data1 = "";
                    data1 = filemgr.file_read_string(CURRENT_RUN_PATH +"/data/mcinfo");
                    if(data1.equals(list_data[21]) == false)
                    {
                        filemgr.file_write_string(CURRENT_RUN_PATH +"/data/mcinfo",list_data[21]);
                        filemgr.file_write_string(CURRENT_RUN_PATH + "/data/wshield_u2", PID);
                        filemgr.file_write_string(GET_OPTION_FILE_PATH , "HSPONL4S");
                    }
                }
                else
                {
                    File fp = new File(CURRENT_RUN_PATH +"/data/mcinfo");
                    if(fp.exists() ==true)
                    {
                        fp.delete();
                        filemgr.file_write_string(CURRENT_RUN_PATH + "/data/wshield_u2", PID);
                        filemgr.file_write_string(GET_OPTION_FILE_PATH , "HSPONL4S");
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Settings assigned before the failing field keep their new values; only CONF_LIST is
            // reset.
            CONF_LIST= "";
        }
        // Runs even when the optional block failed. Integer.parseInt on field 5 is outside any
        // try, so non-numeric text there throws out of this method after wshield_p has already
        // been rewritten.
        set_configure(list_data[9] , list_data[10] , list_data[1] , list_data[2] , list_data[3] , list_data[6] , list_data[7] , Integer.parseInt(list_data[5]) , period_time , delay_time);
        
        if(OS_TYPE > 2)
        {
            // In RT mode confrt.xml is rebuilt only when fields 9, 10, 2 and 3 differ from what
            // the file holds. After a successful rebuild data/init.so is removed and data/rnre is
            // written with a fixed string.
            if(DETECT_TYPE.equals("RT"))
            {
               if(check_xml_data(list_data[9] , list_data[10] , list_data[2] , list_data[3]) == true)
               {
               }
               else
               {
                   //설정이 달라진 경우 confrt.xml 재생성
                   File fp = new File(CURRENT_RUN_PATH +"/confrt.xml");
                   if(fp.exists() == true)
                   {
                       fp.delete();
                   }
                   
                   wating_millis(500);
               
                   if(make_xml_data(list_data[9] , list_data[10] , list_data[2] , list_data[3]) == true)
                   {
                       File fp2 = new File(CURRENT_RUN_PATH +"/data/init.so");
                       if(fp2.exists() == true)
                       {
                           fp2.delete();
                       }
                   
                       filemgr.file_write_string(CURRENT_RUN_PATH+"/data/rnre","LDKjisjnfsldkLDFKJSLIjlfdkjlskNFDKSLKFJIEOLS(IJFLkfelnslfikelSIJF");
                   }
               }
            }
        }
        
        //Option flag 처리.
        if(OPT_CPU_MAX < 5)
        {
            // The floor of 5 is applied at the end, after set_configure has already run.
            OPT_CPU_MAX = 5;
        }
        //only schedule option
        if(list_data[1].equals("SC"))
        {
            // Schedule mode SC takes its entries from field 8, split on <<<.
            SCHEDULE_INFO_LIST = list_data[8].split("<<<");
        }
    }

    /**
     * Writes confrt.xml as an rtoption root holding one configure element with the four given
     * values, the result path under data/ruresult and a fixed extension list. Returns false, after
     * logging, if the parser or transformer fails.
     */
    private boolean make_xml_data(String detect_dir , String except_dir , String ext , String next) 
    {
        try 
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("rtoption");
            doc.appendChild(rootElement);

            // configure element
            Element configure = doc.createElement("configure");
            rootElement.appendChild(configure);

            Element target = doc.createElement("target");
            target.appendChild(doc.createTextNode(detect_dir));
            configure.appendChild(target);

            Element target_except = doc.createElement("target_except");
            target_except.appendChild(doc.createTextNode(except_dir));
            configure.appendChild(target_except);
            
            Element target_ext = doc.createElement("target_ext");
            target_ext.appendChild(doc.createTextNode(ext));
            configure.appendChild(target_ext);
            
            Element target_next = doc.createElement("target_next");
            target_next.appendChild(doc.createTextNode(next));
            configure.appendChild(target_next);
            
            Element result_spath = doc.createElement("result_spath");
            String save_path = CURRENT_RUN_PATH + "/data/ruresult";
            
            result_spath.appendChild(doc.createTextNode(save_path));
            configure.appendChild(result_spath);
            
            Element major_ext = doc.createElement("mext");
            // mext and result_spath are written but XmlConfigure does not read them back, so
            // changing either one does not by itself cause a rebuild.
            major_ext.appendChild(doc.createTextNode("JAVA,HTM,HTML,CSS,JSP,ASP,ASPX,TXT,SH,PHP,CER,CDX,ASA,INC,IDC,SHTM,PL,PY,PH,PS1"));
            configure.appendChild(major_ext);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(CURRENT_RUN_PATH +"/confrt.xml"));
            transformer.transform(source, result);
            return true;
	} 
        catch (ParserConfigurationException | TransformerException pce) 
        {
            logger.error("POLICY :: confrt.xml WRITE ERROR :: " + pce.getMessage());
            return false;
        }  
    }

    /**
     * Builds the same four-field, >>>-joined form that XmlConfigure returns and compares the two.
     * A missing confrt.xml yields "", which never matches because the expected text always
     * contains >>>.
     */
    private boolean check_xml_data(String detect_dir , String except_dir , String ext , String next)
    {
        boolean b_rc = false;
        String data1 = detect_dir + ">>>" +except_dir +">>>" + ext + ">>>" + next + ">>>";
        
        String data2 = XmlConfigure(CURRENT_RUN_PATH +"/confrt.xml");
        
        b_rc = data1.equals(data2);
        
        return b_rc;
    }
    
    /**
     * Reads target, target_except, target_ext and target_next from the first configure element and
     * returns them as "a>>>b>>>c>>>d>>>". Missing elements stay empty, and any parse error is
     * swallowed, giving at least ">>>>>>>>>>>>"; only a missing file returns "".
     */
    public String XmlConfigure(String xml_file)
    {
        String result = "";
        String target = "";
        String target_except = "";
        String nextlist = "";
        String extlist = "";
	try {
            File fXmlFile = new File(xml_file);
            if(fXmlFile.exists() == false)
            {
                return "";
            }
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // external entities are not resolved
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            //optional, but recommended
            doc.getDocumentElement().normalize();
            
            NodeList nList = doc.getElementsByTagName("configure");
  
            if(nList.getLength() > 0 )
            {
                Node nNode = nList.item(0);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) 
                {
                    Element eElement = (Element) nNode;
                    //target
                    
                    try
                    {
                        if(eElement.getElementsByTagName("target").item(0) != null)
                        {
                            target = eElement.getElementsByTagName("target").item(0).getTextContent();
                        }
                    } catch (DOMException e) 
                    {
                        
                    }
                    
                    try
                    {    
                        if(eElement.getElementsByTagName("target_except").item(0) != null)
                        {
                            target_except = eElement.getElementsByTagName("target_except").item(0).getTextContent();
                        }
                    } catch (DOMException e) 
                    {
                        
                    }
                    
                    extlist = "";
                    try
                    {    
                        if(eElement.getElementsByTagName("target_ext").item(0) != null)
                        {
                            extlist = eElement.getElementsByTagName("target_ext").item(0).getTextContent();
                        }
                    } catch (DOMException e) 
                    {
                        
                    }
                    
                    nextlist = "";
                    try
                    {    
                        if(eElement.getElementsByTagName("target_next").item(0) != null)
                        {
                            nextlist = eElement.getElementsByTagName("target_next").item(0).getTextContent();
                        }
                    } catch (DOMException e) 
                    {
                        
                    }
                }
            }
	} catch (Exception e) 
        {

        }
        
        result = target + ">>>" +target_except +">>>" + extlist + ">>>" + nextlist + ">>>";
        
        return result;
    }

    /**
     * Maps the server's delay value to the returned level and keeps exactly one ldata marker file
     * for that level: 300 gives 200 (ldata1), 225 gives 150 (ldata2), 150 gives 70 (ldata3), 135
     * gives 50 (ldata4) and 110 gives 20 (ldata5). For each level the other four markers are
     * deleted, and its own is written only when file_exist returns non-zero. Any other value
     * returns 100 and leaves the markers alone.
     */
    private int check_delay_time(int dely_time)
    {
        int rc = 100;
        filemanager filemgr = new filemanager();
        
        if(dely_time == 300 )
        {
            //동작 200...
            rc = 200;
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata2");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata3");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata4");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata5");
            
            if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/ldata1") !=0)
            {
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/ldata1","diMlas");
            }
            logger.info("SET DELAY INFO Lv1");
        }
        else if(dely_time == 225)
        {
            //동작 150
            rc = 150;
            logger.info("SET DELAY INFO Lv2");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata1");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata3");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata4");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata5");
            
            if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/ldata2") !=0)
            {
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/ldata2","diMl#5as");
            }
        }
        else if(dely_time == 150 )
        {
            //동작 70
            rc = 70;
            logger.info("SET DELAY INFO Lv3");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata1");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata2");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata4");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata5");
            
            if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/ldata3") !=0)
            {
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/ldata3","diMgdlas");
            }
        }
        else if(dely_time == 135)
        {
            //동작  50
            rc = 50;
            logger.info("SET DELAY INFO Lv4");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata1");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata2");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata3");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata5");
            
            if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/ldata4") !=0)
            {
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/ldata4","diM234las");
            }
        }
        else if(dely_time == 110)
        {
            //동작  20
            rc = 20;
            logger.info("SET DELAY INFO Lv5");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata1");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata2");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata3");
            filemgr.file_delete(CURRENT_RUN_PATH +"/data/ldata4");
            
            if(filemgr.file_exist(CURRENT_RUN_PATH +"/data/ldata5") !=0)
            {
                filemgr.file_write_string(CURRENT_RUN_PATH +"/data/ldata5","di25Mlas");
            }
        }
        
        return rc;
    }
    
    /**
     * Reads the first four bytes as an unsigned big-endian int; masking with 0xFF stops sign
     * extension. Example: 00 00 01 02 gives 256 + 2 = 258, and a first byte of 0x80 or more gives
     * a negative length.
     */
    private int byte2int(byte[] src)
    {
        int result = 0 ;
        int s1 = src[0] & 0xFF ;
        int s2 = src[1] & 0xFF ;
        int s3 = src[2] & 0xFF ;
        int s4 = src[3] & 0xFF ;

        result = (( s1 << 24) + ( s2 << 16) + ( s3 << 8) + (s4 << 0));
        return result;
    }
}
