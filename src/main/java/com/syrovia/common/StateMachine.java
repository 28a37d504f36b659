package com.syrovia.common;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Hierarchical state machine on its own thread.
 * <p>
 * A state's parent is the state with its lowest non-zero byte cleared (0x20200200 lies under
 * 0x20200000, which lies under 0x20000000; 0 is the root). A message goes to the current state
 * first; a state that returns 0 passes it on to its parent. A transition sends MSG_EXIT to the
 * states left, from the leaf up, and MSG_ENTER to the states entered, from the top down; a
 * transition to the current state leaves and enters it again.
 */
public abstract class StateMachine {

    public static final int MSG_ENTER = 0x7F0000F1;
    public static final int MSG_EXIT = 0x7F0000F2;

    private final Handler handler;
    private final Object timerToken = new Object();
    /**
     * deferred and deferredParams are parallel. Entry i of each belongs together, so they are
     * always added and removed in pairs.
     */
    private final List<int[]> deferred = new ArrayList<>();
    private final List<Object> deferredParams = new ArrayList<>();
    private int state = 0;
    private boolean transiting = false;

    public StateMachine(String name) {
        HandlerThread thread = new HandlerThread(name);
        // Daemon, so this thread never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * @return non-zero when the state handled the message
     */
    public abstract int processMessage(int state, int msg, int arg, Object param);

    private static int parentOf(int state) {
        // Scans from the low byte up. In 0x20200200 the first non-zero byte is 0x02, and clearing
        // it gives 0x20200000.
        for (int shift = 0; shift < 32; shift += 8) {
            if (((state >>> shift) & 0xff) != 0) {
                return state & ~(0xff << shift);
            }
        }
        return 0;
    }

    public final synchronized void transitionTo(int newState) {
        transiting = true;
        try {
            List<Integer> newChain = chain(newState);
            // Re-entering the current state makes its parent the common ancestor, so only the
            // state itself is exited and entered again.
            int common = newState == state ? parentOf(state) : 0;
            if (newState != state) {
                // Walks the old chain from the leaf up. The first state also on the new chain is
                // the deepest shared ancestor, and 0 when none is shared.
                for (int s : chain(state)) {
                    if (newChain.contains(s)) {
                        common = s;
                        break;
                    }
                }
            }
            for (int s = state; s != 0 && s != common; s = parentOf(s)) {
                processMessage(s, MSG_EXIT, 0, null);
            }
            // state changes after every exit and before any enter.
            state = newState;
            List<Integer> entered = new ArrayList<>();
            for (int s = newState; s != 0 && s != common; s = parentOf(s)) {
                // Inserted at the front so that enters run from the top down.
                entered.add(0, s);
            }
            for (int s : entered) {
                processMessage(s, MSG_ENTER, 0, null);
            }
        } finally {
            transiting = false;
        }
    }

    /**
     * Offers the message to the current state and its parents. A message sent while a transition
     * runs is kept until processDeferredMessages.
     *
     * @return the handling state's result, 0 when no state handled it
     */
    public final synchronized int sendMessage(int msg, int arg, Object param) {
        // Returns 1 for a deferred message even though no state has seen it yet.
        if (transiting) {
            deferred.add(new int[]{msg, arg});
            deferredParams.add(param);
            return 1;
        }
        for (int s = state; s != 0; s = parentOf(s)) {
            int result = processMessage(s, msg, arg, param);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public final void dispatchMessage(int msg, int arg) {
        sendMessage(msg, arg, null);
    }

    /**
     * Sends msg after delay milliseconds unless cancelTimers runs first.
     */
    public final void sendMessageDelayed(int msg, long delay) {
        // Every timer shares timerToken, so cancelTimers removes all pending timers but no task
        // from post.
        handler.postAtTime(() -> sendMessage(msg, 0, null), timerToken, android.os.SystemClock.uptimeMillis() + delay);
    }

    public final void cancelTimers() {
        handler.removeCallbacksAndMessages(timerToken);
    }

    public final synchronized void processDeferredMessages() {
        if (transiting) {
            // Both methods hold the lock, so this point is only reached from a handler inside
            // transitionTo. It retries on the machine's thread after the transition.
            handler.post(this::processDeferredMessages);
            return;
        }
        while (!deferred.isEmpty()) {
            int[] message = deferred.remove(0);
            Object param = deferredParams.remove(0);
            // A message that triggers a transition may defer more messages. These are picked up by
            // this same loop.
            sendMessage(message[0], message[1], param);
        }
    }

    public final synchronized void discardDeferredMessages() {
        deferred.clear();
        deferredParams.clear();
    }

    /**
     * Runs the task on the machine's thread.
     */
    public final void post(Runnable task) {
        handler.post(task);
    }

    private static List<Integer> chain(int state) {
        List<Integer> chain = new ArrayList<>();
        for (int s = state; s != 0; s = parentOf(s)) {
            chain.add(s);
        }
        return chain;
    }
}
