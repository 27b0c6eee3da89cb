/*
 * Wires the spinners, the list clicks, the day buttons and the date title to a ProgramPresenter,
 * and lets the presenter push data back through the public setters. The presenter arrives only
 * after ProgramPresenterHelper connects to the service from onResume, via onViewBounded, so every
 * handler forwards nothing while it is null. onPause releases the presenter and the service;
 * onSaveInstanceState lets the presenter save its state.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ProgramPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ProgramPresenterHelper;

/**
 * The program guide: category and channel spinners, the day with its previous and next buttons,
 * and the programs of that channel on that day.
 */
public class ProgramsFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    private Spinner categoriesSpinner;
    private Spinner channelsSpinner;
    private TextView dateTitle;
    private ListView programsList;
    private TextView messageView;
    private ProgramPresenterHelper presenterHelper;
    private ProgramPresenter presenter;
    /**
     * The rows the spinners show: a spinner reports the presenter's own choice back, and repeats
     * a selection, but only a change of row goes to the presenter.
     */
    private long categoryShown = AdapterView.INVALID_ROW_ID;
    private long channelShown = AdapterView.INVALID_ROW_ID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created only once per fragment instance: when the view is rebuilt, onCreateView keeps
        // the existing helper together with the saved bundle it received the first time.
        if (presenterHelper == null) {
            presenterHelper = new ProgramPresenterHelper(this, savedInstanceState);
        }
        View v = inflater.inflate(R.layout.layout_programs_fragment, container, false);
        categoriesSpinner = (Spinner) v.findViewById(R.id.categoriesSpinner);
        channelsSpinner = (Spinner) v.findViewById(R.id.channelsSpinner);
        dateTitle = (TextView) v.findViewById(R.id.dateTitle);
        programsList = (ListView) v.findViewById(R.id.programsList);
        messageView = (TextView) v.findViewById(R.id.empty);
        // The ListView shows messageView whenever it has no adapter or an empty one; showMessage
        // and clearProgramsList rely on that.
        programsList.setEmptyView(messageView);

        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compared by row id, not position: if setCategoriesAdapter stored id 7 and the
                // spinner reports id 7, nothing is forwarded; a later pick of id 9 is.
                boolean shown = id == categoryShown;
                categoryShown = id;
                if (presenter != null && !shown) {
                    presenter.onCategoriesListItemSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        channelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean shown = id == channelShown;
                channelShown = id;
                Object item = parent.getItemAtPosition(position);
                // Only Cursor items are forwarded; any other item type is skipped.
                if (presenter != null && !shown && item instanceof Cursor) {
                    Cursor cursor = (Cursor) item;
                    presenter.onChannelsListItemSelected(cursor);
                    // The cursor is closed straight after the call, so the presenter must take
                    // what it needs during onChannelsListItemSelected and not keep the cursor.
                    cursor.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        programsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (presenter != null) {
                    presenter.onProgramListItemClick(parent, position);
                }
            }
        });
        // The day buttons and the date title change nothing here; they only notify the presenter,
        // which decides what to show.
        v.findViewById(R.id.prevDayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onPrevDayButtonClick();
                }
            }
        });
        v.findViewById(R.id.nextDayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onNextDayButtonClick();
                }
            }
        });
        dateTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onDateTextClick();
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bundle argument is null because the helper already got the saved state in its
        // constructor; passing the current presenter lets the helper reuse it.
        presenterHelper.onResume(this, null, presenter);
    }

    @Override
    public void onPause() {
        // Runs before super.onPause: the presenter leaves the bus and its view() returns null
        // until the next onResume binds it again.
        presenterHelper.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (presenter != null) {
            // The presenter writes its state here; when the fragment is recreated,
            // ProgramPresenterHelper hands that bundle to the new presenter through
            // setSavedStateBundle.
            presenter.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewBounded(BasePresenter connectedPresenter) {
        this.presenter = (ProgramPresenter) connectedPresenter;
    }

    public void setCategoriesAdapter(SpinnerAdapter adapter, int selection) {
        // Stores the id the spinner is about to report. A negative selection still stores row 0's
        // id, because setting an adapter with items selects position 0, so that default echo is
        // not forwarded.
        categoryShown = adapter.getItemId(Math.max(selection, 0));
        categoriesSpinner.setAdapter(adapter);
        if (selection >= 0) {
            categoriesSpinner.setSelection(selection, false);
        }
    }

    public void setChannelsAdapter(SpinnerAdapter adapter, int selection) {
        // Unlike categories, a negative selection stores INVALID_ROW_ID; the default selection of
        // row 0 then differs from it and is forwarded to the presenter as a real choice.
        channelShown = selection >= 0 ? adapter.getItemId(selection) : AdapterView.INVALID_ROW_ID;
        channelsSpinner.setAdapter(adapter);
        if (selection >= 0) {
            channelsSpinner.setSelection(selection, false);
        }
    }

    public void setProgramsAdapter(ListAdapter adapter) {
        programsList.setAdapter(adapter);
    }

    public void clearProgramsList() {
        programsList.setAdapter(null);
    }

    public void setDateTitle(String title) {
        dateTitle.setText(title);
    }

    public void showMessage(String message) {
        programsList.setAdapter(null);
        messageView.setText(message);
    }

    public void showRetryDialog(DialogInterface.OnClickListener onRetryListener) {
        // The retry listener runs only from the positive button; the cancel button just dismisses
        // the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.unableToLoadChannelProgram)
                .setPositiveButton(R.string.retry, onRetryListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
