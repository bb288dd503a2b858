/*
 * Subclass of NotificationManager that passes a themed context and a handler to its constructor.
 */
package android.app;

import android.os.Handler;
import android.view.ContextThemeWrapper;

public class NotificationManagerBridge extends NotificationManager {

  public NotificationManagerBridge(ContextThemeWrapper context, Handler handler) {
    super(context, handler);
  }
}
