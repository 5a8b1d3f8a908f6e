package cn.sharesdk.yixin.utils;

import java.io.Serializable;

/**
 * Stand-in for the Yixin share SDK's message (the SDK is not served): carried in the intent that
 * starts a YixinHandlerActivity.
 */
public class YXMessage implements Serializable {
}
