/*
 * Keeps, in a WebSphere DynaCache DistributedObjectCache, a per-servlet-session index of portlet
 * sessions grouped by portal page and portlet namespace, so that leaving a page can purge the web
 * app instance data its portlets left behind. getInstance builds the single instance lazily with
 * double-checked locking. createCache builds the cache and also loads the static TTL, inactivity
 * and debug settings that the update methods read. addSessionReference records one
 * PortletSessionWrapper per portlet. cleanupPortletSessions purges and drops every page except the
 * current one, and both methods log their timings to ServerStats.
 */
package com.valvatia.ibmportal;

import com.valvatia.BSConfig;
import com.valvatia.adapters.PortletConstants;
import com.valvatia.appserver.ServerStats;
import com.ibm.websphere.cache.DistributedObjectCache;
import com.ibm.wsspi.cache.DistributedObjectCacheFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.portlet.PortletSession;

/**
 * Cache of portlet sessions.
 */
public class PortletSessionCache
    implements PortletConstants
{
    // properties for dynamic cache
    private static final String DYNACACHE_TIMETOLIVE_PROPERTY =
        "valvatia.portlet.session.dynacache.TimeToLive";
    private static final String DYNACACHE_INACTIVITY_PROPERTY =
        "valvatia.portlet.session.dynacache.MaxInactivity";

    /* indicates a message should be logged each time the cache is cleaned up
     * useful for verification and debugging */
    private static final String DEBUG = "valvatia.portlet.session.cleanup.debug";

    // cache parameters
    private static final int DEFAULT_TIME_TO_LIVE = -1;
    /**
     * In seconds, as the comment says; this is the fallback when BSConfig has no inactivity
     * property.
     */
    private static final int DEFAULT_MAX_INACTIVITY = 1800; // 30 minutes
     
    private static final int DEFAULT_MAX_SIZE = 1000;
    private static final String DYNACACHE_NAME = "valvatia.portlet.session.dynacache";
    /**
     * Assigned only in createInstance, so instance methods work only on an object obtained through
     * getInstance.
     */
    private DistributedObjectCache cache;

    // singleton
    private static volatile PortletSessionCache instance = null;
    
    // stored DynaCache properties
    private static int timeToLive;
    /**
     * These statics stay zero until createCache runs during singleton creation, and every instance
     * shares them.
     */
    private static int maxInactivity; 

    private static boolean debug = false;

    /**
     * Handles returned by ServerStats.addServerStatsEvent; they are passed back to logTimedEvent
     * so each timing is filed under the right event.
     */
    private int statsUpdate;
    private int statsCleanup;

    public static PortletSessionCache getInstance()
    {
        // The first check runs without a lock so the common path stays cheap; the volatile field
        // makes the published instance visible to other threads.
        if (instance == null)
            createInstance();
        return instance;
    } //getInstance

    private static synchronized void createInstance()
    {
        // Second check inside the lock, so two threads that both saw null cannot build two caches.
        if (instance != null)
            return;
        PortletSessionCache newInstance = new PortletSessionCache();
        newInstance.cache = createCache(DYNACACHE_NAME, DEFAULT_MAX_SIZE);
        // Published only after the cache is set, so no thread can see an instance without one.
        instance = newInstance;
    } //createInstance

    public PortletSessionCache()
    {
        // set up server stats logging
        this.statsUpdate = ServerStats.addServerStatsEvent("PortletSessionCacheUpdate");
        this.statsCleanup = ServerStats.addServerStatsEvent("PortletSessionCacheCleanup");
    }

    public Object get(String key)
    {
        return this.cache.get(key);
    }

    public void put(String key, Object o)
    {
        this.cache.put(key, o);
    }

    /**
     * Adds a reference to the portlet session to the portlet session cache,
     * grouped by servlet session and portal page.
     * @param sessionId session ID (servlet session)
     * @param pageId portal page identifier
     * @param namespace namespace of the portlet
     * @param portletSession PortletSession object
     */
    public void addSessionReference(String sessionId, String pageId,
                                    String namespace, PortletSession portletSession)
    {
    	long start = System.currentTimeMillis();
        synchronized (this)
        {
            // Layout: servlet session ID maps to a Map of page ID, and each page's Map maps
            // portlet namespace to PortletSessionWrapper. The lock makes the read-check-create
            // steps on these plain HashMaps atomic when several portlets of one user render at
            // once.
            Map m = (Map)this.cache.get(sessionId);
            Map s;
            if (m == null)
            {
                m = new HashMap();            
                // Priority 1 and sharing policy 1 are passed along with the timeToLive and
                // maxInactivity values loaded in createCache. These values apply to this session's
                // whole index entry.
                this.cache.put(sessionId, m,
                               1,  // priority
                               timeToLive, // time to live
                               maxInactivity, // inactivity 
                               1, // sharing policy
                               null); // dependency_id_list 

                s = new HashMap();
                m.put(pageId, s);
            }
            else
            {
                s = (Map)m.get(pageId);
                if (s == null)
                {
                    s = new HashMap();
                    m.put(pageId, s);
                } //if
            } //if (m == null)

            portletSession.setAttribute(DYNACACHE_NAME, portletSession);
            // A wrapper is stored, not the session itself. A second render of the same namespace
            // on the same page replaces the earlier entry.
            s.put(namespace, new PortletSessionWrapper(portletSession));
        } //synchronize

        // update stats
        long duration = System.currentTimeMillis() - start;
        // The timing also includes any time spent waiting for the lock.
        ServerStats.logTimedEvent(this.statsUpdate, duration);

    } //addSessionReference

    public void cleanupPortletSessions(String sessionId, String pageId)
    {
    	if (debug)
    		System.out.println("DEBUG: Cleaning up portlet sessions NOT on page " + pageId);
        
    	// update stats
    	long start = System.currentTimeMillis();
        
        synchronized (this)
        {
            // clear out previous sessions
            Map m = (Map)this.cache.get(sessionId);
            if (m != null)
            {
                // Example: if pages A and B are recorded and pageId is B, A's wrappers are purged
                // and A's key is removed, which leaves only B.
                Iterator i = m.keySet().iterator();
                while (i.hasNext())
                {
                    String s = (String)i.next();
                    if (pageId.equals(s))
                        continue;
                    // this page does NOT match the one we're on -
                    // need to clear out the sessions!
                    Map sessionMap = (Map)m.get(s);
                    Iterator j = sessionMap.entrySet().iterator();
                    while (j.hasNext())
                    {
                        Map.Entry ent = (Map.Entry)j.next();
                        PortletSession sess = (PortletSession)ent.getValue();
                        if (sess == null)
                            continue;
                        // The value is a PortletSessionWrapper. Passing this bare prefix as the
                        // key makes its removeAttribute drop every attribute starting with that
                        // prefix from the wrapped session.
                        sess.removeAttribute("valvatia.webApp.Instance.");
                    } //while
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the key set is being walked.
                    i.remove();
                    if (debug)
                    	System.out.println("DEBUG: Removed page "+ s + " portlet sessions from the portlet session cache");
                } //while
            } //if
        } //synchronize

        // update stats
        long duration = System.currentTimeMillis() - start;
        ServerStats.logTimedEvent(this.statsCleanup, duration);
    } //cleanupPortletSessions

    public int getNumCacheEntries()
    {
        // Counts top-level keys: one per servlet session added by addSessionReference, plus any
        // keys added through put.
        return this.cache.size();
    }

    public void clear()
    {
        this.cache.clear();
    }

    private static DistributedObjectCache createCache(String cacheName, int maxSize)
    {
        Properties props = new Properties();
        props.setProperty("com.ibm.ws.cache.CacheConfig.cacheSize",
                          Integer.toString(maxSize));
        // Disk offload, replication, listener context, NIO support and dependency IDs are all
        // turned off, so entries are held in this server's memory only.
        props.setProperty("com.ibm.ws.cache.CacheConfig.enableDiskOffload", "false");
        props.setProperty("com.ibm.ws.cache.CacheConfig.flushToDiskOnStop", "false");
        props.setProperty("com.ibm.ws.cache.CacheConfig.useListenerContext", "false");
        props.setProperty("com.ibm.ws.cache.CacheConfig.enableCacheReplication", "false");
        props.setProperty("com.ibm.ws.cache.CacheConfig.enableNioSupport", "false");
        props.setProperty("com.ibm.ws.cache.CacheConfig.disableDependencyId", "true");
        DistributedObjectCache cache = DistributedObjectCacheFactory.getMap(cacheName, props);

        // Read TTL & inactivity settings from the configuration
        timeToLive = BSConfig.getPropertyInt(DYNACACHE_TIMETOLIVE_PROPERTY, DEFAULT_TIME_TO_LIVE);
        maxInactivity = BSConfig.getPropertyInt(DYNACACHE_INACTIVITY_PROPERTY, DEFAULT_MAX_INACTIVITY);
        
        // This flag also turns on the DEBUG console lines printed by cleanupPortletSessions.
        debug = BSConfig.getPropertyBoolean(DEBUG);
        
        return cache;
    } //createCache
    
}  //PortletSessionCache
