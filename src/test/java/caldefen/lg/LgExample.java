/*
 * Runs Lg from a caller's side: an info check guarding a formatted message, a closure evaluated as
 * the message, a warning carrying an exception, JSON built from pairs, this class's logger raised
 * to warn, a static error log and a map serialized to JSON.
 */
package caldefen.lg;

import groovy.lang.Closure;

import java.io.FileNotFoundException;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * A caller's use of Lg, kept out of the library's jar; the README gives the command that runs it.
 */
public class LgExample {

  public static void main(final String[] args) {
    final Lg lg = new Lg(LoggerFactory.getLogger(LgExample.class));
    if (lg.i()) {
      // The null fills the throwable slot, and the format arguments follow it.
      lg.inf("starting {} with {} workers", null, "example", 4);
    }
    lg.dbg("debug enabled: {}", null, lg.d());
    final Closure<String> answer = new Closure<String>(null) {
      @Override
      public String call() {
        return "computed " + 6 * 7;
      }
    };
    lg.inf(answer, null);
    lg.wrn("could not read the settings", new FileNotFoundException("app.conf"));
    System.out.println(lg.json("user", "bob", "count", 3, "answer", answer));
    Lg.setLogLevel(LgExample.class, "warn");
    // The level was just set to warn, so this info message is expected to be dropped.
    lg.inf("not shown: info is off for this logger now", null);
    Lg.err(new IllegalStateException("something failed"));
    System.out.println(Lg.serialize(Map.of("status", "ok")));
  }
}
