// Stand-in for the framework's EventTarget (the maker's framework can't be had): hands each fired event to every listener added, in the order they were added.
package com.welribex.framework.events;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventTarget {

  private final Set<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();

  public void addEventListener(EventListener listener) {
    listeners.add(listener);
  }

  public void removeEventListener(EventListener listener) {
    listeners.remove(listener);
  }

  public void fireEvent(String type, Object data) {
    fireEvent(type, data, false);
  }

  /** Fires an event whose "data" attribute is data; when async, on a thread of its own. */
  public void fireEvent(String type, Object data, boolean async) {
    final EventObject event = new EventObject(type);
    event.setAttribute("data", data);
    if (async) {
      new Thread(() -> fireEvent(event), "event-" + type).start();
    } else {
      fireEvent(event);
    }
  }

  public void fireEvent(EventObject event) {
    for (EventListener listener : listeners) {
      listener.handleEvent(event);
    }
  }
}
