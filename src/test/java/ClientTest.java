/*
 * Tests the client against an EventServer running in the same JVM. Each test builds its client as
 * a Clojure proxy of AbstractRiemannClient, so methods the proxy overrides can be checked next to
 * inherited ones. Each client is connected to the server's port before the test uses it. Events
 * sent in one test stay stored in that test's server and can be read back with queries.
 */
import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import com.aphyr.riemann.Proto;
import com.aphyr.riemann.client.AbstractRiemannClient;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import riemann.client.proxy$com.aphyr.riemann.client.AbstractRiemannClient$ff19274a;

public class ClientTest
{
  /**
   * Port 0 lets the system pick a free port, which client later reads with getLocalPort.
   */
  private final EventServer server = new EventServer(0);

  public ClientTest() throws Exception
  {
    // Daemon, so the server's endless accept loop does not keep the JVM running after the tests.
    server.setDaemon(true);
    server.start();
  }

  private static Object clj(String code)
  {
    // Every snippet is evaluated in the riemann.client namespace, so a var defined by one call,
    // such as seen, can be read back by a later clj call.
    return Clojure.var("clojure.core", "load-string").invoke(
      "(ns riemann.client (:import [com.aphyr.riemann.client AbstractRiemannClient]))" + code);
  }

  private AbstractRiemannClient client(String fns)
  {
    AbstractRiemannClient client = (AbstractRiemannClient) clj("(proxy [AbstractRiemannClient] [] " + fns + ")");
    // Checks that each client is an instance of the one proxy class imported above, whose clone
    // the last test calls.
    assertEquals(AbstractRiemannClient$ff19274a.class, client.getClass());
    client.port = server.socket.getLocalPort();
    client.connect();
    return client;
  }

  private static Proto.Event event(String service, String state)
  {
    return Proto.Event.newBuilder().setHost("h").setService(service).setState(state).build();
  }

  @Test
  public void fnsOverrideMethodsAndUpdateProxyKeepsTheRest()
  {
    // The & args form lets one fn serve every arity of every. It records this and the arguments in
    // seen.
    AbstractRiemannClient client = client("(every [& args] (def seen (cons this args)) nil) (query [q] [q 1])");
    // update-proxy replaces only the query fn, so the every override stays in place.
    Clojure.var("clojure.core", "update-proxy").invoke(client, clj("{\"query\" (fn [this q] [q 2])}"));
    Runnable runnable = () -> {};
    client.every(5, 7, TimeUnit.SECONDS, runnable);
    // Arguments arrive as passed, with this first. The ints 5 and 7 widen to longs because every
    // takes long.
    assertEquals(List.of(client, 5L, 7L, TimeUnit.SECONDS, runnable), clj("seen"));
    assertEquals(List.of("x", 2L), client.query("x"));
    assertTrue(client.isConnected());
  }

  @Test
  public void connectionOpensAndCloses()
  {
    var client = client("");
    client.reconnect();
    client.flush();
    assertTrue(client.isConnected());
    client.disconnect();
    assertFalse(client.isConnected());
  }

  @Test
  public void sentEventsComeBackFromMatchingQueries()
  {
    var client = client("");
    client.sendEvents(List.of(event("disk", "ok"), event("cpu", "ok")));
    assertTrue(client.sendEventsWithAck(new Proto.Event[] {event("cpu", "warning")}));
    assertTrue((Boolean) client.aSendEventsWithAck(new Proto.Event[] {event("net", "ok")}).deref());
    // The server keys events by host and service, so the cpu warning replaced the earlier cpu ok
    // event.
    assertEquals(List.of(event("cpu", "warning")), client.query("host = \"h\" and service = \"cpu\""));
    // Only disk and net are still ok, so the count is 2.
    assertEquals(2, client.query("state = \"ok\"").size());
  }

  @Test
  public void rawMessagesAreAnsweredOrThrowTheServersError()
  {
    var client = client("");
    // Even a message with no events and no query gets an ok reply.
    assertTrue(((Proto.Msg) client.aSendRecvMessage(Proto.Msg.getDefaultInstance()).deref()).getOk());
    // The server cannot parse a metric comparison. Its error text becomes the message of the
    // RuntimeException that query throws.
    assertEquals("can't parse query \"metric > 1\"", assertThrows(RuntimeException.class, () -> client.query("metric > 1")).getMessage());
  }

  @Test
  public void builtAndExceptionEventsAreSent()
  {
    var client = client("");
    client.event().host("h").service("built").metric(0.5).send();
    assertEquals(0.5, ((Proto.Event) client.query("service = \"built\"").get(0)).getMetric(), 0);
    client.sendException("job", new IllegalStateException("broken"));
    Proto.Event event = (Proto.Event) client.query("service = \"job\" and state = \"error\"").get(0);
    assertEquals(List.of("java.lang.IllegalStateException"), event.getTagsList());
    assertTrue(event.getDescription().contains("broken"));
  }

  @Test
  public void taskRunsWithItsClientUntilCancelled() throws Exception
  {
    var client = client("");
    var runs = new LinkedBlockingQueue<AbstractRiemannClient>();
    // The lambda takes the client, so it is a Task rather than a Runnable.
    var future = client.every(10, TimeUnit.MILLISECONDS, c -> runs.add(c));
    assertSame(client, runs.poll(1, TimeUnit.SECONDS));
    assertSame(client, runs.poll(1, TimeUnit.SECONDS));
    // cancel(false) does not interrupt a run in progress. The sleep lets such a run finish and
    // clear drops what it added, so the poll sees only runs after cancellation.
    future.cancel(false);
    Thread.sleep(50);
    runs.clear();
    assertNull(runs.poll(50, TimeUnit.MILLISECONDS));
  }

  @Test
  public void objectMethodsRunMappedFnsElseObjects()
  {
    AbstractRiemannClient mapped = client("(toString [] \"named\") (equals [o] true)");
    AbstractRiemannClient plain = client("");
    assertEquals("named", mapped.toString());
    assertTrue(mapped.equals(null) && !plain.equals(mapped));
    // With no clone fn mapped, clone falls back to Object.clone, which throws because the proxy
    // class is not Cloneable.
    assertThrows(CloneNotSupportedException.class, ((AbstractRiemannClient$ff19274a) plain)::clone);
  }
}
