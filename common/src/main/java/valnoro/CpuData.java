/*
 * Runs as an endless background monitor that writes this JVM's process id to a data file, then
 * once a second samples system idle CPU through Sigar and sums the CPU use of a set of process
 * ids. The set is this process plus ids read from two data files, rebuilt every eleven passes. The
 * sum is measured through Sigar when common_2.OS_TYPE is 1 and through a ps shell command for
 * types 2 to 5, and is divided by processor count. The result goes to common_2.AGENT_CPU_INFO2 and
 * is checked against OPT_CPU_MAX, which sets or clears CPU_OVER_STOP and creates or deletes the
 * cinfos file.
 */
package valnoro;

import common.common_2;
import common.filemanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Scanner;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpuData implements Runnable
{
	private Sigar sigar;
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public void run() {
		
		// Created here, so get_idle_rate and check_process_for_win rely on run having started
		// first.
		sigar = new Sigar();

		RuntimeMXBean rmxb = ManagementFactory.getRuntimeMXBean();
		
		String 			str_pid_info = rmxb.getName();
		// Takes the text before '@' as the process id, e.g. "4321@host" gives "4321".
		String 			str_pid[] = str_pid_info.split("@");
		filemanager 	filemgr = new filemanager();
		common_2.PID = str_pid[0];
		
		filemgr.file_write_string(common_2.CURRENT_RUN_PATH +"/data/wshield_u2", common_2.PID);
		logger.info("CPU MONITORING :: MY INFO data "+common_2.PID);
		
		int		n_cpu_cnt = 0;
		Runtime rt = Runtime.getRuntime();
		
		n_cpu_cnt = rt.availableProcessors();
		if ( n_cpu_cnt > 0 )
		{
			logger.info("CPU MONITORING :: CPU COUNT =  "+n_cpu_cnt);
		}
		else
		{
			logger.info("CPU MONITORING :: CPU COUNT ERROR =  "+n_cpu_cnt);
			n_cpu_cnt = 0;
		}
		
		// Starting at 11 forces a list build on the first pass; after the reset and increment, the
		// list is rebuilt when loop reaches 11 again, every eleventh pass.
		int 	loop = 11;
		String 	pid_list = "";
		while(true)
		{
			get_idle_rate();

			if ( loop > 10)
			{
				pid_list = get_agt_pid_list();
				loop = 0;
			}

			get_agt_rate(pid_list, n_cpu_cnt);

			loop++;
			waiting_sleep(1000);
		}

	}

	/**
	 * Builds a ">>>"-terminated id list, skipping empty or missing files, e.g. own id 100 and
	 * wshield_t2 holding 200 give "100>>>200>>>".
	 */
	private String get_agt_pid_list(){

		String result = "";
		String temp_str = "";
		result = common_2.PID +">>>";

		temp_str = file_read_string(common_2.CURRENT_RUN_PATH +"/data/wshield_t2");
		if(temp_str.length() > 0){
			result += temp_str+">>>";
		}

		temp_str = "";
		temp_str = file_read_string(common_2.CURRENT_RUN_PATH +"/data/wshield_r2");
		if(temp_str.length() > 0){
			result += temp_str+">>>";
		}

		return result;

	}

	private void get_agt_rate(String pid_list, int cpu_cnt){

		int    cur_max = 0;

		// Options map to ps forms: 1 puts UNIX95= before a comma list, 2 uses a plain comma list,
		// 3 a space list; an unlisted OS_TYPE leaves cur_max at 0.
		if(common_2.OS_TYPE == 1){
			cur_max = check_process_for_win(pid_list, cpu_cnt);
		}
		else if(common_2.OS_TYPE == 2){
			cur_max = check_process_use_sh(pid_list, 3, cpu_cnt);
		}
		else if(common_2.OS_TYPE == 3){
			cur_max = check_process_use_sh(pid_list, 1, cpu_cnt);
		}
		else if(common_2.OS_TYPE == 4){
			cur_max = check_process_use_sh(pid_list, 1, cpu_cnt);
		}
		else if(common_2.OS_TYPE == 5){
			cur_max = check_process_use_sh(pid_list, 2, cpu_cnt);
		}

		common_2.AGENT_CPU_INFO2 = ""+cur_max;

		// The limit applies only from 10 up and only when strictly exceeded, e.g. limit 50 with
		// usage 60 trips it but usage 50 does not.
		if(common_2.OPT_CPU_MAX >= 10 && common_2.OPT_CPU_MAX < cur_max)
		{
			logger.info("C-MONITORING :: C-OVER >>> WAITING PROCESS " + cur_max);
			if(!common_2.CPU_OVER_STOP)
			{
				common_2.CPU_OVER_STOP = true;
			}
			// The file content is this fixed literal.
			String 	str_data = "SHJD18SX=!@dSIdvs123aw8SX=!@dSIdvs123HJD18SX=!@dSIdvs123aw8SX=!@dS";
			file_write_string(common_2.CURRENT_RUN_PATH +"/data/cinfos", str_data);
		}
		else
		{
			if(common_2.CPU_OVER_STOP)
			{
				common_2.CPU_OVER_STOP = false;
			}
			file_delete(common_2.CURRENT_RUN_PATH +"/data/cinfos");
		}

	}

	private void waiting_sleep(int miilis)
	{
		// An interrupt is swallowed, so the loop in run keeps going.
		try 
		{
			Thread.sleep(miilis);
		}
		catch(InterruptedException ex)
		{}
	}

	public void get_idle_rate()
	{
		double idle = 0.0;
		try
		{
			CpuPerc cpu = sigar.getCpuPerc();
			idle = cpu.getIdle();
			
			// If Sigar throws, the previously published value stays unchanged.
			common_2.AGENT_CPU_INFO = CpuPerc.format(idle);
		}
		catch(SigarException ex)
		{}
	}

	/**
	 * 파일 삭제 핸들러
	 * @param deleteFileName
	 */
	public void file_delete(String deleteFileName) 
	{
		File target = new File(deleteFileName);
		if (target.exists()) 
		{ 
			target.delete(); 
		}

	}

	/**
	 * Joins lines with no separator, e.g. lines "12" and "34" give "1234"; a missing file or any
	 * read error yields "".
	 */
	public String file_read_string(String textFileName)
	{
		String str_result = "";
		
		BufferedReader in = null;
		
		try 
		{
			File fileDir = new File(textFileName);
			if(fileDir.exists())
			{
				
				in = new BufferedReader(
							new InputStreamReader(new FileInputStream(fileDir), "UTF8"));
				
				String str;
				
				while ((str = in.readLine()) != null) 
				{
					str_result += str;
				}
			}
		} 
		catch (java.io.UnsupportedEncodingException uee) 
		{
			str_result = "";
		} 
		catch (java.io.IOException ioe) 
		{
			str_result = "";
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

	/**
	 * 파일 생성 핸들러
	 * @param str_path
	 * @param str_data
	 */
	public int file_write_string(String str_path, String str_data) 
	{
		// Returns 0 on success, -1 for an unsupported encoding and -2 for other I/O errors;
		// FileOutputStream replaces any existing content.
		File targetFile = null;
		
		int rc = 0;
		
		Writer output = null;
		
		try 
		{
			targetFile = new File(str_path);

			targetFile.createNewFile();

			output = new BufferedWriter(
							new OutputStreamWriter(
									new FileOutputStream(targetFile.getPath()), "UTF8"));

			output.write(str_data);
		} 
		catch (java.io.UnsupportedEncodingException uee) 
		{
			rc = -1;
		} 
		catch (java.io.IOException ioe) 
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


	private int check_process_use_sh(String str_pid_list, int n_opt, int n_cpu_cnt)
	{

		// Replaced by the computed average on success and by 0 when the command cannot be run or
		// read.
		int n_cpu_result = -2;
		String str_pId = "";

		Process process = null;
		Scanner scanner = null;
		BufferedReader br = null;

		// 셸 명령에 들어가므로 PID 숫자와 구분자만 남긴다
		// The trailing separator goes: ps rejects a comma-separated list that ends in a comma.
		str_pid_list = str_pid_list.replaceAll("[^0-9>]", "").replaceAll("(>>>)+$", "");

		try{


			if(n_opt == 1){
				str_pId = str_pid_list.replace(">>>", ",");

				String[] cmd = { "/bin/sh", "-c", "UNIX95= ps -o pcpu -p " + str_pId };
				process = Runtime.getRuntime().exec( cmd );
			}
			else if(n_opt == 2){
				str_pId = str_pid_list.replace(">>>", ",");

				String[] cmd = { "/bin/sh", "-c", "ps -o pcpu -p " + str_pId };
				process = Runtime.getRuntime().exec( cmd );
			}
			else{
				str_pId = str_pid_list.replace(">>>", " ");

				String[] cmd = { "/bin/sh", "-c", "ps -o pcpu -p " + str_pId };
				process = Runtime.getRuntime().exec( cmd );
			}

			br = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

			scanner = new Scanner( br );

			// The first token is the ps column header, so only later tokens are summed, e.g. "%CPU
			// 12.0 30.0" on 4 processors gives 42/4, truncated to 10.
			int i=0;
			double total_cpu = 0.0;

			while ( scanner.hasNext() ) 
			{
				String str_per = scanner.next(  );
				if(i>0){
					// A non-numeric token makes parseDouble throw NumberFormatException, which is
					// not caught here.
					total_cpu += Double.parseDouble(str_per);
				}

				i++;
			}

			n_cpu_result = (int)(total_cpu/n_cpu_cnt);



		}catch(IOException ex){
			n_cpu_result = 0;
		}
		finally{

			if(process != null)
				process.destroy();

			if(scanner != null)
				scanner.close(  );

			if(br != null){
				try{
					br.close();
				}
				catch(IOException ex){

				}
			}
		}

		return n_cpu_result;

	}

	/**
	 * Sigar로 프로세스별 CPU 사용률 합계 수집
	 * @param str_pid_list
	 * @param n_cpu_cnt
	 * @return CPU 사용률 합계
	 */
	public int check_process_for_win(String str_pid_list, int n_cpu_cnt)
	{
		double d_cpu_result = 0.0;
		int n_result = -2;
		double  		resource = 0;
		// split drops trailing empty strings, so "100>>>200>>>" yields two ids.
		String[] arr_pid_list = str_pid_list.split(">>>");
		for (int i=0; i<arr_pid_list.length; i++) 
		{
			try
			{
				// A process that Sigar cannot read adds nothing to the total.
				ProcCpu cpu = sigar.getProcCpu(arr_pid_list[i]);
				resource = cpu.getPercent();
				// Scales Sigar's fraction to a percentage before sharing it across processors,
				// e.g. 0.5 on 4 processors adds 12.5.
				resource *= 100;
				
				resource /= n_cpu_cnt;

				d_cpu_result+=resource;
				
			}
			catch(SigarException ex)
			{
				
			}

		}
		
		// Truncates the summed double toward zero.
		n_result = (int) d_cpu_result;
		return n_result;

	}


}
