package com.pririvan.totalk.chat.section.contact.activity;

import com.hyphenate.easeui.domain.EaseUser;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.common.db.dao.UserDao;

import java.util.List;

/**
 * The users the account blocked; a tap opens the user's detail, where the block is lifted.
 */
public class ContactBlackListActivity extends ContactListActivity {

    @Override
    protected int getTitleId() {
        return R.string.contact_black_list;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.contact_black_list_empty;
    }

    @Override
    protected List<EaseUser> loadUsers(UserDao userDao) {
        return userDao.loadBlackListUsers();
    }
}
