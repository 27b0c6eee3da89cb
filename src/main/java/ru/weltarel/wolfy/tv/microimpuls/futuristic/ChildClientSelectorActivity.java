/*
 * Shows the child client names passed in the intent. On a pick it stores the matching id as the
 * client id, both in preferences and in AppVariables, before returning to LoginActivity.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

/**
 * Lists the child clients of a portal. The pick becomes the client id and the login screen loads
 * that client's portal settings.
 */
public class ChildClientSelectorActivity extends ListActivity {
    private int[] childClientsIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.chooseClient);
        childClientsIds = getIntent().getIntArrayExtra(AppVariables.EXTRA_KEY_CHILD_CLIENTS_LIST_IDS);
        String[] names = getIntent().getStringArrayExtra(AppVariables.EXTRA_KEY_CHILD_CLIENTS_LIST_NAMES);
        // A missing names extra gives an empty list instead of a null array.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                names != null ? names : new String[0]));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The ids array is indexed by list position, so it must be in the same order as the names.
        String clientId = String.valueOf(childClientsIds[position]);
        AppUtils.setClientIdPrefs(this, clientId);
        AppVariables.setClientId(clientId);
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and drops the
        // activities above it, and finish removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
