/*
 * Backs an expandable list of categories. groups holds the group names, and children is a parallel
 * list whose i-th entry holds the Child rows of groups.get(i), so every getter just indexes both
 * lists by position. addItem keeps the two lists the same length. The adapter keeps the lists it
 * is given, not copies, so changes the caller makes to them show up here. Each row view is
 * inflated anew. A child row gets a CheckUpdateListener that toggles its Child, has the
 * CategoryChooserActivity recount and redraws the list.
 */
package mk.itzone.util.listadapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import mk.itzone.quizlib.CategoryChooserActivity;
import mk.itzone.quizlib.R;
import mk.itzone.util.Child;
import mk.itzone.util.QuizSettings;

/**
 * Groups the categories by their group name; children holds the Child list of each group, in the
 * order of groups.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    Context ctx;
    private ArrayList<String> groups;
    /**
     * Public, so code outside the adapter can read or change the rows. It must keep one inner list
     * per group name, in the same order as groups.
     */
    public ArrayList<ArrayList<Child>> children;

    public ExpandableListAdapter(Context ctx, ArrayList<String> groups, ArrayList<ArrayList<Child>> children) {
        this.ctx = ctx;
        this.groups = groups;
        this.children = children;
    }

    /**
     * Files the child under its group, adding the group when it is new.
     */
    public void addItem(Child child) {
        Log.i(QuizSettings.APP_NAME, "addItem" + child);
        // contains compares group names with equals. A new name is appended to both lists together
        // so the indices stay aligned. For example, with groups [Europe], a child of group Asia
        // makes groups [Europe, Asia] and adds an empty list at index 1, which then receives the
        // child.
        if (!groups.contains(child.getGroup())) {
            groups.add(child.getGroup());
            children.add(new ArrayList<Child>());
        }
        // indexOf returns the first match, and the check above keeps names unique, so this finds
        // the one list for the group.
        children.get(groups.indexOf(child.getGroup())).add(child);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The id is the position within its group, so the children of different groups can share an
     * id.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {return true;}

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with false applies the parent's layout params without attaching the
        // row. convertView is never reused, so every call builds a fresh view.
        View rowView = inflater.inflate(R.layout.group_layout, parent, false);
        TextView tvGroup = (TextView) rowView.findViewById(R.id.tvGroup);
        tvGroup.setText(groups.get(groupPosition));
        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Child child = children.get(groupPosition).get(childPosition);

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.child_layout, parent, false);

        CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);
        TextView categoryName = (TextView) rowView.findViewById(R.id.categoryName);
        TextView categoryCount = (TextView) rowView.findViewById(R.id.categoryCount);

        // The checkbox is set from the Child each time the row is drawn, so it follows the flag
        // after notifyDataSetChanged.
        checkbox.setChecked(child.isChecked());
        categoryName.setText(child.getName());
        categoryCount.setText(String.valueOf(child.getQuiz_count()));

        // The same listener is set on the checkbox and on the whole row, so a tap anywhere on the
        // row toggles the child once.
        CheckUpdateListener checkUpdateListener = new CheckUpdateListener(ctx, child);
        checkbox.setOnClickListener(checkUpdateListener);
        rowView.setOnClickListener(checkUpdateListener);
        return rowView;
    }

    /**
     * Clicking toggles the Child's checked flag, and the ctx given here must be a
     * CategoryChooserActivity.
     */
    private final class CheckUpdateListener implements View.OnClickListener {
        private final Child child;
        /**
         * Cast to CategoryChooserActivity on every click; a different Context fails with
         * ClassCastException there.
         */
        private final Context ctx;

        private CheckUpdateListener(Context ctx, Child child) {
            this.child = child;
            this.ctx = ctx;
        }

        @Override
        public void onClick(View v) {
            // The flag is flipped first so update_Counters reads the new state, and the list is
            // then told to redraw.
            child.setChecked(!child.isChecked());
            ((CategoryChooserActivity) ctx).update_Counters();
            notifyDataSetChanged();
        }
    }
}
