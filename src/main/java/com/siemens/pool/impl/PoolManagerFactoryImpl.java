/*
 * Builds a fresh PoolManagerImpl on every call, so separate managers never share a pool table.
 */
package com.siemens.pool.impl;

import com.siemens.pool.api.PoolManager;
import com.siemens.pool.api.PoolManagerFactory;

public class PoolManagerFactoryImpl implements PoolManagerFactory
{
	public PoolManager createPoolManager() {
		return new PoolManagerImpl();
	}
}
