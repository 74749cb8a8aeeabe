/*
 * Checks the voice room screen for one account. The test sets the account id in preferences and
 * opens GroupChatActivity. It waits for the room id, the two dial-in number rows and the expiry
 * text, then opens a second screen and expects the same room id.
 */
package com.pririvan.totalk.ui.reward;

import static com.pririvan.totalk.testing.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The voice room: the account's room id with the time it stays valid, the dial-in numbers, and the
 * share button once there is a number; the same room id comes back while it is valid.
 */
public class GroupChatActivityTest extends AppTestBase {

    @Test
    public void showsTheRoomAndItsDialInNumbers() {
        // The account id is written straight into the "app_config" preferences, and commit stores
        // it before the activity starts.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("account_id_v2", "room-1").commit();
        GroupChatActivity room = Robolectric.buildActivity(GroupChatActivity.class, new Intent(app, GroupChatActivity.class)).setup().get();
        TextView roomId = room.findViewById(R.id.room_id_tv);
        // The room id is kept so the second screen can be compared against it.
        String id = until(() -> roomId.getText().length() > 0 ? roomId.getText().toString() : null);
        LinearLayout numbers = room.findViewById(R.id.phone_number_layout);
        until(() -> numbers.getChildCount() == 2 ? true : null);
        // The first of the two rows must show the first dial-in number.
        assertEquals("+12025550143", numbers.getChildAt(0).<TextView>findViewById(R.id.phone_number_tv).getText().toString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.btn_share).getVisibility());
        // Either text is accepted because a minute can pass between creating the room and reading
        // it: a fresh 24-hour room reads "24h 0m" or "23h 59m".
        assertTrue(room.<TextView>findViewById(R.id.expire_tv).getText().toString().matches("Expires in (23h 59m|24h 0m)"));

        // A second screen for the same account, opened while the room is still valid, must show
        // the same id.
        GroupChatActivity again = Robolectric.buildActivity(GroupChatActivity.class, new Intent(app, GroupChatActivity.class)).setup().get();
        TextView againId = again.findViewById(R.id.room_id_tv);
        assertEquals(id, until(() -> againId.getText().length() > 0 ? againId.getText().toString() : null));
    }
}
