/*
 * Holds four integer resource identifiers as constants for a channel, text, title and icon.
 */
package resource.ids;

public final class ResourceIds {
  public static final int channelResId = 0x7f110005;
  public static final int textResId = 0x7f1100fc;
  public static final int titleResId = 0x7f110108;
  public static final int iconResId = 0x7f110109;
}
