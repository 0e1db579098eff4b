/*
 * Tests Lg against a logback logger named NAME, whose ListAppender captures each event so that
 * assertions can read the level, formatted message and throwable from events.list in arrival
 * order. Before each test, capture starts the appender, attaches it, turns off additivity so
 * events stay off parent appenders, and sets TRACE so every level passes. After each test, release
 * detaches the appender. The tests cover level checks, the five level methods, closure evaluation,
 * brace formatting, JSON pairs, the static err and wrn, setLogLevel and serialize.
 */
package caldefen.lg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import groovy.lang.Closure;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LgTest {

  private static final String NAME = "caldefen.lg.test";
  private static final Level[] LEVELS = {Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR};

  /**
   * The cast holds only when logback is the SLF4J binding, which the appender and level calls
   * need.
   */
  private final Logger logger = (Logger) LoggerFactory.getLogger(NAME);
  private final ListAppender<ILoggingEvent> events = new ListAppender<>();
  private final Lg lg = new Lg(logger);

  /**
   * Lets the five instance level methods be held as method references in one array and called in a
   * loop.
   */
  interface LevelMethod {
    Throwable log(Object msg, Throwable t, Object... fmtargs);
  }

  @Before
  public void capture() {
    events.start();
    logger.addAppender(events);
    logger.setAdditive(false);
    logger.setLevel(Level.TRACE);
  }

  @After
  public void release() {
    logger.detachAppender(events);
  }

  private static Closure<Object> closure(final Supplier<Object> body) {
    return new Closure<Object>(null) {
      @Override
      public Object call() {
        return body.get();
      }
    };
  }

  @Test
  public void levelChecksFollowTheLoggerLevel() {
    for (int k = 0; k < LEVELS.length; k++) {
      logger.setLevel(LEVELS[k]);
      // Check j is expected true when k <= j: at INFO (k=2), t and d are false, while i, w and e
      // are true.
      assertArrayEquals(LEVELS[k].toString(), new boolean[] {k <= 0, k <= 1, k <= 2, k <= 3, k <= 4},
          new boolean[] {lg.t(), lg.d(), lg.i(), lg.w(), lg.e()});
    }
  }

  @Test
  public void levelMethodsLogAtTheirLevelAndReturnTheThrowable() {
    final LevelMethod[] methods = {lg::trc, lg::dbg, lg::inf, lg::wrn, lg::err};
    final Exception boom = new IllegalStateException("boom");
    for (int k = 0; k < methods.length; k++) {
      // With a null throwable the method is expected to return null, and the closure is evaluated
      // to give the message "lazy".
      assertNull(methods[k].log(closure(() -> "lazy"), null));
      assertSame(boom, methods[k].log("msg", boom));
      // Each pass adds two events, so method k owns indices 2k and 2k+1, for example wrn (k=3) at
      // 6 and 7.
      final ILoggingEvent plain = events.list.get(2 * k);
      final ILoggingEvent thrown = events.list.get(2 * k + 1);
      assertEquals(LEVELS[k], plain.getLevel());
      assertEquals(LEVELS[k], thrown.getLevel());
      assertEquals("lazy", plain.getFormattedMessage());
      // When a throwable is passed, its message is expected before the text, joined by " :: ".
      assertEquals("boom :: msg", thrown.getFormattedMessage());
      assertEquals("boom", thrown.getThrowableProxy().getMessage());
    }
  }

  @Test
  public void closuresAreEvaluated() {
    final Object[] args = {"k", closure(() -> "v"), 3};
    // The same array comes back, and its closures are replaced in place.
    assertSame(args, lg.resolveClosures(args));
    assertArrayEquals(new Object[] {"k", "v", 3}, args);
    // An exception thrown inside a closure is expected to come back as text rather than propagate.
    assertEquals("Lg closure eval exception: bad", lg.invokeSafe(closure(() -> {
      throw new IllegalStateException("bad");
    })));
    assertNull(lg.invokeSafe(closure(() -> null)));
  }

  @Test
  public void bracesTakeTheArgumentsInTurn() {
    assertEquals("a 1 b two", Lg.fmt("a {} b {}", 1, "two"));
    lg.inf("hello {} and {}", null, "x", 2);
    // With no arguments the braces are expected to stay literal.
    lg.inf("literal {}", null);
    assertEquals("hello x and 2", events.list.get(0).getFormattedMessage());
    assertEquals("literal {}", events.list.get(1).getFormattedMessage());
  }

  @Test
  public void jsonBuildsAnObjectFromPairs() {
    // Closure values are resolved, but 42 appears as the string "42", while the plain 3 stays a
    // number. Null values and closures that return null both give null, and quotes in keys are
    // escaped.
    assertEquals("{\"user\":\"bob\",\"count\":3,\"none\":null,\"say \\\"hi\\\"\":\"42\",\"k\":null}",
        lg.json("user", "bob", "count", 3, "none", null, "say \"hi\"", closure(() -> 42), "k", closure(() -> null)));
    assertEquals("{}", lg.json((Object[]) null));
  }

  /**
   * Gives the throwable a two-frame stack whose bottom frame's class is NAME + ".Main". Its events
   * reach this appender because that child logger is additive and inherits TRACE from NAME.
   */
  private static <T extends Throwable> T thrownUnder(final T t) {
    t.setStackTrace(new StackTraceElement[] {
      new StackTraceElement("caldefen.lg.Thrower", "run", null, 1),
      new StackTraceElement(NAME + ".Main", "main", null, 1)});
    return t;
  }

  @Test
  public void staticErrAndWrnLogOnTheBottomFramesLogger() {
    final Exception checked = thrownUnder(new Exception("checked"));
    final RuntimeException unchecked = thrownUnder(new IllegalStateException("unchecked"));
    assertSame(checked, Lg.err(checked));
    assertSame(checked, Lg.wrn(checked));
    assertSame(unchecked, Lg.err(unchecked));
    assertSame(unchecked, Lg.wrn(unchecked));
    final Level[] levels = {Level.ERROR, Level.WARN, Level.ERROR, Level.WARN};
    final Throwable[] thrown = {checked, checked, unchecked, unchecked};
    assertEquals(4, events.list.size());
    for (int k = 0; k < 4; k++) {
      final ILoggingEvent event = events.list.get(k);
      assertEquals(NAME + ".Main", event.getLoggerName());
      assertEquals(levels[k], event.getLevel());
      assertEquals(thrown[k].getMessage(), event.getThrowableProxy().getMessage());
    }
  }

  @Test
  public void setLogLevelByNameClassRootAndUnknownLevel() {
    Lg.setLogLevel(NAME, "warn");
    assertEquals(Level.WARN, logger.getLevel());
    // An unknown level name is expected to fall back to DEBUG.
    Lg.setLogLevel(NAME, "no such level");
    assertEquals(Level.DEBUG, logger.getLevel());
    Lg.setLogLevel(LgTest.class, "error");
    assertEquals(Level.ERROR, ((Logger) LoggerFactory.getLogger(LgTest.class)).getLevel());
    final Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    final Level before = root.getLevel();
    try {
      // A null name targets the root logger, and the finally block restores root's level so other
      // tests see it unchanged.
      Lg.setLogLevel((String) null, "info");
      assertEquals(Level.INFO, root.getLevel());
    } finally {
      root.setLevel(before);
    }
  }

  @Test
  public void serializeToStringAndWriter() {
    assertEquals("{\"a\":[1,2]}", Lg.serialize(Map.of("a", List.of(1, 2))));
    final StringWriter writer = new StringWriter();
    Lg.serialize(Map.of("b", "x"), writer);
    assertEquals("{\"b\":\"x\"}", writer.toString());
    // A plain Object is expected to serialize to null rather than throw.
    assertNull(Lg.serialize(new Object()));
  }
}
