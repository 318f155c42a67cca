/*
 * Stand-in for the host SDK: a stack per thread.
 */
package org.zeroturnaround.javarebel.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class ThreadLocalStack<T> {

  private final ThreadLocal<Deque<T>> stacks = ThreadLocal.withInitial(ArrayDeque::new);

  public void push(T value) {
    stacks.get().push(value);
  }

  /** Removes and returns the top, or null when the stack is empty. */
  public T pop() {
    return stacks.get().poll();
  }

  /** The top, or null when the stack is empty. */
  public T peek() {
    return stacks.get().peek();
  }
}
