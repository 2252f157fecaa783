package com.siemens.pool.api;

/**
 * Same resource could be potentially included in several connection pools, so
 * the pool specific classes should implement this interface to guarantee keys
 * uniqueness so that only one existing resource will be created in one connection 
 * pool.
 *
 */
public interface PoolKey {
	/**
	 * 
	 * @return Unique key for the resource example: host and port
	 */
	public String toKeyString();
}
