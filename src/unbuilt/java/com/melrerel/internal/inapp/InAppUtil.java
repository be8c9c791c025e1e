/*
 * Static helpers for in-app message screens. They measure the status bar and the display, send a
 * statistics event and then notify the dismissal listener, pin the activity orientation, and split
 * a URL query string into decoded keys and value lists.
 */
package com.melrerel.internal.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import com.melrerel.Melrerel;
import com.melrerel.internal.inapp.model.InAppMessageDismissalCallback;
import com.melrerel.internal.ui.UiUtils;
import com.melrerel.internal.util.SharedPreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class InAppUtil {
  static int getStatusBarHeight(Context context) {
    int result = 0;
    Resources res = context.getResources();
    // Looks up the platform's status_bar_height dimension by name; an id of 0 means the resource
    // was not found.
    int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = res.getDimensionPixelSize(resourceId);
    } else {
      // Fallback of 24 dp rounded up to whole pixels. For example, density 2.625 gives ceil(63.0)
      // = 63 px.
      result = (int) Math.ceil(24 * res.getDisplayMetrics().density);
    }
    return result;
  }

  /**
   * Display.getSize reports pixels in the current rotation, so height and width trade places when
   * the device turns. getWidth below works the same way.
   */
  static int getHeight(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size.y;
  }

  static int getWidth(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size.x;
  }

  /**
   * Statistics go out first. The dismissal listener is then called with true for the six listed
   * actions and false for every other action. action is dereferenced, so it must not be null.
   */
  static void reportInappEvents(Context context, int messageId, String messageTitle, String action, Long actionDate, String actionTypeName, String actionName) {
    Melrerel.instance()
      .triggerStatistcs(context, UiUtils.getInAppStatisticsRequestObject(messageId, messageTitle, action,
                                                                         actionDate,
                                                                         actionTypeName,
                                                                         actionName));
    if (action.equalsIgnoreCase("ia_message_landing_page_internal") || action.equalsIgnoreCase(
      "ia_message_landing_page_external") || action.equalsIgnoreCase("ia_message_app_store") || action.equalsIgnoreCase(
      "ia_message_deep_link") || action.equalsIgnoreCase("ia_message_dial_number") || action.equalsIgnoreCase(
      "ia_message_custom_action")) {
      if (InAppMessageDismissalCallback.getInAppMessageDismissalListener() != null) {
        InAppMessageDismissalCallback.getInAppMessageDismissalListener()
          .onInAppMessageDismissalCallback(messageId, messageTitle, true);
      }
    } else {
      if (InAppMessageDismissalCallback.getInAppMessageDismissalListener() != null) {
        InAppMessageDismissalCallback.getInAppMessageDismissalListener()
          .onInAppMessageDismissalCallback(messageId, messageTitle, false);
      }
    }
  }

  static void lockOrientationForAWhile(Activity activity) {
    //lock orientatin
    SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance();
    // A stored value of -1 means no orientation is saved. In that case the orientation is derived
    // from the display instead.
    int currentOrientation = sharedPreferenceUtil.getOrientation();
    try {
      Display display = activity.getWindowManager()
        .getDefaultDisplay();
      int rotation = display.getRotation();
      Point size = new Point();
      display.getSize(size);
      int height = size.y;
      int width = size.x;

      // With nothing stored, the orientation is derived from the rotation together with the width
      // and height.
      if (currentOrientation == -1) {
        // Rotation alone cannot tell portrait from landscape, because the natural orientation
        // differs by device. The longer side decides. Example: ROTATION_90 with 1920 wide by 1080
        // high gives LANDSCAPE; with height greater it gives REVERSE_PORTRAIT.
        switch (rotation) {
          case Surface.ROTATION_0:

            if (height > width) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            break;
          case Surface.ROTATION_90:

            if (width > height) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            break;
          case Surface.ROTATION_180:

            if (height > width) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            break;
          case Surface.ROTATION_270:

            if (width > height) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
          default:
            if (height > width) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            break;
        }
      } else {
        // Nothing in this class restores the orientation afterwards; the requested value stays
        // until something else sets it.
        activity.setRequestedOrientation(currentOrientation);
      }
    } catch (Exception e) {
      // Any failure falls back to the stored value, even -1, which is
      // SCREEN_ORIENTATION_UNSPECIFIED and leaves the orientation unlocked.
      activity.setRequestedOrientation(currentOrientation);
    }
  }

  static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
    // LinkedHashMap keeps keys in the order they first appear, and each key gathers every value it
    // occurs with.
    final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
    final String[] pairs = query.split("&");
    for (String pair : pairs) {
      String key;
      String value;
      final int idx = pair.indexOf("=");
      // Only a key that has an '=' after at least one character is URL-decoded. "b" and "=x" are
      // kept raw as keys with a null value.
      if (idx > 0) {
        key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
      } else {
        key = pair;
      }
      if (!query_pairs.containsKey(key)) {
        query_pairs.put(key, new LinkedList<String>());
      }

      // An '=' with nothing after it yields null, not "". Example: "a=1&a=2&c=" gives {a=[1, 2],
      // c=[null]}. An empty query gives {""=[null]}.
      if (idx > 0 && pair.length() > (idx + 1)) {
        value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
      } else {
        value = null;
      }
      query_pairs.get(key).add(value);
    }
    return query_pairs;
  }
}
