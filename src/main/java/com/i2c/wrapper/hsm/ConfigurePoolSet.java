/*
 * Holds one pool set's HSM id, pool, pause time and maximum waiting tries, all fixed by the
 * constructor; only the pool can be replaced later, through setHSMPool.
 */
package com.i2c.wrapper.hsm;

import com.i2c.services.hsm.HSMPool;

public class ConfigurePoolSet {

	private int m_iHSMId;
	
	private HSMPool m_objHSMPool;
	
	private int m_iPausTime;
	
	private int maxWaitingTries;
	
	public ConfigurePoolSet(int a_iHSMId, HSMPool a_objHSMPool, int a_iPausTime, int maxWaitingTries) {
		this.m_iHSMId = a_iHSMId;
		this.m_objHSMPool = a_objHSMPool;
		this.m_iPausTime = a_iPausTime;
		this.maxWaitingTries = maxWaitingTries;
	}

	/**
	 * @return the m_iHSMId
	 */
	public int getHSMId() {
		return m_iHSMId;
	}

	/**
	 * @return the m_objHSMPool
	 */
	public HSMPool getHSMPool() {
		return m_objHSMPool;
	}

	/**
	 * @return the m_iPausTime
	 */
	public int getPausTime() {
		return m_iPausTime;
	}
	
	/**
	 * Unlike the other getters, this name starts with a lowercase "max", so callers must use this
	 * exact spelling.
	 */
	public int getmaxWaitingTries() {
		return this.maxWaitingTries;
	}

	/**
	 * @param hsmPool the m_objHSMPool to set
	 */
	public void setHSMPool(HSMPool hsmPool) {
		this.m_objHSMPool = hsmPool;
	}
}
