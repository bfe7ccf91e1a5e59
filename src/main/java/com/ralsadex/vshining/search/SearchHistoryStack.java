/*
 * Stack of int entries that avoids repeating the top entry and returns -1 from pop and peek when
 * empty.
 */
package com.ralsadex.vshining.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class SearchHistoryStack {
  private ArrayList<Integer> stack = new ArrayList<>();

  public SearchHistoryStack() {
  }

  public int pop() {
    int size = this.stack.size();
    return size == 0 ? -1 : this.stack.remove(size - 1);
  }

  /**
   * Example: with [1, 2], push(2) changes nothing, push(1) gives [2, 1], and push(3) gives [1, 2,
   * 3].
   */
  public void push(int item) {
    int size = stack.size();
    if (size == 0) {
      stack.add(item);
    } else {
      if (item == stack.get(stack.size() - 1)) {
        return;
      }
      // Re-pushing the entry just below the top swaps the two instead of adding a duplicate
      if (size > 1 && item == stack.get(stack.size() - 2)) {
        Collections.swap(stack, stack.size() - 1, stack.size() - 2);
      } else {
        stack.add(item);
      }
    }
  }

  public int size() {
    return stack.size();
  }

  /**
   * Removes every occurrence of value, not only the top one.
   */
  public void remove(int value) {
    Iterator<Integer> iterator = stack.iterator();
    while (iterator.hasNext()) {
      Integer integer = iterator.next();
      if (integer != null) {
        if (integer == value) {
          iterator.remove();
        }
      }
    }
  }

  public int peek() {
    int size = this.stack.size();
    return size == 0 ? -1 : this.stack.get(size - 1);
  }
}
