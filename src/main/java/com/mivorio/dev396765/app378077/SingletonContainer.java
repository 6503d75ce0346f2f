package com.mivorio.dev396765.app378077;

/**
 * The holder class is not loaded until it is first accessed,
 * so the instance is created lazily.
 */
public final class SingletonContainer {
	static final class InstanceHolder {
		public static final SingletonContainer instance
			= new SingletonContainer();
	}
	/**
	 * Private, so InstanceHolder.instance is the only instance that can exist.
	 */
	private SingletonContainer() { }
}
