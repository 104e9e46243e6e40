/*
 * Collects the fields of one event in a builder owned by this object, then builds it on demand or
 * sends it alone through its client. Each setter returns the same object, so calls chain in any
 * order.
 */
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto;

/** Builds one event with chained setters, then sends it through its client. */
public class EventDSL
{
  public final AbstractRiemannClient client;
  public final Proto.Event.Builder builder = Proto.Event.newBuilder();

  public EventDSL(AbstractRiemannClient client)
  {
    this.client = client;
  }

  public EventDSL time(long time)
  {
    builder.setTime(time);
    return this;
  }

  public EventDSL state(String state)
  {
    builder.setState(state);
    return this;
  }

  public EventDSL service(String service)
  {
    builder.setService(service);
    return this;
  }

  public EventDSL host(String host)
  {
    builder.setHost(host);
    return this;
  }

  public EventDSL description(String description)
  {
    builder.setDescription(description);
    return this;
  }

  /**
   * Adds rather than sets, so repeated calls keep every tag in call order.
   */
  public EventDSL tag(String tag)
  {
    builder.addTags(tag);
    return this;
  }

  public EventDSL ttl(float ttl)
  {
    builder.setTtl(ttl);
    return this;
  }

  public EventDSL metric(double metric)
  {
    builder.setMetric(metric);
    return this;
  }

  public Proto.Event build()
  {
    return builder.build();
  }

  public void send()
  {
    // Builds a fresh event on each call, so calling send twice sends it twice. Each send waits for
    // the server's reply.
    client.sendEvents(new Proto.Event[] {build()});
  }
}
