/*
 * Samples system memory through Sigar on its own thread and publishes the used-memory percentage
 * as text in the shared common_2.AGENT_MEM_INFO field. run must set up Sigar before
 * startMetricTest loops.
 */
package valnoro;

import common.common_2;

import java.util.Collections;
import java.util.Map;

import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RamData implements Runnable
{
	private Sigar sigar;
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public void run() 
	{
		// getMetric throws NullPointerException if called before run has set this field.
		sigar = new Sigar();

		try 
		{
			// An interruption ends memory monitoring; a failed query skips one sample.
			startMetricTest();
		} 
		catch (SigarException e) 
		{
		}
		catch (InterruptedException e) 
		{
		}
	}

	public void startMetricTest() throws SigarException, InterruptedException 
	{
		while(true)
		{
			// Starting empty means a failed query publishes nothing and leaves the previous
			// AGENT_MEM_INFO value in place.
			Map<String, String> metrics = Collections.emptyMap();
			try
			{
				metrics = getMetric();
			}
			catch (SigarException e)
			{
				logger.error("M-MONITORING :: MEMORY QUERY ERROR :: " + e.getMessage());
			}
			String s ="";
			for (Map.Entry<String, String> e : metrics.entrySet()) 
			{
				// Only the used-percent entry is published.
				if(e.getKey().indexOf("UsedPercent") != -1){
					try 
					{
						// Whole-number strings take this path; a value with a decimal point makes
						// Long.valueOf throw.
						s = Sigar.formatSize(Long.valueOf(e.getValue()));
					}
					catch (NumberFormatException ex) 
					{
						// Fractional values are truncated, e.g. "63.7" becomes 63.
						s = (int) Double.parseDouble(e.getValue()) + "";
					} 
					common_2.AGENT_MEM_INFO = s;
				}
			}
			
			// Memory is sampled every 5 seconds.
			Thread.sleep(5000L);
		}
	}

	public Map<String, String> getMetric() throws SigarException 
	{		
		Mem mem = sigar.getMem();
		return mem.toMap();
	}

}
