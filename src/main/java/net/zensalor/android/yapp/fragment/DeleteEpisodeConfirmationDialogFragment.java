/*
 * Asks the user to confirm deleting one episode or a batch of episodes, and on confirmation queues
 * the deletion on DeleteIntentService as wakeful work. Each getInstance factory stores one
 * argument shape: either a single episode URI with its title, or a list of episode URIs.
 * onCreateDialog tells the two apart by whether the single URI is present, and uses that to pick
 * the title, the message and the service extra. Cancelling queues nothing.
 */
package net.zensalor.android.yapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.ArrayList;
import java.util.Locale;

import net.zensalor.android.yapp.R;
import net.zensalor.android.yapp.service.DeleteIntentService;
import net.zensalor.android.yapp.util.BusProvider;

public class DeleteEpisodeConfirmationDialogFragment extends
		DialogFragment {

	/**
	 * These are the argument keys. A fragment built by a factory carries either the URI and title
	 * pair or the list.
	 */
	private static final String ARG_EPISODE_URI = "episode_uri";
	private static final String ARG_EPISODE_TITLE = "episode_title";
	private static final String ARG_EPISODE_LIST = "episode_list";

	public static DeleteEpisodeConfirmationDialogFragment getInstance(Uri episodeUri, String episodeTitle) {
		
		DeleteEpisodeConfirmationDialogFragment frag = new DeleteEpisodeConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_EPISODE_URI, episodeUri);
		args.putString(ARG_EPISODE_TITLE, episodeTitle);
		
		frag.setArguments(args);
		return frag;

	}
	
	public static DeleteEpisodeConfirmationDialogFragment getInstance(ArrayList<Uri> episodes) {
		
		DeleteEpisodeConfirmationDialogFragment frag = new DeleteEpisodeConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_EPISODE_LIST, episodes);
		
		frag.setArguments(args);
		return frag;

	}
	
	/**
	 * Registration is paired with onPause, so the bus holds this fragment only while it is
	 * resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Uri episodeUri = (Uri) getArguments().get(ARG_EPISODE_URI);
		String episodeTitle = getArguments().getString(ARG_EPISODE_TITLE);
		final ArrayList<Uri> episodeList = getArguments().getParcelableArrayList(ARG_EPISODE_LIST);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String dialogTitle, dialogMessage;
		// A non-null single URI selects the one-episode texts. Otherwise the list must be present
		// because its size fills the message: a list of 3 URIs passes 3 into the batch message
		// format.
		if( episodeUri != null ) {
			dialogTitle = getActivity().getString(R.string.dialog_delete_episode_title);
			dialogMessage = String.format(Locale.US, getActivity().getString(R.string.dialog_delete_episode_message), episodeTitle);
		} else {
			dialogTitle = getActivity().getString(R.string.dialog_delete_episodes_title);
			dialogMessage = String.format(Locale.US, getActivity().getString(R.string.dialog_delete_episodes_message), episodeList.size());
		}
		
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		
		
		builder.setPositiveButton(R.string.dialog_delete_episode_delete,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The extra keys are written as literals with the same text as
						// ARG_EPISODE_URI and ARG_EPISODE_LIST. Only the shape this dialog was
						// built with is sent.
						Intent serviceIntent = new Intent(getActivity(),
								DeleteIntentService.class);
						if( episodeUri != null ) {
							serviceIntent.putExtra("episode_uri",
									episodeUri);	
						} else {
							serviceIntent.putExtra("episode_list",
									episodeList);
						}
						// sendWakefulWork holds a wake lock until the service handles the intent,
						// so the deletion can finish even if the device would otherwise sleep.
						WakefulIntentService.sendWakefulWork(getActivity(),
								serviceIntent);

					}

				});

		// Nothing to do here, because the dialog dismisses itself after either button.
		builder.setNegativeButton(R.string.dialog_delete_episode_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Do nothing.

					}

				});

		return builder.create();
	}

}
