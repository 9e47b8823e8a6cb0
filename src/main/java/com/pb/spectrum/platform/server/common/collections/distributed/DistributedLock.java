package com.pb.spectrum.platform.server.common.collections.distributed;

/**
 * A lock held across the nodes of the cluster.
 */
public interface DistributedLock {

	void lock();

	void unlock();
}
