/*
 * Sends protocol-buffer messages to an event server over one TCP socket and reads one reply per
 * message, framing each as a 4-byte length followed by its bytes. connect must run before any
 * send. All socket use is synchronized on the client, so one request and its reply never
 * interleave with another's. Event sends, queries, EventDSL and sendException all end in
 * sendRecvMessage. The async variants run that same call on another thread, and the every
 * overloads fill in defaults before passing work to one lazily created RiemannScheduler.
 */
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** A client of the event server at host:port; each message goes as a 4-byte length, then its bytes. */
public class AbstractRiemannClient
{
  /**
   * Read only by connect, so a change takes effect on the next connect or reconnect.
   */
  public String host = "localhost";
  public int port = 5555;

  /**
   * Null until connect. A send or flush before then throws NullPointerException.
   */
  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;
  private RiemannScheduler scheduler;

  public synchronized void connect()
  {
    try {
      socket = new Socket(host, port);
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public synchronized boolean isConnected()
  {
    // False before the first connect and after disconnect, because close marks the socket closed.
    return socket != null && !socket.isClosed();
  }

  public synchronized void flush()
  {
    try {
      out.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public synchronized void reconnect()
  {
    disconnect();
    connect();
  }

  public synchronized void disconnect()
  {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public synchronized Proto.Msg sendRecvMessage(Proto.Msg msg)
  {
    Proto.Msg reply;
    try {
      // DataOutputStream writes the length as a big-endian int that counts only the message bytes,
      // not the prefix itself.
      out.writeInt(msg.getSerializedSize());
      msg.writeTo(out);
      // The buffered stream may still hold the request, so without this flush the read below could
      // wait forever for a reply the server never received.
      out.flush();
      // The reply uses the same framing: a 4-byte length, then exactly that many bytes, read in
      // full before parsing.
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      reply = Proto.Msg.parseFrom(bytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // A reply with ok false becomes a RuntimeException carrying the server's error text, so
    // callers never receive a failed reply.
    if (!reply.getOk()) {
      throw new RuntimeException(reply.getError());
    }
    return reply;
  }

  // Over TCP the server answers every message.
  public Proto.Msg sendMaybeRecvMessage(Proto.Msg msg)
  {
    return sendRecvMessage(msg);
  }

  public IPromise<Proto.Msg> aSendRecvMessage(Proto.Msg msg)
  {
    return async(() -> sendRecvMessage(msg));
  }

  public IPromise<Proto.Msg> aSendMaybeRecvMessage(Proto.Msg msg)
  {
    return async(() -> sendMaybeRecvMessage(msg));
  }

  public void sendEvents(List<Proto.Event> events)
  {
    // This still waits for the server's reply and throws on an error reply, like every send here.
    sendMaybeRecvMessage(Proto.Msg.newBuilder().addAllEvents(events).build());
  }

  public void sendEvents(Proto.Event[] events)
  {
    sendEvents(Arrays.asList(events));
  }

  public Boolean sendEventsWithAck(List<Proto.Event> events)
  {
    // Returns true or throws, because sendRecvMessage rejects any reply that is not ok.
    return sendRecvMessage(Proto.Msg.newBuilder().addAllEvents(events).build()).getOk();
  }

  public Boolean sendEventsWithAck(Proto.Event[] events)
  {
    return sendEventsWithAck(Arrays.asList(events));
  }

  public IPromise<Boolean> aSendEventsWithAck(List<Proto.Event> events)
  {
    return async(() -> sendEventsWithAck(events));
  }

  public IPromise<Boolean> aSendEventsWithAck(Proto.Event[] events)
  {
    return async(() -> sendEventsWithAck(events));
  }

  public List<Proto.Event> query(String queryString)
  {
    Proto.Query query = Proto.Query.newBuilder().setString(queryString).build();
    return sendRecvMessage(Proto.Msg.newBuilder().setQuery(query).build()).getEventsList();
  }

  public EventDSL event()
  {
    return new EventDSL(this);
  }

  public void sendException(String service, Throwable throwable)
  {
    StringWriter trace = new StringWriter();
    throwable.printStackTrace(new PrintWriter(trace));
    // Host is left unset. The stack trace goes into the description and the exception's class name
    // becomes the only tag.
    event().service(service).state("error").tag(throwable.getClass().getName()).description(trace.toString()).send();
  }

  public synchronized RiemannScheduler scheduler()
  {
    // Synchronized lazy creation gives each client exactly one scheduler, built on the first every
    // call.
    if (scheduler == null) {
      scheduler = new RiemannScheduler(this);
    }
    return scheduler;
  }

  // No unit means milliseconds; no delay means 0.
  public ScheduledFuture every(long interval, Runnable runnable)
  {
    return every(interval, 0, runnable);
  }

  public ScheduledFuture every(long interval, long delay, Runnable runnable)
  {
    return every(interval, delay, TimeUnit.MILLISECONDS, runnable);
  }

  public ScheduledFuture every(long interval, TimeUnit unit, Runnable runnable)
  {
    return every(interval, 0, unit, runnable);
  }

  public ScheduledFuture every(long interval, long delay, TimeUnit unit, Runnable runnable)
  {
    return scheduler().every(interval, delay, unit, runnable);
  }

  public ScheduledFuture every(long interval, RiemannScheduler.Task task)
  {
    return every(interval, 0, task);
  }

  public ScheduledFuture every(long interval, long delay, RiemannScheduler.Task task)
  {
    return every(interval, delay, TimeUnit.MILLISECONDS, task);
  }

  public ScheduledFuture every(long interval, TimeUnit unit, RiemannScheduler.Task task)
  {
    return every(interval, 0, unit, task);
  }

  public ScheduledFuture every(long interval, long delay, TimeUnit unit, RiemannScheduler.Task task)
  {
    return scheduler().every(interval, delay, unit, task);
  }

  private static <T> IPromise<T> async(Supplier<T> task)
  {
    // supplyAsync runs the task on the common ForkJoinPool. deref is join, which blocks and wraps
    // any exception the send threw in a CompletionException.
    return CompletableFuture.supplyAsync(task)::join;
  }
}
