/*
 * Tests AbsService's observer dispatch through an anonymous subclass whose lifecycle hooks do
 * nothing. Observers made by observer() append "name:payload" to a synchronized list, throw when
 * named "broken", and return their consume flag. The list therefore shows the call order, where
 * dispatch stopped, and that a throwing observer does not halt the others. notifyMessage returns
 * whether some observer consumed the message.
 */
package com.bririrex.app.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AbsServiceTest {
    /**
     * Two distinct ids, so that registrations for one can be seen not to receive the other.
     */
    private static final int MSG = 720898;
    private static final int OTHER_MSG = 720897;

    private final AbsService service = new AbsService(RuntimeEnvironment.getApplication()) {
        @Override
        public void preInit() {
        }

        @Override
        public void init() {
        }

        @Override
        public void initData() {
        }
    };
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** An observer that records its calls and consumes the message when asked to. */
    private IMsgObserver observer(final String name, final boolean consume) {
        return new IMsgObserver() {
            @Override
            public boolean msgArrival(int msgId, Object obj) {
                calls.add(name + ":" + obj);
                if ("broken".equals(name)) {
                    throw new IllegalStateException("observer failed");
                }
                return consume;
            }
        };
    }

    @Test
    public void higherPriorityFirstUntilConsumed() {
        IMsgObserver low = observer("low", false);
        IMsgObserver first = observer("first", false);
        IMsgObserver second = observer("second", false);
        IMsgObserver broken = observer("broken", false);
        // Registered without a priority, low is called after the observers at 10 and 5.
        service.register(MSG, low);
        service.register(MSG, 10, first);
        service.register(MSG, 10, second);
        service.register(MSG, 5, broken);
        // No observer consumes the message, so the result is false and all four are called.
        assertFalse(service.notifyMessage(MSG, "p1"));
        // Equal priorities in registration order; a failing observer does not stop the others.
        assertEquals(Arrays.asList("first:p1", "second:p1", "broken:p1", "low:p1"), calls);

        calls.clear();
        IMsgObserver consumer = observer("consumer", true);
        service.register(MSG, 7, consumer);
        assertTrue(service.notifyMessage(MSG, "p2"));
        // Priority 7 puts consumer after the two at 10 and before broken at 5. Consuming stops
        // dispatch there, so broken and low are not called.
        assertEquals(Arrays.asList("first:p2", "second:p2", "consumer:p2"), calls);

        // Registering again moves the observer, it is not called twice.
        calls.clear();
        // Priority 20 moves low to the front.
        service.register(MSG, 20, low);
        service.notifyMessage(MSG, "p3");
        assertEquals(Arrays.asList("low:p3", "first:p3", "second:p3", "consumer:p3"), calls);
    }

    @Test
    public void unRegisteredObserversGetNothing() throws Exception {
        IMsgObserver a = observer("a", false);
        IMsgObserver b = observer("b", false);
        service.register(MSG, a);
        service.register(OTHER_MSG, a);
        service.register(MSG, b);
        // unRegister with an id removes only that pairing, so a still receives OTHER_MSG.
        service.unRegister(MSG, a);
        service.notifyMessage(MSG, "m");
        service.notifyMessage(OTHER_MSG, "o");
        assertEquals(Arrays.asList("b:m", "a:o"), calls);

        calls.clear();
        // unRegister without an id removes the observer from every message id.
        service.unRegister(b);
        service.unRegister(a);
        assertFalse(service.notifyMessage(MSG, "m"));
        assertFalse(service.notifyMessage(OTHER_MSG, "o"));
        assertEquals(Collections.emptyList(), calls);

        // An asynchronous message reaches its observer on another thread.
        final CountDownLatch arrived = new CountDownLatch(1);
        final Thread[] on = new Thread[1];
        service.register(MSG, new IMsgObserver() {
            @Override
            public boolean msgArrival(int msgId, Object obj) {
                on[0] = Thread.currentThread();
                arrived.countDown();
                return true;
            }
        });
        // The third argument asks for asynchronous delivery. The latch waits up to ten seconds for
        // the observer to run.
        service.notifyMessage(MSG, "async", true);
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), on[0]);
    }
}
