package dev.invar;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Natives {
	public interface Handler {
		/// Handle a native call. Only the first reply counts; it may come from any thread.
		void call(String arg, Reply reply);
	}

	private static final ConcurrentHashMap<String, Handler> handlers = new ConcurrentHashMap<>();

	private Natives() {}

	public static void put(String name, Handler handler) {
		handlers.put(name, handler);
	}

	public static void remove(String name) {
		if (name != null) handlers.remove(name);
	}

	private static final AtomicInteger next = new AtomicInteger(1);
	private static final ConcurrentHashMap<Integer, Call> calls = new ConcurrentHashMap<>();

	/// Outcome of one call: state 0 pending, 1 ok, -1 failed; said holds the reply text.
	public static final class Call {
		volatile int state;
		volatile String said = "";

		private Call() {}
	}

	public interface Reply {
		void ok(String value);
		void fail(String message);
	}

	/**
	 * Returns an id even when no handler exists or the handler throws. The record stays in calls
	 * until end(id), whatever the outcome.
	 */
	public static int call(String name, String arg) {
		int id = next.getAndIncrement();
		Call c = new Call();
		// The record is stored before the handler runs. A reply given synchronously inside
		// handler.call, and the tell it sends, already find it under id.
		calls.put(id, c);
		Reply once = new Reply() {
			private boolean done;
			// The first of ok or fail wins; any later reply, from any thread, is dropped.
			private boolean ended() { synchronized (this) { if (done) return true; done = true; return false; } }
			// said is written before the volatile state, so a reader that sees 1 or -1 also sees
			// the text. A null value is kept as "null".
			@Override public void ok(String value) { if (ended()) return; c.said = value == null ? "null" : value; c.state = 1; Native.tell(Native.OUTSIDE_NATIVE, id, 1); }
			@Override public void fail(String message) { if (ended()) return; c.said = message == null ? "" : message; c.state = -1; Native.tell(Native.OUTSIDE_NATIVE, id, -1); }
		};
		Handler handler = handlers.get(name);
		if (handler == null) {
			once.fail("no native call " + name + " in this app");
			return id;
		}
		try {
			handler.call(arg, once);
		} catch (Exception e) {
			Host.log("native " + name + ": " + e);
			// If the handler replied before throwing, this fail is ignored.
			once.fail(String.valueOf(e));
		}
		return id;
	}

	/// Reply text of a call, or "" when the call is unknown.
	public static String result(int id) {
		Call call = calls.get(id);
		if (call == null) return "";
		return call.said;
	}

	/// State of a call, or -1 when the call is unknown.
	public static int state(int id) {
		Call call = calls.get(id);
		if (call == null) return -1;
		return call.state;
	}

	/// Drop the call record for id.
	public static void end(int id) {
		calls.remove(id);
	}
}
