/*
 * Builds the entry activity through Robolectric with an empty YXMessage under
 * YixinHandlerActivity.EXTRA_MESSAGE, then checks that it is not finishing once it is set up.
 */
package com.brilavan.family.yxapi;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YXEntryActivityTest {
    @Test
    public void startedWithAMessageComesUpAndTakesIt() {
        Intent intent = new Intent().putExtra(YixinHandlerActivity.EXTRA_MESSAGE, new YXMessage());
        YXEntryActivity activity = Robolectric.buildActivity(YXEntryActivity.class, intent).setup().get();
        // The activity must still be up after the full create, start and resume cycle.
        assertFalse(activity.isFinishing());
    }
}
