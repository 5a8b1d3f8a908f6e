/*
 * Receives messages through the share SDK's handler activity and ignores each one, since the
 * override body is empty.
 */
package com.brilavan.family.yxapi;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity {
    @Override
    public void onReceiveMessageFromYX(YXMessage message) {
    }
}
