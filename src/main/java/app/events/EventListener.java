package app.events;

/**
 * Receives the events an {@link EventBus} delivers for a subscribed type.
 */
public interface EventListener<T> {
}
