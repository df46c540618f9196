package au.com.obbetix.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.Map;

public class RuntimeUtils {
	
	private static DecimalFormat formatter=new DecimalFormat("###,###");
	private static DecimalFormat dpFormatter=new DecimalFormat("###,###.00");
	private static Runtime rt = Runtime.getRuntime();

	/**
	 * Hints to the VM that it would be nice if it collected some garbage.
	 */
	public static void gc() {
		rt.gc();
	}
	
	/**
	 * Get the amount of free memory in bytes within the memory allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static long getFreeMemory() {
		return rt.freeMemory();
	}

	/**
	 * Get the amount of free memory in Kb within the memory allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static long getFreeMemoryKb() {
		return rt.freeMemory()/1024;
	}

	/**
	 * Get the amount of free memory in Mb within the memory allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static long getFreeMemoryMb() {
		return rt.freeMemory()/(1024*1024);
	}

	/**
	 * Get the amount of memory in bytes that is allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static long getAllocatedMemory() {
		return rt.totalMemory();
	}

	/**
	 * Get the amount of memory in Kb that is allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static long getAllocatedMemoryKb() {
		return rt.totalMemory()/1024;
	}

	/**
	 * Get the amount of memory in Mb that is allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static long getAllocatedMemoryMb() {
		return rt.totalMemory()/(1024*1024);
	}

	/**
	 * Get the maximum amount of memory in bytes that Java in this instance of the
	 * virtual machine can use, or will attempt to use.
	 */
	public static long getMaximumMemory() {
		return rt.maxMemory();
	}

	/**
	 * Get the maximum amount of memory in Kb that Java in this instance of the
	 * virtual machine can use, or will attempt to use.
	 */
	public static long getMaximumMemoryKb() {
		return rt.maxMemory()/1024;
	}

	/**
	 * Get the maximum amount of memory in Mb that Java in this instance of the
	 * virtual machine can use, or will attempt to use.
	 */
	public static long getMaximumMemoryMb() {
		return rt.maxMemory()/(1024*1024);
	}

	/**
	 * Get the unallocated amount of memory in Mb that Java in this instance of the
	 * virtual machine can use.
	 */
	public static long getUnallocatedMemoryMb() {
		return getMaximumMemoryMb()-getAllocatedMemoryMb();
	}

	/**
	 * Get the amount of memory in bytes used by this instance of the
	 * virtual machine. This is defined as AllocatedMemory - FreeMemory.
	 */
	public static long getUsedMemory() {
		return getAllocatedMemory()-getFreeMemory();
	}
	
	/**
	 * Get the amount of memory in Kb used by this instance of the
	 * virtual machine. This is defined as (AllocatedMemory - FreeMemory) in Kb.
	 */
	public static long getUsedMemoryKb() {
		return (getAllocatedMemory()-getFreeMemory())/1024;
	}

	/**
	 * Get the amount of memory in Mb used by this instance of the
	 * virtual machine. This is defined as (AllocatedMemory - FreeMemory) in Mb.
	 */
	public static long getUsedMemoryMb() {
		return (getAllocatedMemory()-getFreeMemory())/(1024*1024);
	}

	/**
	 * Get the Free/Unused/Unallocated amount of memory in bytes that Java in this instance of a 
	 * virtual machine can ultimately use. This is defined as ((MaximumMemory-AllocatedMemory)+FreeMemory).
	 */
	public static long getFreeTotalMemory() {
		return getMaximumMemory()-getUsedMemory();
	}
	
	/**
	 * Get the Free/Unused/Unallocated amount of memory in Kb that Java in this instance of a 
	 * virtual machine can ultimately use. This is defined as ((MaximumMemory-AllocatedMemory)+FreeMemory) in Kb.
	 */
	public static long getFreeTotalMemoryKb() {
		return getFreeTotalMemory()/1024;
	}
	
	/**
	 * Get the Free/Unused/Unallocated amount of memory in Mb that Java in this instance of a 
	 * virtual machine can ultimately use. This is defined as ((MaximumMemory-AllocatedMemory)+FreeMemory) in Mb.
	 */
	public static long getFreeTotalMemoryMb() {
		return getFreeTotalMemory()/(1024*1024);
	}

	/**
	 * Get the amount of free memory in bytes within the memory allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static String getFreeMemoryDescription() {
		return formatter.format(getFreeMemory())+" bytes";
	}

	/**
	 * Get the amount of free memory in Kb within the memory allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static String getFreeMemoryDescriptionKb() {
		return dpFormatter.format(rt.freeMemory()/(1024d))+" Kb";
	}

	/**
	 * Get the amount of free memory in Mb within the memory allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static String getFreeMemoryDescriptionMb() {
		return dpFormatter.format(rt.freeMemory()/(1024d*1024d))+" Mb";
	}

	/**
	 * Get the amount of memory in bytes that is allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static String getAllocatedMemoryDescription() {
		return formatter.format(getAllocatedMemory())+" bytes";
	}

	/**
	 * Get the amount of memory in Kb that is allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static String getAllocatedMemoryDescriptionKb() {
		return dpFormatter.format(rt.totalMemory()/(1024d))+" Kb";
	}

	/**
	 * Get the amount of memory in Mb that is allocated to Java in this instance of the
	 * virtual machine.
	 */
	public static String getAllocatedMemoryDescriptionMb() {
		return dpFormatter.format(rt.totalMemory()/(1024d*1024d))+" Mb";
	}

	/**
	 * Get the maximum amount of memory in bytes that Java in this instance of the
	 * virtual machine can use, or will attempt to use.
	 */
	public static String getMaximumMemoryDescription() {
		return formatter.format(getMaximumMemory())+" bytes";
	}

	/**
	 * Get the maximum amount of memory in Kb that Java in this instance of the
	 * virtual machine can use, or will attempt to use.
	 */
	public static String getMaximumMemoryDescriptionKb() {
		return dpFormatter.format(rt.maxMemory()/(1024d))+" Kb";
	}

	/**
	 * Get the maximum amount of memory in Mb that Java in this instance of the
	 * virtual machine can use, or will attempt to use.
	 */
	public static String getMaximumMemoryDescriptionMb() {
		return dpFormatter.format(rt.maxMemory()/(1024d*1024d))+" Mb";
	}

	/**
	 * Get the amount of memory in bytes that is currently in use by this
	 * instance of the virtual machine.
	 */
	public static String getUsedMemoryDescription() {
		return formatter.format(getUsedMemory())+" bytes";
	}

	/**
	 * Get the amount of memory in Kb that is currently in use by this
	 * instance of the virtual machine.
	 */
	public static String getUsedMemoryDescriptionKb() {
		double amount=(double)rt.totalMemory()-rt.freeMemory();
		return dpFormatter.format(amount/(1024d))+" Kb";
	}

	/**
	 * Get the amount of memory in Mb that is currently in use by this
	 * instance of the virtual machine.
	 */
	public static String getUsedMemoryDescriptionMb() {
		double amount=(double)rt.totalMemory()-rt.freeMemory();
		return dpFormatter.format(amount/(1024d*1024d))+" Mb";
	}

	/**
	 * Get the Free/Unused amount of memory in bytes that Java in this instance of a 
	 * virtual machine can ultimately use. 
	 */
	public static String getFreeTotalMemoryDescription() {
		return formatter.format(getFreeTotalMemory())+" bytes";
	}

	/**
	 * Get the Free/Unused amount of memory in Kb that Java in this instance of a 
	 * virtual machine can ultimately use. 
	 */
	public static String getFreeTotalMemoryDescriptionKb() {
		double amount=getFreeTotalMemory();
		return dpFormatter.format(amount/(1024d))+" Kb";
	}
	
	/**
	 * Get the Free/Unused amount of memory in Mb that Java in this instance of a 
	 * virtual machine can ultimately use. 
	 */
	public static String getFreeTotalMemoryDescriptionMb() {
		double amount=getFreeTotalMemory();
		return dpFormatter.format(amount/(1024d*1024d))+" Mb";
	}
	
	/**
	 * Get the number of processors available to the virtual machine.
	 */
	public static int getAvailableProcessors() {
		return rt.availableProcessors();
	}

	public static Map<Thread, StackTraceElement[]> getServerThreadSnapshot() {
		return Thread.getAllStackTraces();
	}

	public static int getNumExecutingThreads() {
		return Thread.getAllStackTraces().size();
	}


	/***
	 * Locates all Garbage collection mx beans to get collection times
	 * so that they can be summed an returned
	 * @return milliseconds of garbage collection time
	 */
	public static long getTotalGCTime()
	{
	    long result = 0;
	    for(GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
	    {
	        long time = gc.getCollectionTime();
	        if(time>=0) result += time;
	    }

	    return result;
	}
}
