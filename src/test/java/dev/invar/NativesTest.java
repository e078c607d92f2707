/*
 * Checks how replies from outside reach the engine. The three numbers given to Native.tell show up
 * in the log as an outside line. Natives.call runs the handler put under a name and returns an id,
 * and the engine is told outside 10 with that id and its state. The id's state (1 ok, -1 failed)
 * and result can be read until end resets them to -1 and empty.
 */
package dev.invar;

import static dev.invar.StartTest.seen;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replies from outside the engine: Native.tell and the named calls of Natives. */
@RunWith(RobolectricTestRunner.class)
public class NativesTest {

    @Test
    public void tellReachesTheEngineOnTheLogicThread() throws InterruptedException {
        Start.launch();
        Native.tell(4, 71, -2);
        seen(0, "engine: outside 4 71 -2");
    }

    @Test
    public void namedCallRepliesOnce() throws InterruptedException {
        Start.launch();
        // The handler answers twice; only the first reply, ok with "hi!", is kept.
        Natives.put("echo", (arg, reply) -> {
            reply.ok(arg + "!");
            reply.fail("late");
        });
        try {
            int id = Natives.call("echo", "hi");
            assertEquals(1, Natives.state(id));
            assertEquals("hi!", Natives.result(id));
            seen(0, "engine: outside 10 " + id + " 1");
            Natives.end(id);
            assertEquals(-1, Natives.state(id));
            assertEquals("", Natives.result(id));
        } finally {
            // Removed in finally so the name is gone even if an assertion fails.
            Natives.remove("echo");
        }
    }

    @Test
    public void unknownOrThrowingCallsFail() throws InterruptedException {
        Start.launch();
        int id = Natives.call("nope", "x");
        assertEquals(-1, Natives.state(id));
        assertEquals("no native call nope in this app", Natives.result(id));
        seen(0, "engine: outside 10 " + id + " -1");
        // A throwing handler fails the call, with the exception's toString as its result.
        Natives.put("boom", (arg, reply) -> { throw new IllegalStateException("bad"); });
        try {
            int thrown = Natives.call("boom", "");
            assertEquals(-1, Natives.state(thrown));
            assertEquals("java.lang.IllegalStateException: bad", Natives.result(thrown));
        } finally {
            Natives.remove("boom");
        }
    }
}
