/*
 * Declares the factory contract that hands out a new pool manager.
 */
package com.siemens.pool.api;

public interface PoolManagerFactory {
	public PoolManager createPoolManager();
}
