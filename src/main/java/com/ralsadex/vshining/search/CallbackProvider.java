/*
 * Lets an implementer hand out a SearchCallback instance on request.
 */
package com.ralsadex.vshining.search;

public interface CallbackProvider {
  SearchCallback getCallback();
}
