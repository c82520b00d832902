/*
 * Shows the conversation list screen under a fixed title. For dean users only, the action bar menu
 * gets a search icon that opens the student search screen.
 */
package im.dayi.app.android.module.msg.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockIconActionbarActivity;
import im.dayi.app.android.module.student.search.SearchStudentActivity;

public class ChatListActivity extends BaseSherlockIconActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list);
        setAbTitle("会话列表");
        //设置搜索学生按钮
        if (UserSession.getInstance().isDean()) {
            // Other users skip this block, so for them the menu keeps whatever state the base
            // activity gives it.
            setAbMenuVisibility(View.VISIBLE);
            setAbMenuImageResource(R.drawable.search_ico);
            setAbMenuOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ChatListActivity.this,SearchStudentActivity.class));
                }
            });
        }
    }
}
