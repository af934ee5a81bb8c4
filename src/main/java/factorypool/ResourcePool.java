/*
 * Gives the app's pools the androidx Pools.Pool acquire and release contract under one type.
 */
package factorypool;

import androidx.core.util.Pools;

public interface ResourcePool extends Pools.Pool {
}
