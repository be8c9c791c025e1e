/*
 * Keeps analytics events in a first-in, first-out queue whose state lives in a persistent snapshot
 * command store under one fixed key; every add and removal is applied as a command. Reads wait for
 * saved state to load. The load listener releases a latch, a task on a helper thread waits on it,
 * and isEmpty blocks on that task's future. peek and poll call isEmpty first, so they also wait,
 * and they return null when the queue is empty or the wait fails.
 */
package com.melrerel.internal.analytics;

import com.melrerel.analytics.Event;
import com.melrerel.internal.command.Command;
import com.melrerel.internal.commandstore.Model;
import com.melrerel.internal.commandstore.PersistentSnapshotCommandStore;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.persistence.Persistence;
import com.melrerel.internal.util.NamedThreadsFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PersistedCommandWrapperEventQueue implements EventQueue {

    private static final String PERSISTENCE_KEY = "AnalyticsEventQueue";

    private final Persistence persistence;
    private final Logger devLog = LoggerFactory.getDevLogger();
    private final PersistentSnapshotCommandStore<EventsQueueWrapper> eventQueue;
    /**
     * This single thread only waits for loading to finish; isReady completes once the latch
     * reaches zero. The constructor shuts it down, so the thread ends after that wait.
     */
    private final ExecutorService loadingWaitingThread = Executors.newSingleThreadExecutor(new NamedThreadsFactory("EventsQueue thread"));
    private final CountDownLatch finishedLoading = new CountDownLatch(1);
    /**
     * Waits on the latch, then returns true; the value only signals that the future has completed.
     */
    private final Callable<Boolean> onFinishedLoadingCallable = () -> {
        finishedLoading.await();
        return true;
    };
    /**
     * Field initializers run before the constructor body, so this task is already waiting before
     * the store is created and starts loading.
     */
    private final Future<Boolean> isReady = loadingWaitingThread.submit(onFinishedLoadingCallable);

    public PersistedCommandWrapperEventQueue(Persistence persistence) {
        this.persistence = persistence;

        PersistentSnapshotCommandStore.LoadListener<EventsQueueWrapper> listener = new PersistentSnapshotCommandStore.LoadListener<EventsQueueWrapper>() {
            @Override
            public void onPersistedStateLoadingFinished(EventsQueueWrapper snapshot) {
                // Only the first call matters: the latch starts at one, and further countDown
                // calls leave it at zero.
                finishedLoading.countDown();
            }
        };
        eventQueue = new PersistentSnapshotCommandStore<>(persistence, PERSISTENCE_KEY, EventsQueueWrapper.class, listener);
        // shutdown stops new submissions but lets the waiting task that was already submitted run
        // to its end.
        loadingWaitingThread.shutdown();

    }

    @Override
    public Event peek() {
        if (isEmpty()) {
            return null;
        }

        EventsQueueWrapper snapshot = eventQueue.getSnapshot();
        return snapshot.queue.peek();
    }

    @Override
    public Event poll() {
        if (isEmpty()) {
            return null;
        }

        EventsQueueWrapper snapshot = eventQueue.getSnapshot();
        Event polledItem = snapshot.queue.poll();
        // The head is read from the snapshot first, and then a PollEventCommand is applied so the
        // removal passes through the store as a command.
        PollEventCommand pollEventCommand = new PollEventCommand();
        eventQueue.applyCommand(pollEventCommand);
        return polledItem;
    }

    @Override
    public void add(Event event) {
        // add does not wait for loading; the command goes straight to the store.
        AddEventCommand addEventCommand = new AddEventCommand(event);
        eventQueue.applyCommand(addEventCommand);
    }

    @Override
    public boolean isEmpty() {
        // Blocks until the persisted state has finished loading.
        try {
            isReady.get();
            EventsQueueWrapper snapshot = eventQueue.getSnapshot();
            // A null snapshot counts as empty.
            if (snapshot == null) {
                return true;
            }
            return snapshot.queue.size() < 1;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the interrupted wait cleared, so callers further up
            // can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // If the wait is interrupted or fails, the queue counts as empty, so peek and poll return
        // null rather than read a snapshot that may not be there.
        return true;
    }

    @Override
    public String toString() {
        return "PersistedCommandWrapperEventQueue{" +
                "eventQueue=" + eventQueue +
                '}';
    }

    private static class EventsQueueWrapper implements Model {

        private ConcurrentLinkedQueue<Event> queue;

        public EventsQueueWrapper() {
            queue = new ConcurrentLinkedQueue<>();
        }

        @Override
        public Model copy() {
            // The copy gets a new queue holding the same Event references in the same order, so
            // later adds or polls on one queue do not change the other.
            PersistedCommandWrapperEventQueue.EventsQueueWrapper copy = new PersistedCommandWrapperEventQueue.EventsQueueWrapper();
            copy.queue.addAll(this.queue);
            return copy;
        }
    }

    private static class AddEventCommand extends Command<EventsQueueWrapper> {

        private final Event event;

        AddEventCommand(Event event) {
            this.event = event;
        }

        @Override
        public EventsQueueWrapper apply(EventsQueueWrapper snapshot) {
            // The first add on a missing snapshot creates an empty wrapper, giving the store a
            // state to hold.
            if (snapshot == null) {
                snapshot = new EventsQueueWrapper();
            }

            snapshot.queue.add(event);
            return snapshot;
        }

        @Override
        protected String getCommandType() {
            return null;
        }
    }

    private static class PollEventCommand extends Command<EventsQueueWrapper> {

        @Override
        public EventsQueueWrapper apply(EventsQueueWrapper snapshot) {
            // With no snapshot there is nothing to remove; on an empty queue, poll just returns
            // null and the snapshot comes back unchanged.
            if (snapshot == null) {
                return null;
            }
            snapshot.queue.poll();
            return snapshot;
        }

        @Override
        protected String getCommandType() {
            return null;
        }
    }
}
