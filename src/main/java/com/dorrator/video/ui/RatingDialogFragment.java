/*
 * Prompts the user to rate the app in a dialog whose three buttons come from a custom layout
 * rather than from the builder. onCreate builds the store link from the package name and keeps the
 * host activity as the context. onCreateDialog inflates the layout, titles it with the app name
 * and routes each button to onClick. onClick records the choice through IVUtil and dismisses the
 * dialog in every case.
 */
package com.dorrator.video.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrator.video.R;
import com.dorrator.video.util.IVUtil;

public class RatingDialogFragment extends DialogFragment implements View.OnClickListener {

    private View mContent;
    private Button mBtnRate;
    private Button mBtnLater;
    private Button mBtnNever;
    private Uri mUri;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate because getActivity() is available once the fragment is attached. The
        // market scheme link is handled by a store app when one is installed.
        mUri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
        mContext = getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        mContent = inflater.inflate(R.layout.dialog_rate_app, null);

        mBtnRate = (Button) mContent.findViewById(R.id.rate_now);
        mBtnLater = (Button) mContent.findViewById(R.id.rate_later);
        mBtnNever = (Button) mContent.findViewById(R.id.rate_never);

        String appName = getResources().getString(R.string.app_name);
        String title = "Rate ";
        // For example, an app_name of "Foo" gives the title "Rate Foo".
        title = title.concat(appName);

        builder.setTitle(title);

        builder.setView(mContent);

        // These buttons belong to the custom layout, so clicking one does not close the dialog on
        // its own; onClick calls dismiss for that.
        mBtnRate.setOnClickListener(this);

        mBtnLater.setOnClickListener(this);

        mBtnNever.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_now:
                //Open play store and deep link to this app.
                Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, mUri);
                // The rating is recorded before the store is opened, so the prompt counts as done
                // even if the user backs out of the store or the device has none.
                IVUtil.setRated(mContext);
                try {
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.rate_later:
                IVUtil.setRateLater(mContext);
                break;

            // Never is recorded with the same call as rating now, so the two choices leave
            // identical state.
            case R.id.rate_never:
                IVUtil.setRated(mContext);
                break;
        }
        dismiss();
    }
}
