package com.pb.spectrum.platform.server.common.collections.distributed;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the cluster's lock service, which is the host's: a single node serialises with a
 * JVM lock.
 */
public class LocalDistributedLock implements DistributedLock {

	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void lock() {
		lock.lock();
	}

	@Override
	public void unlock() {
		lock.unlock();
	}
}
