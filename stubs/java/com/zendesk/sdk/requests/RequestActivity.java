// Stand-in for com.zendesk.sdk.requests.RequestActivity (Zendesk Support SDK 1.x "my tickets" screen, not
// served). It shows a plain list of the requests created through the stand-in RequestProvider, and has
// the SDK's add menu item.
package com.zendesk.sdk.requests;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zendesk.sdk.R;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.List;

public class RequestActivity extends AppCompatActivity {

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("My tickets");
        text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setId(R.id.zendesk_sdk_request_list_text);
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<CreateRequest> requests = ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests();
        StringBuilder lines = new StringBuilder();
        for (CreateRequest request : requests) {
            lines.append('#').append(request.getId()).append(' ').append(request.getSubject())
                    .append(": ").append(request.getDescription()).append('\n');
        }
        text.setText(requests.isEmpty() ? "No tickets" : lines.toString().trim());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.activity_request_list_add_icon, Menu.NONE, "Add")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, so the Add item falls through to the superclass and
        // opens nothing in this stub, whereas the SDK's screen starts a new request from it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
