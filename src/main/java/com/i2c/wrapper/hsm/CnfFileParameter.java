/*
 * Constant key names for configuration entries covering HSM pool files, connection waiting time,
 * pool set count and waiting tries.
 */
package com.i2c.wrapper.hsm;

public class CnfFileParameter {
	
	public static final String HSM_SERVICE_FILE = "pool_file_";
	
	public static final String PAUS_TIME = "con_waiting_time_";
	
	public static final String NO_OF_POOL_SET = "no_of_pool_set";
	
	public static final String MAX_WAITING_TRIES = "max_con_waiting_tries";
}
