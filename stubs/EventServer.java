// Stand-in for the event server, which cannot be had here: a small working replacement.

import com.aphyr.riemann.Proto;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServer extends Thread
{
  private static final Pattern CLAUSE = Pattern.compile("(host|service|state) = \"([^\"]*)\"");

  public final ServerSocket socket;
  private final Map<List<String>, Proto.Event> events = new ConcurrentHashMap<>();

  public EventServer(int port) throws IOException
  {
    socket = new ServerSocket(port);
  }

  public static void main(String[] args) throws IOException
  {
    new EventServer(args.length > 0 ? Integer.parseInt(args[0]) : 5555).start();
  }

  public void run()
  {
    while (true) {
      try {
        Socket connection = socket.accept();
        new Thread(() -> serve(connection)).start();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void serve(Socket connection)
  {
    try (connection) {
      DataInputStream in = new DataInputStream(connection.getInputStream());
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
      while (true) {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        byte[] reply = answer(Proto.Msg.parseFrom(bytes)).toByteArray();
        out.writeInt(reply.length);
        out.write(reply);
        out.flush();
      }
    } catch (IOException e) {
      // The client left.
    }
  }

  private Proto.Msg answer(Proto.Msg msg)
  {
    for (Proto.Event event : msg.getEventsList()) {
      events.put(List.of(event.getHost(), event.getService()), event);
    }
    Proto.Msg.Builder reply = Proto.Msg.newBuilder().setOk(true);
    if (!msg.hasQuery()) {
      return reply.build();
    }
    String query = msg.getQuery().getString();
    List<Matcher> clauses = new ArrayList<>();
    // This stub parses only "true" or host, service and state equality clauses joined by " and ".
    // The Riemann server's query language also accepts comparisons such as metric > 1, as well as
    // or and not.
    for (String clause : query.equals("true") ? new String[0] : query.split(" and ", -1)) {
      Matcher matcher = CLAUSE.matcher(clause);
      if (!matcher.matches()) {
        return reply.setOk(false).setError("can't parse query \"" + query + "\"").build();
      }
      clauses.add(matcher);
    }
    for (Proto.Event event : events.values()) {
      if (clauses.stream().allMatch(c -> c.group(2).equals(event.getField(event.getDescriptorForType().findFieldByName(c.group(1)))))) {
        reply.addEvents(event);
      }
    }
    return reply.build();
  }
}
