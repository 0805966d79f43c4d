package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callania.metronomewifi.R;
import com.evnoza.arnold.framework.utils.MacUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the found groups to the rows of the group list. The selection is kept as the selected
 * group's MAC, so it follows its group when the list changes; the joined group's row tells that
 * it is joined, or playing while the tick source is the network.
 */
public class GroupsAdapter extends BaseAdapter
{
    public final LayoutInflater inflater;
    public final List<GroupManager.ServiceRecord> records;
    public String selectedMac;
    public String joinedMac;
    public boolean networkTickSource;

    public GroupsAdapter(final Context context)
    {
        this.inflater = LayoutInflater.from(context);
        this.records = new ArrayList<>();
    }

    /**
     * Copies the given records, so later changes of the given list show only after the next call.
     */
    public void setRecords(final List<GroupManager.ServiceRecord> records)
    {
        this.records.clear();
        this.records.addAll(records);
    }

    public void setSelectedMac(final String selectedMac)
    {
        this.selectedMac = selectedMac;
    }

    public void setJoinedMac(final String joinedMac)
    {
        this.joinedMac = joinedMac;
    }

    public void setNetworkTickSource(final boolean networkTickSource)
    {
        this.networkTickSource = networkTickSource;
    }

    /**
     * @return position of the selected group, or -1 if no listed group is selected.
     */
    public int getSelectedPosition()
    {
        for (int i = 0; i < records.size(); i++) {
            if (MacUtils.isEqual(selectedMac, records.get(i).mac)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the group at the given position; a position outside the list (-1) clears the
     * selection.
     */
    public void setSelectedPosition(final int position)
    {
        GroupManager.ServiceRecord record = (GroupManager.ServiceRecord) getItem(position);
        selectedMac = (record != null) ? record.mac : null;
    }

    /**
     * @return the selected group, or {@code null}.
     */
    public GroupManager.ServiceRecord getSelectedRecord()
    {
        return (GroupManager.ServiceRecord) getItem(getSelectedPosition());
    }

    @Override
    public int getCount()
    {
        return records.size();
    }

    @Override
    public Object getItem(final int position)
    {
        if (position < 0 || position >= records.size())
            return null;

        return records.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View view = (convertView != null ? convertView :
                inflater.inflate(R.layout.list_item_group, parent, false));

        GroupManager.ServiceRecord record = records.get(position);
        TextView nameView = (TextView) view.findViewById(R.id.text_view_group_item_name);
        TextView stateView = (TextView) view.findViewById(R.id.text_view_group_item_state);
        boolean joined = MacUtils.isEqual(joinedMac, record.mac);

        nameView.setText(record.buddyName);
        if (joined) {
            int state = networkTickSource ? R.string.group_state_playing
                    : R.string.group_state_joined;
            stateView.setText(state);
            stateView.setVisibility(View.VISIBLE);
        } else {
            stateView.setVisibility(View.GONE);
        }
        // The row's background is a selector that marks the activated (selected) row.
        view.setActivated(position == getSelectedPosition());

        return view;
    }
}
