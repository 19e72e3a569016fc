/*
 * Runs a watchdog loop on its own thread that keeps helper processes alive. After a three-second
 * start delay, each pass answers a request file by writing common_2.RT_OPTION to a reply file. It
 * then probes a fixed UDP port and starts a jar when nothing holds that port, unless OS_TYPE is 1.
 * Finally it checks the real-time module selected by common_2.RT_TYPE and relaunches it if
 * missing. Launch commands are built from common_2.JAVA_PATH and CURRENT_RUN_PATH, which must be
 * set before run starts, and successful native launches set RT_TYPE so that later passes monitor
 * that module.
 */
package common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class def implements Runnable {
  private final Logger logger =
      LoggerFactory.getLogger(this.getClass());

  public def() {
    super();
  }

  // A process is considered running when its UDP port is already bound
  public boolean check_run_process(int n_port){
    boolean b_result = false;
    DatagramSocket runcheck = null;

    try {
      runcheck = new DatagramSocket(n_port);
      b_result = false;

      runcheck.close();
    }
    catch(SocketException e)
    {
      b_result = true;
    }
    return b_result;
  }

  private void run_process(String str_name)
  {
    String paramdata = "";

    try {

      logger.info("PROCESS KILL DETECT :: RUN PROCESS = "+str_name);

      // Names containing -R get a 64 MB initial heap and an extra quoted argument; all others
      // start with a fixed 128 MB heap.
      if ( str_name.contains("-R") == false )
      {
        paramdata = common_2.JAVA_PATH + " -Xms128m -Xmx128m -Djava.library.path="
                  + common_2.CURRENT_RUN_PATH + "/lib -jar "
                  + common_2.CURRENT_RUN_PATH + "/" + str_name + " &";
      }
      else
      {
        paramdata = common_2.JAVA_PATH +" -Xms64m -Xmx128m -Djava.library.path="
                  + common_2.CURRENT_RUN_PATH + "/lib -jar "
                  + common_2.CURRENT_RUN_PATH + "/" + str_name + " \"ssAWss\" &";
      }

      // Starts the process without waiting for it or reading its output; an IOException is only
      // logged.
      Runtime.getRuntime().exec(paramdata);

    } catch (IOException e) {
      logger.error("PROCESS KILL DETECT :: RUN PROCESS ERROR " + e.getMessage());
    }
  }

  private void sleep_millis(int miils)
  {
    try {
      // An interrupt is logged and only ends this wait early.
      Thread.sleep(miils);
    } catch (InterruptedException e) {
      logger.error("exception :: " + e.getMessage());
    }
  }

  private void run_linux_rt()
  {
        try {

          filemanager filemgr  = new filemanager();
          
          // Launches only when file_exist returns 0, passing the run path to the script as a
          // quoted argument.
          if ( filemgr.file_exist(common_2.CURRENT_RUN_PATH + "/WShield-RN.sh") == 0 )
          {
              String tmp_str = common_2.CURRENT_RUN_PATH + "/WShield-RN.sh \"" +  common_2.CURRENT_RUN_PATH + "\" ";
              Runtime.getRuntime().exec(tmp_str);
              logger.info("PROCESS RUN COMPLETE :: WShield-RN.sh  - " + tmp_str);
              // Type 2 makes run poll with linux_run_check from now on.
              common_2.RT_TYPE = 2;
          }
          else
          {
              logger.info("CANNOT FIND PROCESS WShield-RN.sh");
          }
        }
        catch(IOException e) {
         logger.error("exception:: " + e.getMessage());
        }

  }

  private boolean win_run_check()
  {
        BufferedReader in = null;
        String line = null;
        String result = "";
        String cmdline = "";

        boolean b_flag = false;

        try {
                int linecnt = 0;
                cmdline = "tasklist  /M /fi \"IMAGENAME eq WShield-RN.exe\" ";

                // Runs tasklist through cmd.exe so the shell parses its filter expression.
                Process p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c",cmdline});

                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                line = null;
                result = "";

                while ((line = in.readLine()) != null) {
                        linecnt++;
                        // Skips the first three lines as tasklist header output, then joins the
                        // remaining lines with spaces removed before searching for the module
                        // name.
                        if ( linecnt < 4 )
                        {
                                continue;
                        }
                        result += line.replace(" ","");
                }

                if ( result.indexOf("WShield-RN") != -1 )
                {
                        b_flag = true;
                }

                // The process is destroyed only after its output has been read to the end.
                p.destroy();

        } catch (IOException e) {
                logger.error("exception :: " + e.getMessage());
        } finally {
                try {
                        if ( in != null)
                        {
                           in.close();
                        }
                } catch (IOException e) {
                        logger.error("exception :: " + e.getMessage());
                }
        }

        return b_flag;
  }

  private boolean linux_run_check()
  {
    BufferedReader in = null;
        String line = null;
        String result = "";
        String cmdline = "";
        boolean b_flag = false;

        try {

                // Runs through sh -c because the pipe needs a shell.
                cmdline = "ps -ef | grep WShield-RN";

                Process p = Runtime.getRuntime().exec(new String[] { "sh", "-c",cmdline});

                in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                line = null;
                result = "";

                while ((line = in.readLine()) != null) {
                    result += line + "\n";
                }

                // The match requires the .sh suffix, and the grep process's own line carries only
                // the bare pattern, so that line alone does not satisfy the check.
                if(result.indexOf("WShield-RN.sh") > 0 )
                {
                    b_flag = true;
                }

                p.destroy();

        } catch (IOException e) {
                logger.error("exception :: " + e.getMessage());
        } finally {
                try {
                        if ( in != null)
                        {
                           in.close();
                        }
                } catch (IOException e) {
                        logger.error("exception :: " + e.getMessage());
                }
        }

        return b_flag;
  }

  private void run_win_rt(String str_module)
  {
        try {

              filemanager filemgr  = new filemanager();
              
              if ( filemgr.file_exist(common_2.CURRENT_RUN_PATH + "/" + str_module) == 0 )
              {
                     Runtime.getRuntime().exec(common_2.CURRENT_RUN_PATH + "/" + str_module + " JAVAR ");
                     logger.info("PROCESS RUN COMPLETE :: " + str_module);
                     // Type 1 makes run poll with win_run_check from now on.
                     common_2.RT_TYPE = 1;
              }
              else
              {
                     logger.info("CANNOT FIND PROCESS " + str_module);
              }
       }
       catch(IOException e) {
              logger.error("PROCESS RUN ERROR :: " + str_module + " :: " + e.getMessage());
       }

  }

  public void run() {

    // Waits three seconds before the first pass.
    sleep_millis(3000);

    while(true)
    {
        rt_option_check();

        if ( common_2.OS_TYPE !=  1 )
        {
          // Skipped when OS_TYPE is 1. Otherwise a free port 42172 means the jar is not running,
          // and after starting it the loop waits two extra seconds.
          if( check_run_process(42172) == false )
          {
            run_process("WShield-M2.jar");
            sleep_millis(2000);
          }
        }

        // RT_TYPE 0, or any value other than 1 to 4, checks no module; 3 and 4 both probe port
        // 32174 and start the same jar.
        if ( common_2.RT_TYPE == 1 )
        {
            if ( win_run_check() == false ) {
              logger.info("PROCESS KILL DETECT :: WINDOWS RT MODULE >> RESTORE PROCESS");
              run_win_rt("WShield-RN.exe");
            }
        }
        else if ( common_2.RT_TYPE == 2 )
        {
            if ( linux_run_check() == false ) {
              logger.info("PROCESS KILL DETECT :: WINDOWS RT MODULE >> RESTORE PROCESS");
              run_linux_rt();
            }
        }
        else if ( common_2.RT_TYPE == 3 )
        {
            if( check_run_process(32174) == false )
            {
              run_process("WShield-R7.jar");
              logger.info("URT Run Complete ");
            }
        }
        else if ( common_2.RT_TYPE == 4 )
        {
            if( check_run_process(32174) == false )
            {
              run_process("WShield-R7.jar");
              logger.info("JAVR RT Run Complete ");
            }
        }
        // Sets the pace of the loop: every pass ends with a two-second pause.
        sleep_millis(2000);

    } // end while
  } // end run

  private void rt_option_check()
  {
      // Works as request and reply through files. When the request file exists, the current
      // RT_OPTION is written to a sibling file and the request is deleted, so each request is
      // answered once; the write result is not checked.
      File fp = new File(common_2.CURRENT_RUN_PATH + "/data/rtopt.so");
      if ( fp.exists() )
      {
        file_write_string(common_2.CURRENT_RUN_PATH + "/data/rtopt.so.1", common_2.RT_OPTION);
        fp.delete();
      }
  }

  private int file_write_string(String str_path,String str_data )
  {
      int rc = 0;
      Writer output = null;


      try {

          File targetFile = new File(str_path);

          // Creates the file if it is absent; FileOutputStream then truncates any existing
          // content.
          targetFile.createNewFile();

          output = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(targetFile.getPath()), "UTF8"));
          output.write(str_data);

      } catch (UnsupportedEncodingException uee) {
          // Returns 0 on success, -1 if the UTF8 encoding is unsupported and -2 on other I/O
          // errors; a failure while closing is ignored.
          rc = -1;
      } catch (IOException ioe) {
          rc = -2;
      } finally {
          try {
              if (output != null) {
                  output.close();
              }
          } catch (IOException e) {}
      }

      return rc;
 }

}
