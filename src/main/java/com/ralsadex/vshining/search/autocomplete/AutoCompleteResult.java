/*
 * Holds one autocomplete response: the echoed query text and an ordered list of suggestions, which
 * getSuggestions returns live, not as a copy.
 */
package com.ralsadex.vshining.search.autocomplete;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteResult {
  private String text;
  private List<String> suggestions = new ArrayList<>();

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public List<String> getSuggestions() {
    return suggestions;
  }

  public void addSuggestion(String s) {
    suggestions.add(s);
  }
}
