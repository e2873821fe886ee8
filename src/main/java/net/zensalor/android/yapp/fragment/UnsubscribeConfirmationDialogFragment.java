/*
 * Shows a confirmation dialog for unsubscribing one podcast. getInstance stores the podcast URI
 * and title in the arguments, and onCreateDialog reads them back to fill the message. The confirm
 * button starts SubscriptionToggleIntentService with the unsubscribe action and both values as
 * extras, while cancel only dismisses.
 */
package net.zensalor.android.yapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.service.SubscriptionToggleIntentService;

/**
 * Asks before unsubscribing from a podcast; on confirm SubscriptionToggleIntentService
 * unsubscribes it and has its downloaded episodes deleted.
 */
public class UnsubscribeConfirmationDialogFragment extends DialogFragment {

	private static final String ARG_PODCAST_URI = "podcast_uri";
	private static final String ARG_PODCAST_TITLE = "podcast_title";

	/**
	 * The values go in the arguments rather than in fields, so the dialog can be rebuilt with them
	 * after the fragment is recreated.
	 */
	public static UnsubscribeConfirmationDialogFragment getInstance(Uri podcastUri, String title) {
		UnsubscribeConfirmationDialogFragment frag = new UnsubscribeConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PODCAST_URI, podcastUri);
		args.putString(ARG_PODCAST_TITLE, title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Declared final so the click listener below can read them.
		final Uri podcastUri = getArguments().getParcelable(ARG_PODCAST_URI);
		final String title = getArguments().getString(ARG_PODCAST_TITLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_unsubscribe_title);
		// The message string takes the title as its format argument.
		builder.setMessage(String.format(getString(R.string.dialog_unsubscribe_message), title));
		builder.setPositiveButton(R.string.dialog_unsubscribe_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent serviceIntent = new Intent(getActivity(), SubscriptionToggleIntentService.class);
				serviceIntent.setAction(SubscriptionToggleIntentService.SERVICE_ACTION_UNSUBSCRIBE);
				serviceIntent.putExtra(SubscriptionToggleIntentService.EXTRA_PODCAST_URI, podcastUri);
				serviceIntent.putExtra(SubscriptionToggleIntentService.EXTRA_PODCAST_TITLE, title);
				getActivity().startService(serviceIntent);
			}
		});
		// A null listener just dismisses the dialog.
		builder.setNegativeButton(R.string.dialog_cancel, null);
		return builder.create();
	}

}
