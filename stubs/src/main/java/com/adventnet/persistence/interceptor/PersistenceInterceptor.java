// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;

/**
 * One link of the interceptor chain. Each link passes the request on to the next link itself
 * (the project's QueryInterceptor keeps the next link through setNextInterceptor).
 */
public interface PersistenceInterceptor {

	Object process(PersistenceRequest request) throws DataAccessException;
}
