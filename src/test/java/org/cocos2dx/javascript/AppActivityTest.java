/*
 * Checks that launching AppActivity publishes it through the static activity and context fields
 * and shows its frame layout, and that an event sent through GameEvent is logged under the
 * "GameEvent" tag.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelsaro.game.GameEvent;

import org.junit.Test;

import java.util.Arrays;

public class AppActivityTest extends AppTestBase {
    @Test
    public void launchSetsTheAppUpAndEventsReachTheNativeSide() {
        assertSame(activity, AppActivity.activity);
        assertSame(activity, AppActivity.context);
        assertTrue(activity.getFrameLayout().isShown());

        GameEvent.send(GameEvent.CONFIRM_BOX_CONFIRM);

        assertEquals(Arrays.asList(GameEvent.CONFIRM_BOX_CONFIRM), events());
    }
}
