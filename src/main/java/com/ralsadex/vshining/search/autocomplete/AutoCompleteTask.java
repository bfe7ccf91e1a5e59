package com.ralsadex.vshining.search.autocomplete;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralsadex.wink.util.HttpClientProvider;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.framework.log.AppLogger;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches search suggestions for one query off the main thread and hands the parsed result to a
 * listener on the main thread. doInBackground takes the query as its first parameter, builds a
 * Google complete-search URL, runs a blocking OkHttp call and parses the JSON body into an
 * AutoCompleteResult. The listener is held weakly, so a collected listener simply receives
 * nothing. cancelRequest cancels both the task and the in-flight call through the shared
 * activeCall field.
 */
public class AutoCompleteTask extends AsyncTask {
  private WeakReference<ResultListener> listenerRef;
  private volatile Call activeCall;

  public AutoCompleteTask(ResultListener listener) {
    listenerRef = new WeakReference<>(listener);
  }

  /**
   * Yields null when the task is already cancelled, the response is unsuccessful, or any exception
   * occurs; the response body is closed on every path.
   */
  private AutoCompleteResult requestSuggestions(String url) {
    AutoCompleteResult result = null;
    Response response = null;
    Request request = new Request.Builder().url(url).get().build();
    Call call = HttpClientProvider.getInstance().newCall(request);
    try {
      // Kept so cancelRequest can abort a blocking execute from another thread. It is stored
      // before the cancel check, so a cancel between the two still reaches the call.
      activeCall = call;
      if (!isCancelled()) {
        response = call.execute();
          activeCall = null;
          AppLogger.debug("AutoCompleteTask", "response: %s", response);
          if (response.isSuccessful()) {
            String content = response.body().string();
            AppLogger.debug("AutoCompleteTask", "content: %s", content);
            result = parseSuggestions(content);
          }
      }
    } catch (Exception e) {
      AppLogger.exception(e);
    } finally {
      IoUtils.closeQuietly(response != null ? response.body() : null);
    }
    return result;
  }

  /**
   * Expects an array whose first element is the query text and whose later elements are arrays of
   * strings. Example: ["cat",["cat videos","cats",""]] gives text "cat" and two suggestions, since
   * empty strings are dropped. Malformed JSON yields null.
   */
  private AutoCompleteResult parseSuggestions(String json) {
    AutoCompleteResult result = new AutoCompleteResult();
    try {
      JSONArray array = new JSONArray(json);
      int count = array.length();
      for (int i = 0; i < count; i++) {

        if (i == 0) {
          result.setText((String) array.get(i));
        } else {
          JSONArray contentArray = (JSONArray) array.get(i);
          int contentCount = contentArray.length();

          for (int j = 0; j < contentCount; j++) {
            String keyword = (String) contentArray.get(j);
            if (!TextUtils.isEmpty(keyword)) {
              result.addSuggestion(keyword);
            }
          }
        }
      }
    } catch (JSONException e) {
      result = null;
      AppLogger.exception(e);
    }
    return result;
  }

  protected AutoCompleteResult fetchSuggestions(String... params) {
    // Uri.encode turns a query such as "cat video" into "cat%20video".
    return requestSuggestions("https://www.google.com/complete/search?client=android&safe=off&hl=en&q=" + Uri.encode(params[0]));
  }

  /**
   * cancel(true) also makes AsyncTask skip onPostExecute, so no result is delivered after
   * cancelling.
   */
  public void cancelRequest() {
    if (!isCancelled()) {
      cancel(true);
      Call call = this.activeCall;
      if (call != null && !call.isCanceled()) {
        call.cancel();
      }
    }
  }


  /**
   * A null result is still passed on, as long as the listener is alive.
   */
  protected void deliverResult(AutoCompleteResult result) {
    ResultListener listener = listenerRef.get();
    if (listener != null) {
      listener.onResult(result);
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return fetchSuggestions((String[]) params);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverResult((AutoCompleteResult) result);
  }

  interface ResultListener {
    void onResult(AutoCompleteResult result);
  }


}
