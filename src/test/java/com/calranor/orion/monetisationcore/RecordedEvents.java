package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game's MonetisationEvents: queues each callback as {name, arguments...}, whatever thread
 * it arrives on.
 */
public final class RecordedEvents {
	public final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

	public final MonetisationEvents events = (MonetisationEvents) Proxy.newProxyInstance(
			MonetisationEvents.class.getClassLoader(), new Class<?>[] {MonetisationEvents.class},
			(proxy, method, args) -> {
				Object[] call = new Object[args.length + 1];
				call[0] = method.getName();
				System.arraycopy(args, 0, call, 1, args.length);
				calls.add(call);
				return null;
			});

	/** The next callback, which must be the one named: {name, code, status, details...}. */
	public Object[] next(String name) throws InterruptedException {
		Object[] call = calls.poll(20, TimeUnit.SECONDS);
		assertNotNull("no " + name, call);
		assertEquals(name, call[0]);
		return call;
	}
}
