/*
 * Runs one parallel boot task of the server's controller, built by reflection, while System.out is
 * captured, then checks the captured text for the task's start, prepare, complete and end messages
 * and for exactly one failure message. The task gets a transaction control holding the prepared
 * and complete latches, so their final counts show that the task passed both signals. The console
 * is swapped only for the run and restored in finally, and the captured text is printed back so it
 * still shows in the test output.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.jboss.as.controller.OperationContext;
import org.jboss.dmr.ModelNode;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * With rebel.jboss7_plugin.boot_log on, the patched parallel boot logs the steps of each
 * subsystem's boot task.
 */
@Tag("settings")
public class BootLogTest {

  /**
   * Classes are found by their simple name under org.jboss.as.controller, nested ones written with
   * $, e.g. ParallelBootOperationStepHandler$ParallelBootTask.
   */
  private static Object create(String className, Object... args) throws Exception {
    return WebFixture.construct(Class.forName("org.jboss.as.controller." + className), args);
  }

  @Test
  public void aParallelBootTaskLogsItsSteps() throws Exception {
    Object handler = create("ParallelBootOperationStepHandler", null, null, null, null, 1, null);
    CountDownLatch prepared = new CountDownLatch(1);
    CountDownLatch complete = new CountDownLatch(1);
    // The middle latch starts at zero, so any await on it returns at once and the single-threaded
    // run cannot block there.
    Object control = create("ParallelBootOperationStepHandler$ParallelBootTransactionControl", prepared, new CountDownLatch(0), complete);
    // The task the handler runs for a subsystem that has no runtime operations
    Runnable task = (Runnable) create("ParallelBootOperationStepHandler$ParallelBootTask",
        handler, "logging", Collections.emptyList(), OperationContext.Stage.RUNTIME, control, null);

    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush is on, so each printed line reaches the buffer before the text is read.
    System.setOut(new PrintStream(out, true));
    try {
      task.run();
      // A boot step that fails: only its first failure signal is logged
      Object failing = create("ParallelBootOperationStepHandler$ParallelBootTransactionControl", new CountDownLatch(1), new CountDownLatch(1), new CountDownLatch(1));
      // Two failure signals go to the same fresh control; the final check expects just one logged
      // line for them.
      WebFixture.call(failing, "operationFailed", new ModelNode("first failure"));
      WebFixture.call(failing, "operationFailed", new ModelNode("second failure"));
    }
    finally {
      // Restored before any assertion, so failure messages and later tests print to the real
      // console again.
      System.setOut(console);
    }
    console.print(out);
    // The sum is 0 only if the task counted down both the prepared and the complete latch.
    assertEquals(0, prepared.getCount() + complete.getCount());
    String log = out.toString();
    String thread = Thread.currentThread().getName();
    assertTrue(log.contains("Started running of subsystemName=logging, controllingThread=" + thread + " transactionControl=preparedLatch="), log);
    assertTrue(log.contains("operationPrepared called on ParallelBootTransactionControl"), log);
    assertTrue(log.contains("operationPrepared ended on ParallelBootTransactionControl"), log);
    assertTrue(log.contains("operationCompleted on ParallelBootTransactionControl"), log);
    assertTrue(log.contains("Ended running of subsystemName=logging"), log);
    // One flag per failure line gives [true] only when exactly one such line was logged and it
    // ends with the first message; two lines would give [true, false].
    assertEquals(Collections.singletonList(true), log.lines().filter(line -> line.contains("operationFailed on ParallelBootTransactionControl"))
        .map(line -> line.endsWith(", \"first failure\"")).collect(Collectors.toList()), log);
  }
}
