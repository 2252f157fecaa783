/*
 * Routes connection requests to keyed object pools chosen by a case-insensitive type name.
 * addPoolSpecification must run first for a type; it registers a UniqueKeyedObjectPool that
 * records the object factory class name and class loader but builds nothing yet. getConnection and
 * returnConnection look that pool up by lowercased type and delegate with the caller's key, which
 * the inner pool canonicalises so PoolKey objects with equal key strings map to one stored key
 * object. The real Commons Pool is built on first borrow or add, using the manager's current keyed
 * pool factory class and, for GenericKeyedObjectPool, limits read through SystemUtils. clear
 * empties every pool and forgets all registered types.
 */
package com.siemens.pool.impl;

import com.siemens.dirxcommon.logging.LogSupport;
import com.siemens.dirxcommon.logging.ResourceManager;
import com.siemens.dxm.util.SystemUtils;
import com.siemens.pool.api.PoolKey;
import com.siemens.pool.api.PoolManager;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class PoolManagerImpl implements PoolManager
{
    public static LogSupport logger = LogSupport.forName(PoolManagerImpl.class);

    /**
     * Maps lowercased type names to pools; addPoolSpecification is the only method that inserts,
     * so every entry is a UniqueKeyedObjectPool.
     */
    private Hashtable<String, KeyedObjectPool<Object, Object>> poolTable = new Hashtable<String, KeyedObjectPool<Object, Object>>();

    /**
     * Read by createPool when an inner pool is first used, so a change through setPoolFactory
     * affects only pools not yet built; the class needs a public constructor taking a
     * KeyedPoolableObjectFactory.
     */
    private String keyedPoolFactoryClassname ="org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory";

    public PoolManagerImpl() {
        ResourceManager.getDefault().addResource("com.siemens.pool.impl");
    }

    public Object getConnection(String type, Object key) throws Exception {
        // Lowercasing matches how addPoolSpecification stores types; a null type throws
        // NullPointerException here.
        String poolType = type.toLowerCase();
        KeyedObjectPool<Object, Object> pool = this.poolTable.get(poolType);
        if (pool == null) {
            throw new Exception("No pool specification exists for pools of type '" + type + "'");
        }
        // The inner pool builds the real pool on first call and swaps the key for its canonical
        // object; with the generic pool an exhausted key blocks up to maxWait milliseconds and
        // then throws.
        return pool.borrowObject(key);
    }

	public void returnConnection(String type, Object key, Object connection) throws Exception {
        String poolType = type.toLowerCase();
        KeyedObjectPool<Object, Object> pool = this.poolTable.get(poolType);
        if (pool == null) {
            throw new Exception("No pool exists for type=" + type);
        }
        // The key should be equivalent to the one used for borrowing; PoolKey keys are mapped back
        // to the same stored object through their key string.
        pool.returnObject(key, connection);

	}

    /**
     * Synchronized so two callers registering the same type cannot both create a pool. Returns
     * true only when a new pool is registered; repeating a type with the same factory class name
     * returns false and keeps the existing pool and its class loader, while a different name
     * throws.
     */
    public synchronized boolean addPoolSpecification(String type, String objectFactoryClassname, ClassLoader cl) throws Exception {
        boolean added = false;
    	String poolType = type.toLowerCase();
    	// The cast holds because this method only ever stores UniqueKeyedObjectPool instances.
    	UniqueKeyedObjectPool pool = (UniqueKeyedObjectPool)this.poolTable.get(poolType);
    	if (pool == null) {
    		if (logger.isDebugEnabled()) {
    			logger.log("DBG", "Creating UniqueKeyedObjectPool of type " + poolType);
    		}
    		// Nothing is loaded yet, so a bad class name only fails at the first borrow or
    		// addObject.
    		this.poolTable.put(poolType, new UniqueKeyedObjectPool(objectFactoryClassname,cl));
    		added = true;
    	}
    	else if (!pool.getObjectFactoryClassname().equals(objectFactoryClassname)) {
    		throw new Exception("Inconsistent objectFactoryClassname='" + objectFactoryClassname + "' supplied for pool of type '" + type + "': Already using '" + pool.getObjectFactoryClassname() + "'.");
    	}
        return added;
    }

    public void clear() {
        if (logger.isDebugEnabled()) {
            logger.log("DBG", "Clearing all pools.");
        }
        // A failure in one pool is logged and the loop still clears the rest before the table is
        // emptied.
        Enumeration<String> poolTypes = this.poolTable.keys();
        while (poolTypes.hasMoreElements()) {
            String poolType = poolTypes.nextElement();
            KeyedObjectPool<Object, Object> pool = this.poolTable.get(poolType);
            try {
                pool.clear();
            }
            catch (Exception e) {
                logger.log("ERR_POOL_CLEAR", poolType, e.getLocalizedMessage());
            }
        }
        // Afterwards each type must be registered again before getConnection succeeds.
        this.poolTable.clear();
    }

    public void setPoolFactory(String keyedPoolFactoryClassname) {
        this.keyedPoolFactoryClassname = keyedPoolFactoryClassname;
    }

    /**
     * Wraps a lazily created keyed pool and replaces each PoolKey key with the first key object
     * seen for the same key string, so equivalent but distinct key objects share one pool slot.
     * addObject and borrowObject build the inner pool, and clear() tolerates its absence; the
     * other delegating methods need it built already.
     */
    public class UniqueKeyedObjectPool implements KeyedObjectPool<Object, Object>
    {
        /**
         * Maps toKeyString results to canonical key objects; entries persist until clear,
         * clear(key) or close.
         */
        private Hashtable<String, Object> keyTable = new Hashtable<String, Object>();
        private String objectFactoryClassname;
        private KeyedObjectPool<Object, Object> pool = null;
      
        /**
         * Used only to load the object factory class; the keyed pool factory class goes through
         * Class.forName.
         */
        private ClassLoader m_cl;

        public UniqueKeyedObjectPool(String objectFactoryClassname,ClassLoader cl) {
            super();
            this.objectFactoryClassname = objectFactoryClassname;
            m_cl = cl;
        }

        public String getObjectFactoryClassname() {
            return this.objectFactoryClassname;
        }

        public void setFactory(KeyedPoolableObjectFactory<Object, Object> factory) {
            this.pool.setFactory(factory);
        }

        public void addObject(Object key) throws Exception {
            // The null check and creation share one lock so concurrent first calls build a single
            // pool; the add itself runs outside the lock.
            synchronized (this) {
                if (this.pool == null) {
                    this.pool = createPool();
                }
            }
            this.pool.addObject(makeKey(key));
        }

        public Object borrowObject(Object key) throws Exception {
            synchronized (this) {
                if (this.pool == null) {
                    this.pool = createPool();
                }
            }
            return this.pool.borrowObject(makeKey(key));
        }

        public void clear() throws Exception {
            // the underlying pool is only created on first use
            if (this.pool != null) {
                this.pool.clear();
            }
            // Dropping canonical keys means later PoolKey objects start a fresh mapping.
            this.keyTable.clear();
        }

        public void clear(Object key) throws Exception {
            // Needs the inner pool to exist; the key is canonicalised first so the matching slot
            // is cleared, and then its key string is forgotten.
            this.pool.clear(makeKey(key));
            if (key instanceof PoolKey) {
                synchronized (this) {
                    String keyString = ((PoolKey)key).toKeyString();
                    this.keyTable.remove(keyString);
                }

            }
        }

        public void close() throws Exception {
            // Needs the inner pool to exist; the closed pool stays assigned, so later calls do not
            // rebuild it.
            this.pool.close();
            this.keyTable.clear();
        }

        public void invalidateObject(Object key, Object data) throws Exception {
            this.pool.invalidateObject(makeKey(key), data);
        }

        public int getNumIdle() {
            return this.pool.getNumIdle();
        }

        public int getNumIdle(Object key) {
            return this.pool.getNumIdle(makeKey(key));
        }

        public int getNumActive() {
            return this.pool.getNumActive();
        }

        public int getNumActive(Object key) {
            return this.pool.getNumActive(makeKey(key));
        }

        public void returnObject(Object key, Object connection) throws Exception {
            if (this.pool == null) {
                // Returning cannot build a pool, since the object must come from an earlier borrow
                // or addObject.
                throw new Exception("No pool exists yet for key '" + makeKey(key) + "' and connection '" + connection + "'. " +
                                    "Returned connection object with specified key must be previously properly borrowed or preinitialized in the pool.");
            }
            this.pool.returnObject(makeKey(key), connection);
        }

        private KeyedObjectPool<Object, Object> createPool() throws Exception {
            // The object factory class must have a public no-argument constructor, as
            // Class.newInstance requires.
            Class objectPoolFactoryClass = m_cl.loadClass(this.objectFactoryClassname);

            KeyedPoolableObjectFactory<?, ?> objectFactory = (KeyedPoolableObjectFactory)objectPoolFactoryClass.newInstance();

            // Reads the enclosing manager's current factory class name at build time.
            Class<?> keyedObjectPoolFactoryClass = Class.forName(keyedPoolFactoryClassname);
            Constructor<?> constructor = keyedObjectPoolFactoryClass.getConstructor(KeyedPoolableObjectFactory.class);

            KeyedObjectPoolFactory<Object, Object> poolFactory = (KeyedObjectPoolFactory<Object, Object>)constructor.newInstance(objectFactory);

            KeyedObjectPool<Object, Object> pool = poolFactory.createPool();
            if (pool instanceof GenericKeyedObjectPool) {

                // Limits apply only when the created pool is a GenericKeyedObjectPool; the second
                // argument is the fallback named in the comments below, e.g. 30000 ms for
                // IDM_POOL_MAXWAIT.
                int maxActive = SystemUtils.getSystemProperty ("IDM_POOL_MAXACTIVE", 400);
                // default allow 400 active connections
                int maxIdle = SystemUtils.getSystemProperty ("IDM_POOL_MAXIDLE", 400);
                // default allow no more than 400 idle connections
                int maxWait = SystemUtils.getSystemProperty ("IDM_POOL_MAXWAIT", 30000);
                // set a 30 seconds max wait time
                int maxTotal = SystemUtils.getSystemProperty ("IDM_POOL_MAXTOTAL", -1);
                // by default, let maxActive rule
                ((GenericKeyedObjectPool)pool).setMaxActive(maxActive);
                ((GenericKeyedObjectPool)pool).setMaxIdle(maxIdle);
                // -1 leaves the total cap untouched, so only the per-key maxActive bounds the
                // pool.
                if (maxTotal != -1) {
                   ((GenericKeyedObjectPool)pool).setMaxTotal(maxTotal);
                }
                //when borrowObject is called, there is no active connection and all
                //idle connections are also destroyed. Then, if maxActive connections
                //have already been borrowed, and none has been returned, call to
                //BorrowObject will be blocked for maxWait milliseconds. If no object
                //has been returned within that period of time, an exception will
                //be thrown out
                ((GenericKeyedObjectPool)pool).setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
                ((GenericKeyedObjectPool)pool).setMaxWait(maxWait);
            }
            return pool;
        }

        private Object makeKey(Object key) {
            // Keys that are not PoolKey pass through unchanged and rely on their own equals and
            // hashCode inside the pool.
            if (key instanceof PoolKey) {
                synchronized (this) {
                    String keyString = ((PoolKey)key).toKeyString();
                    // The first key stored for a string wins: if keys A and B both return
                    // "host:389", A is stored on first use and B is replaced by A.
                    Object k = this.keyTable.get(keyString);
                    if (k == null) {
                        this.keyTable.put(keyString, key);
                    }
                    else {
                        key = k;
                    }
                }
            }
            return key;
        }
    }
}
