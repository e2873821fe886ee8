package net.zensalor.android.yapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.zensalor.android.yapp.R;

/**
 * A grid with an empty message in its place while it has nothing to show. The layout also holds
 * the buttonShowSuggested button, hidden, for subclasses to use.
 */
public abstract class YAPPGridFragment extends Fragment {

	private GridView mGridView;
	private TextView mTextViewEmpty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_grid, container, false);
		mGridView = (GridView) v.findViewById(R.id.gridView);
		mTextViewEmpty = (TextView) v.findViewById(R.id.textViewEmpty);
		mTextViewEmpty.setText(getEmptyMessage());
		return v;

	}

	public abstract String getEmptyMessage();

	public GridView getGridView() {
		return mGridView;
	}

	public ListAdapter getGridAdapter() {
		return mGridView.getAdapter();
	}

	public void setGridAdapter(ListAdapter adapter) {
		mGridView.setAdapter(adapter);
		checkGrid();
	}

	/**
	 * Shows the empty message when there is no adapter or it has no items, the grid otherwise.
	 */
	public void checkGrid() {
		ListAdapter adapter = getGridAdapter();
		if (adapter == null || adapter.isEmpty()) {
			onShowEmpty();
		} else {
			onShowGrid();
		}
	}

	protected void onShowEmpty() {
		mGridView.setVisibility(View.GONE);
		mTextViewEmpty.setVisibility(View.VISIBLE);
	}

	protected void onShowGrid() {
		mTextViewEmpty.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
	}

}
