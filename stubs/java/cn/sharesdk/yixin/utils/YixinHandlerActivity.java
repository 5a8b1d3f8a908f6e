package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Yixin share SDK's handler activity (the SDK is not served): when started with a
 * message in EXTRA_MESSAGE, it hands that message to onReceiveMessageFromYX.
 */
public abstract class YixinHandlerActivity extends Activity {
    public static final String EXTRA_MESSAGE = "yixin.message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object message = getIntent().getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof YXMessage) {
            onReceiveMessageFromYX((YXMessage) message);
        }
    }

    public abstract void onReceiveMessageFromYX(YXMessage message);
}
