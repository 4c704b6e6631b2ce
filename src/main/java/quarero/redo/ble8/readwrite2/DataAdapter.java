/*
 * Feeds a list of Receive entries to an Android list view, one row per entry showing its content
 * and a time of day. Rows are recycled: a ViewHolder caches each row's two text views in the row's
 * tag, so a reused row skips the view lookups.
 */
package quarero.redo.ble8.readwrite2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DataAdapter extends BaseAdapter {

    private ArrayList<Receive> list;
    private Context context;

    /**
     * Shows only hour, minute and second on a 24-hour clock, e.g. 14:05:09, so the calendar day of
     * an entry is not visible.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public DataAdapter(ArrayList<Receive> list, Context c) {
        this.list = list;
        this.context = c;
    }

    @Override
    public int getCount() {
        // The list is read live through this reference, so rows reflect whatever the list holds
        // when the view redraws.
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = null;
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            // With no parent passed, layout attributes on the row layout's root element are not
            // applied.
            v = LayoutInflater.from(context).inflate(R.layout.item_content, null, false);
            viewHolder.content = v.findViewById(R.id.tv_content);
            viewHolder.date = v.findViewById(R.id.tv_date);
            //将viewHolder与View进行绑定
            v.setTag(viewHolder);
        } else {
            v = view;
            //找到v实例然后获取绑定在上面的viewHolder
            viewHolder = (ViewHolder) v.getTag();
        }
        Receive rec = (Receive) getItem(i);
        viewHolder.content.setText(rec.content);
        viewHolder.date.setText(sdf.format(rec.date));
        return v;
    }

    private class ViewHolder {
        TextView content;
        TextView date;
    }
}
