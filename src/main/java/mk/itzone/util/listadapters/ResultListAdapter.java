/*
 * Renders quiz results as list rows, each showing a username, a point total and a formatted
 * elapsed time. The adapter keeps its own reference to the list it hands to the base ArrayAdapter,
 * so addItem appends to the same list the base class reads. getView inflates a fresh row for each
 * position from that list. A nested click listener flips a Child's checked state, then asks the
 * hosting activity to refresh its counters.
 */
package mk.itzone.util.listadapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mk.itzone.quizlib.CategoryChooserActivity;
import mk.itzone.quizlib.R;
import mk.itzone.util.Child;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;

public class ResultListAdapter extends ArrayAdapter<QuizResult> {
    Context ctx;
	private ArrayList<QuizResult> children;




    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public ResultListAdapter(Context ctx, List<QuizResult> children) {
		super(ctx, R.layout.child_layout, children);
        this.ctx = ctx;
		// The base class was given this same list object, so this field and the adapter share one
		// list. Callers must pass an ArrayList, or this cast throws ClassCastException.
		this.children = (ArrayList<QuizResult>) children;

	}
    public void addItem(QuizResult it){
        Log.i(QuizSettings.APP_NAME,"addItem"+it);
        children.add(it);
    }

	@Override
    public View getView(int childPosition, View convertView, ViewGroup parent) {
        QuizResult child = children.get(childPosition);

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused. Passing parent with
        // attachToRoot false takes layout params from the parent without adding the row to it.
        View rowView= inflater.inflate(R.layout.results_child_layout, parent, false);

        TextView resultusername = (TextView) rowView.findViewById(R.id.resultusername);
        TextView resultpoints = (TextView) rowView.findViewById(R.id.resultpointsTextView);
        TextView resultseconds = (TextView) rowView.findViewById(R.id.resultseconds);
        ImageView view = (ImageView) rowView.findViewById(R.id.imagestar1View);

        resultusername.setText(child.getUsername());
        resultpoints.setText(String.valueOf(child.getPoints()));
        String time = QuizUtil.getStringTimeFromSeconds(child.getSeconds());
        resultseconds.setText(time);

        return rowView;
    }

	@Override
    public boolean hasStableIds() {return true;}

	private final class CheckUpdateListener implements View.OnClickListener {
		private final Child child;
		private final Context ctx;

		private CheckUpdateListener(Context ctx, Child child) {
			this.child = child;
			this.ctx = ctx;
		}

		@Override
        public void onClick(View v) {
			// Toggles the checked flag first, so the activity's counter update and the
			// notifyDataSetChanged redraw both see the new state.
			child.setChecked(!child.isChecked());
			((CategoryChooserActivity) ctx).update_Counters();
			notifyDataSetChanged();
		}
	}
}
