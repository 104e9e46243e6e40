/*
 * Makes an AbstractRiemannClient subclass whose overridable methods can each be replaced at run
 * time by a Clojure function, looked up by the method's name in one shared map. Every override
 * reads that map, and if it finds a function it calls it with this instance followed by the
 * method's own arguments. Otherwise it falls through to the superclass. Overloads that share a
 * name share one entry, so that function receives every form of the call. The map must be set with
 * __initClojureFnMappings before __updateClojureFnMappings is used.
 */
package riemann.client.proxy$com.aphyr.riemann.client;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import com.aphyr.riemann.Proto;
import com.aphyr.riemann.client.AbstractRiemannClient;
import com.aphyr.riemann.client.EventDSL;
import com.aphyr.riemann.client.IPromise;
import com.aphyr.riemann.client.RiemannScheduler;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AbstractRiemannClient$ff19274a
  extends AbstractRiemannClient
  implements IProxy
{
  /**
   * Volatile so that a map swapped in by init or update on one thread is seen by calls on other
   * threads; each method reads it once per call.
   */
  private volatile IPersistentMap __clojureFnMap;
  
  /**
   * Replaces the whole table, dropping any earlier entries.
   */
  public void __initClojureFnMappings(IPersistentMap mappings)
  {
    this.__clojureFnMap = mappings;
  }
  
  public void __updateClojureFnMappings(IPersistentMap mappings)
  {
    // cons with a map argument adds each of its entries to the current map, so a name already
    // present takes the new function and other names stay as they were; the field must already
    // hold a map or this call fails.
    this.__clojureFnMap = ((IPersistentMap)this.__clojureFnMap.cons(mappings));
  }
  
  public IPersistentMap __getClojureFnMappings()
  {
    return this.__clojureFnMap;
  }
  
  public Proto.Msg sendMaybeRecvMessage(Proto.Msg msg)
  {
    // A name with no entry yields null, which selects the superclass path below.
    Object fn = RT.get(this.__clojureFnMap, "sendMaybeRecvMessage");
    // The function's result is cast to the declared return type, so a function returning anything
    // else throws ClassCastException here.
    return fn != null ? (Proto.Msg)((IFn)fn).invoke(this, msg) : super.sendMaybeRecvMessage(msg);
  }
  
  public IPromise aSendMaybeRecvMessage(Proto.Msg msg)
  {
    Object fn = RT.get(this.__clojureFnMap, "aSendMaybeRecvMessage");
    return fn != null ? (IPromise)((IFn)fn).invoke(this, msg) : super.aSendMaybeRecvMessage(msg);
  }
  
  public boolean equals(Object other)
  {
    Object fn = RT.get(this.__clojureFnMap, "equals");
    // The function must return a Boolean; nil or another type fails on the cast or the unboxing.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, other)).booleanValue() : super.equals(other);
  }
  
  public List query(String queryString)
  {
    Object fn = RT.get(this.__clojureFnMap, "query");
    return fn != null ? (List)((IFn)fn).invoke(this, queryString) : super.query(queryString);
  }
  
  public void connect()
  {
    Object fn = RT.get(this.__clojureFnMap, "connect");
    // Void methods discard whatever the function returns.
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.connect();
    }
  }
  
  public ScheduledFuture every(long interval, long delay, RiemannScheduler.Task task)
  {
    // All eight every overloads share this one key, so a single function must handle 2, 3 or 4
    // arguments after this and tell Runnable from RiemannScheduler.Task itself.
    Object fn = RT.get(this.__clojureFnMap, "every");
    // Numbers.num boxes each primitive long, so the function receives numbers rather than raw
    // longs.
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), Numbers.num(delay), task) : super.every(interval, delay, task);
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    Object fn = RT.get(this.__clojureFnMap, "clone");
    // Returned without a cast, since the declared type is Object; the superclass path may throw
    // CloneNotSupportedException.
    return fn != null ? ((IFn)fn).invoke(this) : super.clone();
  }
  
  public void sendException(String service, Throwable throwable)
  {
    Object fn = RT.get(this.__clojureFnMap, "sendException");
    if (fn != null) {
      ((IFn)fn).invoke(this, service, throwable);
    } else {
      super.sendException(service, throwable);
    }
  }
  
  public IPromise aSendEventsWithAck(Proto.Event[] events)
  {
    // This key also serves the List overload below, so the function may receive either an array of
    // Proto.Event or a List.
    Object fn = RT.get(this.__clojureFnMap, "aSendEventsWithAck");
    return fn != null ? (IPromise)((IFn)fn).invoke(this, events) : super.aSendEventsWithAck(events);
  }
  
  public void reconnect()
  {
    Object fn = RT.get(this.__clojureFnMap, "reconnect");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.reconnect();
    }
  }
  
  public ScheduledFuture every(long interval, TimeUnit unit, Runnable runnable)
  {
    Object fn = RT.get(this.__clojureFnMap, "every");
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), unit, runnable) : super.every(interval, unit, runnable);
  }
  
  public IPromise aSendRecvMessage(Proto.Msg msg)
  {
    Object fn = RT.get(this.__clojureFnMap, "aSendRecvMessage");
    return fn != null ? (IPromise)((IFn)fn).invoke(this, msg) : super.aSendRecvMessage(msg);
  }
  
  public EventDSL event()
  {
    Object fn = RT.get(this.__clojureFnMap, "event");
    return fn != null ? (EventDSL)((IFn)fn).invoke(this) : super.event();
  }
  
  public ScheduledFuture every(long interval, long delay, Runnable runnable)
  {
    Object fn = RT.get(this.__clojureFnMap, "every");
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), Numbers.num(delay), runnable) : super.every(interval, delay, runnable);
  }
  
  public IPromise aSendEventsWithAck(List events)
  {
    // Same key as the array overload above; the function must handle both argument types.
    Object fn = RT.get(this.__clojureFnMap, "aSendEventsWithAck");
    return fn != null ? (IPromise)((IFn)fn).invoke(this, events) : super.aSendEventsWithAck(events);
  }
  
  public ScheduledFuture every(long interval, TimeUnit unit, RiemannScheduler.Task task)
  {
    Object fn = RT.get(this.__clojureFnMap, "every");
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), unit, task) : super.every(interval, unit, task);
  }
  
  public void flush()
  {
    Object fn = RT.get(this.__clojureFnMap, "flush");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.flush();
    }
  }
  
  public void sendEvents(List events)
  {
    // Shared with the Proto.Event[] overload of sendEvents further down.
    Object fn = RT.get(this.__clojureFnMap, "sendEvents");
    if (fn != null) {
      ((IFn)fn).invoke(this, events);
    } else {
      super.sendEvents(events);
    }
  }
  
  public ScheduledFuture every(long interval, long delay, TimeUnit unit, RiemannScheduler.Task task)
  {
    Object fn = RT.get(this.__clojureFnMap, "every");
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), Numbers.num(delay), unit, task) : super.every(interval, delay, unit, task);
  }
  
  public void sendEvents(Proto.Event[] events)
  {
    Object fn = RT.get(this.__clojureFnMap, "sendEvents");
    if (fn != null) {
      ((IFn)fn).invoke(this, events);
    } else {
      super.sendEvents(events);
    }
  }
  
  public Boolean sendEventsWithAck(List events)
  {
    // Shared with the array overload of sendEventsWithAck; a nil result passes through as a null
    // Boolean.
    Object fn = RT.get(this.__clojureFnMap, "sendEventsWithAck");
    return fn != null ? (Boolean)((IFn)fn).invoke(this, events) : super.sendEventsWithAck(events);
  }
  
  public ScheduledFuture every(long interval, RiemannScheduler.Task task)
  {
    Object fn = RT.get(this.__clojureFnMap, "every");
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), task) : super.every(interval, task);
  }
  
  public Proto.Msg sendRecvMessage(Proto.Msg msg)
  {
    Object fn = RT.get(this.__clojureFnMap, "sendRecvMessage");
    return fn != null ? (Proto.Msg)((IFn)fn).invoke(this, msg) : super.sendRecvMessage(msg);
  }
  
  public ScheduledFuture every(long interval, long delay, TimeUnit unit, Runnable runnable)
  {
    Object fn = RT.get(this.__clojureFnMap, "every");
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), Numbers.num(delay), unit, runnable) : super.every(interval, delay, unit, runnable);
  }
  
  public int hashCode()
  {
    Object fn = RT.get(this.__clojureFnMap, "hashCode");
    // Any Number is accepted and narrowed with intValue, keeping only the low 32 bits: a Long of
    // 4294967297 (2^32 + 1) becomes 1.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.hashCode();
  }
  
  public Boolean sendEventsWithAck(Proto.Event[] events)
  {
    Object fn = RT.get(this.__clojureFnMap, "sendEventsWithAck");
    return fn != null ? (Boolean)((IFn)fn).invoke(this, events) : super.sendEventsWithAck(events);
  }
  
  public RiemannScheduler scheduler()
  {
    Object fn = RT.get(this.__clojureFnMap, "scheduler");
    // Overriding this only changes what callers of scheduler() receive; the superclass every
    // methods are not routed through it by anything here.
    return fn != null ? (RiemannScheduler)((IFn)fn).invoke(this) : super.scheduler();
  }
  
  public ScheduledFuture every(long interval, Runnable runnable)
  {
    Object fn = RT.get(this.__clojureFnMap, "every");
    return fn != null ? (ScheduledFuture)((IFn)fn).invoke(this, Numbers.num(interval), runnable) : super.every(interval, runnable);
  }
  
  public void disconnect()
  {
    Object fn = RT.get(this.__clojureFnMap, "disconnect");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.disconnect();
    }
  }
  
  public boolean isConnected()
  {
    Object fn = RT.get(this.__clojureFnMap, "isConnected");
    // As with equals, a nil or non-Boolean result makes this call throw rather than report false.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isConnected();
  }
  
  public String toString()
  {
    Object fn = RT.get(this.__clojureFnMap, "toString");
    // The result must be a String or null; a keyword or other value throws ClassCastException.
    return fn != null ? (String)((IFn)fn).invoke(this) : super.toString();
  }
}
