package com.siemens.pool.api;

/**
 * Manages one keyed pool per object type; a pool specification must be added for a type before
 * connections of that type can be borrowed.
 */
public interface PoolManager {
	public Object getConnection(String objectType, Object key) throws Exception;

	/** Return a connection previously obtained by getConnection
	 */
	public void returnConnection(String objectType, Object key, Object connection) throws Exception;

	/** Add specification for initializing pools of specified type.
	 *
	 */
	public boolean addPoolSpecification(String objectType, String objectFactoryClassname, ClassLoader cl) throws Exception;

	/**
	 * Drops every pool and every specification.
	 */
	public void clear();

	/** Set the policy used for bounding resource pool sizes.
	 * @param keyedPoolFactoryClassname A class such as:
	 * 
     * org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory
     * org.apache.commons.pool.impl.StackKeyedObjectPoolFactory
     * 
	 */
	public void setPoolFactory(String keyedPoolFactoryClassname);


}
