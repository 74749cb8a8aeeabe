/*
 * Lists every member of the given group except the logged-in user. A tap returns the chosen member
 * as the activity's result and closes the screen.
 */
package com.pririvan.totalk.chat.section.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.pririvan.totalk.chat.section.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/** Picks a member of the group to mention (@); the result holds its "username". */
public class PickAtUserActivity extends BaseActivity {

    /**
     * The result comes back to the fragment's onActivityResult under requestCode.
     */
    public static void actionStartForResult(Fragment fragment, String groupId, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), PickAtUserActivity.class);
        intent.putExtra("groupId", groupId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> members = new ArrayList<>();
        EMGroup group = EMClient.getInstance().groupManager().getGroup(getIntent().getStringExtra("groupId"));
        // An unknown group id gives an empty list.
        if (group != null) {
            String me = EMClient.getInstance().getCurrentUser();
            for (String member : group.getMembers()) {
                // When no user is logged in, me is null, so no member is skipped.
                if (!member.equals(me)) {
                    members.add(member);
                }
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, members));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes the same members list the adapter shows.
            setResult(RESULT_OK, new Intent().putExtra("username", members.get(position)));
            finish();
        });
        setContentView(listView);
    }
}
