/*
 * Builds a small AlertDialog from the question_dialog layout in one of two modes. Text mode asks
 * for a line of text, optionally with a list of suggestions that fill the input when tapped. List
 * mode shows only a list to pick from. The full askSimpleQuestionDialog picks the mode by whether
 * strQuestion is null. The shorter overloads pass nulls, or resolve string resource ids where 0
 * means absent, and forward to it. Results reach the caller through CallbackInterface.
 */
package com.obmetra.gametradein;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogUtils
{
    /**
     * Receives the dialog result. notifyOk gets the typed text or the chosen list entry;
     * notifyCancel reports a cancel.
     */
    public static interface CallbackInterface
    {
        void notifyOk(String strAnswer);
        void notifyCancel();
    }

    /**
     * Empty implementation for callers that override only one of the two methods.
     */
    public static class Stub implements CallbackInterface
    {
        @Override
        public void notifyOk(String strAnswer)
        {
        }

        @Override
        public void notifyCancel()
        {
        }
    }

    /*
     * strQuestion == null => show selection list only
     *
     */
    public static void askSimpleQuestionDialog(final Activity parent,
                                               String strTitle,
                                               String strQuestion, final String strDefaultAnswer,
                                               String strSelectionLabel, final List<String> selections,
                                               final CallbackInterface callback)
    {
        // The view is inflated without a parent because AlertDialog attaches it through setView.
        LayoutInflater factory = LayoutInflater.from(parent);
        final View textEntryView = factory.inflate(R.layout.question_dialog, null);

        final TextView question = textEntryView.findViewById(R.id.question);
        question.setText(strQuestion);

        final EditText input = textEntryView.findViewById(R.id.input);
        input.setText(strDefaultAnswer);

        final ListView listView = textEntryView.findViewById(android.R.id.list);

        // The list gets its adapter, and its label is made visible, only when both a label and a
        // list are given. In addition, the list must have entries or the dialog must be list-only,
        // so text mode with an empty list shows no list label.
        if (strSelectionLabel != null && selections != null && (selections.size() > 0 || strQuestion == null))
        {
            final TextView label = textEntryView.findViewById(R.id.last_exports_label);
            label.setText(strSelectionLabel);
            label.setVisibility(View.VISIBLE);

            listView.setItemsCanFocus(false);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listView.setAdapter(new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1, selections));
        }

        // List-only mode has no buttons. The dialog ends either when an entry is tapped (notifyOk)
        // or when it is cancelled, for example with back (notifyCancel).
        if (strQuestion == null)
        {
            // select mode only
            final AlertDialog dlg = new AlertDialog.Builder(parent)
                    .setTitle(strTitle)
                    .setView(textEntryView)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            if (callback != null)
                                callback.notifyCancel();
                        }
                    }).create();

            // Hides the question and the text input, since only the list is used.
            question.setVisibility(View.GONE);
            input.setVisibility(View.GONE);

            // The click position maps straight into selections, the same list the adapter shows.
            // dismiss is called explicitly because item clicks do not close the dialog.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id)
                {
                    if (callback != null)
                        callback.notifyOk(selections.get(position));
                    dlg.dismiss();
                }
            });

            dlg.show();
        }
        else
        {
            // Text mode: OK returns the current input text and Cancel calls notifyCancel, and both
            // buttons close the dialog. No cancel listener is set here, so dismissing with back
            // fires no callback.
            final AlertDialog dlg = new AlertDialog.Builder(parent)
                    .setTitle(strTitle)
                    .setView(textEntryView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (callback != null)
                                callback.notifyOk(input.getText().toString());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (callback != null)
                                callback.notifyCancel();
                        }
                    }).create();


            // Tapping a suggestion copies it into the input and selects it all, so the user can
            // accept it with OK or type over it.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id)
                {
                    input.setText(selections.get(position));
                    input.selectAll();
                }
            });

            dlg.show();
        }
    }

    /**
     * Text question without a suggestion list.
     */
    public static void askSimpleQuestionDialog(Activity parent, String strTitle, String strQuestion,
                                               String strDefaultAnswer,
                                               final CallbackInterface callback)
    {
        askSimpleQuestionDialog(parent, strTitle,
                strQuestion, strDefaultAnswer, null, null, callback);
    }

    /**
     * List-only dialog; strQuestion is passed as null.
     */
    public static void askSimpleQuestionDialog(Activity parent, String strTitle,
                                               String strSelectionLabel, List<String> selections,
                                               final CallbackInterface callback)
    {
        askSimpleQuestionDialog(parent, strTitle,
                null, null, strSelectionLabel, selections, callback);
    }

    /**
     * Resource-id variant. An iResQuestion or iResSelectionLabel of 0 becomes null, so a question
     * id of 0 selects list-only mode. iResTitle must be a real id.
     */
    public static void askSimpleQuestionDialog(Activity parent, int iResTitle, int iResQuestion,
                                               String strDefaultAnswer,
                                               int iResSelectionLabel, List<String> selections,
                                               final CallbackInterface callback)
    {
        String strTitle = parent.getResources().getText(iResTitle).toString();

        String strQuestion = iResQuestion == 0 ? null : parent.getResources().getText(iResQuestion).toString();

        String strSelectionLabel = iResSelectionLabel == 0 ? null : parent.getResources().getText(iResSelectionLabel).toString();

        askSimpleQuestionDialog(parent, strTitle,
                strQuestion, strDefaultAnswer, strSelectionLabel, selections, callback);
    }

    /**
     * Text question from resources, without suggestions.
     */
    public static void askSimpleQuestionDialog(final Activity parent, int iResTitle, int iResQuestion,
                                               String strDefaultAnswer, final CallbackInterface callback)
    {
        askSimpleQuestionDialog(parent, iResTitle, iResQuestion, strDefaultAnswer, 0, null, callback);
    }

    /**
     * List-only dialog from resources; passing 0 as the question id selects list-only mode.
     */
    public static void askSimpleQuestionDialog(final Activity parent, int iResTitle,
                                               int iResSelectionLabel, List<String> selections,
                                               final CallbackInterface callback)
    {
        askSimpleQuestionDialog(parent, iResTitle, 0, null, iResSelectionLabel, selections, callback);
    }
}
