/*
 * Pool contract: acquire an object, or release one and report success.
 */
package pool;

public interface ObjectPool {

    boolean release(Object obj);

    Object acquire();


}
