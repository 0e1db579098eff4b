/*
 * Wraps an SLF4J logger with five level methods that turn a message object into text (a Groovy
 * Closure is invoked, anything else uses toString), fill SLF4J {} placeholders, trace the result
 * to the class's own logger, and log it, prefixing the throwable's message when one is given and
 * returning that throwable. makeJSON builds a flat JSON object from alternating key/value
 * arguments, serializing values with a shared Jackson mapper. Static helpers log an exception
 * under the class named in the last frame of its stack trace, and change a logback logger's level
 * at run time.
 */
package caldefen.lg;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import groovy.lang.Closure;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class Lg {

  /**
   * Shared by both serialize overloads; a Jackson ObjectMapper can be reused across threads once
   * configured.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Same as objectMapper but with indented output.
   */
  private static final ObjectMapper prettyMapper = getPrettyMapper();

  /**
   * Kept apart from the wrapped logger; it traces each formatted message and reports closure and
   * serialization failures.
   */
  private static final transient Logger internallog = LoggerFactory.getLogger(Lg.class);

  /**
   * Every instance level method calls this directly, so it must be non-null.
   */
  private Logger log = null;

  public Lg(final Logger logger) {
    log = logger;
  }


  /**
   * The level methods never consult these checks, so callers can guard with them to avoid
   * evaluating closures and formatting at disabled levels.
   */
  public boolean t() {
    return log.isTraceEnabled();
  }
  public boolean d() {
    return log.isDebugEnabled();
  }
  public boolean i() {
    return log.isInfoEnabled();
  }
  public boolean w() {
    return log.isWarnEnabled();
  }
  public boolean e() {
    return log.isErrorEnabled();
  }



  /**
   * For example, trc("a {} b", null, 5) logs "a 5 b"; with a throwable whose message is "boom" it
   * logs "boom :: a 5 b" plus the stack trace.
   */
  public Throwable trc(Object msgObj, Throwable t, Object... fmtargs) {
    String msg = msgObj == null ? null : (msgObj instanceof Closure ? invokeSafe((Closure)msgObj) : msgObj.toString());
    // Only a null fmtargs array skips formatting; with no arguments, a literal {} is kept.
    if (fmtargs != null) {
      msg = fmt(msg, fmtargs);
    }
    internallog.trace("trcfmt: {}", msg);
    if (t == null) {
      log.trace(msg);
    } else {
      // A throwable with no message gives the prefix "null :: ".
      log.trace(t.getMessage() +" :: "+ msg, t);
    }
    return t;
  }


  /**
   * Same steps as trc at debug level; the message is built even when debug is disabled.
   */
  public Throwable dbg(Object msgObj, Throwable t, Object... fmtargs) {
    String msg = msgObj == null ? null : (msgObj instanceof Closure ? invokeSafe((Closure)msgObj) : msgObj.toString());
    if (fmtargs != null) {
      msg = fmt(msg, fmtargs);
    }
    internallog.trace("dbgfmt: {}", msg);
    if (t == null) {
      log.debug(msg);
    } else {
      log.debug(t.getMessage() +" :: "+ msg, t);
    }
    return t;
  }


  public Throwable inf(Object msgObj, Throwable t, Object... fmtargs) {
    String msg = msgObj == null ? null : (msgObj instanceof Closure ? invokeSafe((Closure)msgObj) : msgObj.toString());
    if (fmtargs != null) {
      msg = fmt(msg, fmtargs);
    }
    internallog.trace("inffmt: {}", msg);
    if (t == null) {
      log.info(msg);
    } else {
      log.info(t.getMessage() +" :: "+ msg, t);
    }
    return t;
  }


  public Throwable wrn(Object msgObj, Throwable t, Object... fmtargs) {
    String msg = msgObj == null ? null : (msgObj instanceof Closure ? invokeSafe((Closure)msgObj) : msgObj.toString());
    if (fmtargs != null) {
      msg = fmt(msg, fmtargs);
    }
    internallog.trace("wrnfmt: {}", msg);
    if (t == null) {
      log.warn(msg);
    } else {
      log.warn(t.getMessage() +" :: "+ msg, t);
    }
    return t;
  }


  public Throwable err(Object msgObj, Throwable t, Object... fmtargs) {
    String msg = msgObj == null ? null : (msgObj instanceof Closure ? invokeSafe((Closure)msgObj) : msgObj.toString());
    if (fmtargs != null) {
      msg = fmt(msg, fmtargs);
    }
    internallog.trace("errfmt: {}", msg);
    if (t == null) {
      log.error(msg);
    } else {
      log.error(t.getMessage() +" :: "+ msg, t);
    }
    return t;
  }





  public String json(Object... args) {
    internallog.trace("json: {}", args);
    return makeJSON(args);
  }

  /**
   * Replaces closures in place and returns the same array; a null array throws
   * NullPointerException.
   */
  public Object[] resolveClosures(Object[] args) {
    for (int i=0; i < args.length; i++) {
      if (args[i] instanceof Closure) {
        args[i] = invokeSafe((Closure)args[i]);
      }
    }
    return args;
  }

  /**
   * Catching Throwable keeps a failing closure, including an Error, from escaping a log call.
   */
  public String invokeSafe(Closure c) {
    try {
      Object val = c.call();
      // A closure returning null gives null; only the closure's own exception gives the error text.
      return val == null ? null : val.toString();
    } catch (Throwable t) {
      internallog.trace("Invokesafe error: ", t);
      return "Lg closure eval exception: "+ t.getMessage();
    }
  }


  /**
   * Example: ("id", 7, "name", null) gives {"id":7,"name":null}. Index 0 appends "id", 1 appends
   * :7, 2 appends ,"name", 3 appends :null. An odd count leaves a final key with no value, such as
   * {"a"}, and a null array gives {}.
   */
  public String makeJSON(Object[] args) {
    StringBuilder sb = new StringBuilder(256);
    sb.append("{");
    if (args != null) {
      for (int i=0; i < args.length; i++) {
        if (i % 2 == 0) { // even indices are keys
          // Keys are escaped and quoted; values go through Jackson, so a null value becomes null.
          sb.append(i == 0 ? "\"" : ",\"");
          // A null key makes escapeJson return null, which StringBuilder appends as the text null.
          sb.append(StringEscapeUtils.escapeJson(args[i] == null ? null : args[i].toString())).append("\"");
        } else { // odd indices are values
          if (args[i] instanceof Closure) {
            // The closure's result is a String, so it is serialized as a quoted JSON string.
            sb.append(":").append(Lg.serialize(invokeSafe((Closure)args[i])));
          } else {
            sb.append(":").append(Lg.serialize(args[i]));
          }
        }
      }
    }
    sb.append("}");
    return sb.toString();
  }



  /**
   * Placeholders fill in order. fmt("x={} y={}", 1) gives "x=1 y={}", and surplus arguments are
   * dropped.
   */
  public static String fmt(final String template, final Object... args) {
    return MessageFormatter.arrayFormat(template, args).getMessage();
  }


  /**
   * The last stack frame is the outermost caller, so the logger is named after that class. An
   * empty stack trace throws ArrayIndexOutOfBoundsException.
   */
  public static Throwable err(final Throwable t) {
    final StackTraceElement[] stackTrace = t.getStackTrace();
    final Logger __log = LoggerFactory.getLogger(stackTrace[stackTrace.length-1].getClassName());
    if (__log.isErrorEnabled()) {
      __log.error(t.getMessage(), t);
    }
    return t;
  }


  public static Throwable wrn(final Throwable t) {
    final StackTraceElement[] stackTrace = t.getStackTrace();
    final Logger __log = LoggerFactory.getLogger(stackTrace[stackTrace.length-1].getClassName());
    if (__log.isWarnEnabled()) {
      __log.warn(t.getMessage(), t);
    }
    return t;
  }


  /**
   * Overload resolution picks this for RuntimeException arguments, and the narrower return type
   * lets throw Lg.err(e) compile without checked handling.
   */
  public static RuntimeException err(final RuntimeException t) {
    final StackTraceElement[] stackTrace = t.getStackTrace();
    final Logger __log = LoggerFactory.getLogger(stackTrace[stackTrace.length-1].getClassName());
    if (__log.isErrorEnabled()) {
      __log.error(t.getMessage(), t);
    }
    return t;
  }


  public static RuntimeException wrn(final RuntimeException t) {
    final StackTraceElement[] stackTrace = t.getStackTrace();
    final Logger __log = LoggerFactory.getLogger(stackTrace[stackTrace.length-1].getClassName());
    if (__log.isWarnEnabled()) {
      __log.warn(t.getMessage(), t);
    }
    return t;
  }


  /**
   * The cast requires logback as the SLF4J binding. A null name selects the root logger, and an
   * unrecognized or null level such as "verbose" becomes DEBUG.
   */
  public static void setLogLevel(final String loggername, final String lvl) {
    final ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(loggername == null ? Logger.ROOT_LOGGER_NAME : loggername);
    logger.setLevel(Level.toLevel(lvl, Level.DEBUG));
  }

  @SuppressWarnings("rawtypes")
  public static void setLogLevel(final Class clazz, final String lvl) {
    // A null class reaches the root logger through the string overload.
    final String loggername = clazz == null ? null : clazz.getName();
    setLogLevel(loggername, lvl);
  }


  static ObjectMapper getPrettyMapper() {
    final ObjectMapper mapper = new ObjectMapper();
    mapper.enable(SerializationFeature.INDENT_OUTPUT);
    return mapper;
  }  


  /**
   * Returns null on a mapping error; makeJSON then appends the literal text null.
   */
  public static String serialize(final Object o) {
    try {
      return objectMapper.writeValueAsString(o);  
    } catch (JsonProcessingException jpe) {
      internallog.error("Lg::JSON serialization mapping error", jpe);
      return null;
    }
  }  

  /**
   * Errors are logged rather than thrown. Jackson's default AUTO_CLOSE_TARGET closes the writer
   * after writing.
   */
  public static void serialize(final Object o, final Writer writer) {
    try {
      objectMapper.writeValue(writer, o);  
    } catch (JsonProcessingException jpe) {
      internallog.error("Lg::JSON serialization mapping error", jpe);
    } catch (IOException ioe) {
      internallog.error("Lg::JSON Serialize I/O error", ioe);
    }
  }  


}
