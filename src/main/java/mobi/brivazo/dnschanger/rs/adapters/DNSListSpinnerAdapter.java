/*
 * Supplies the rows of a Spinner that lists DNS entries by name, one row per DNSDataModel in the
 * constructor's list, and uses the same row layout for the closed spinner and for its dropdown.
 */
package mobi.brivazo.dnschanger.rs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.brivazo.dnschanger.rs.R;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;

public class DNSListSpinnerAdapter extends ArrayAdapter {

    ArrayList<DNSDataModel> array_dns_data = new ArrayList<>();
    Context mContext;
    protected DNSDataModel dns_data;


    public DNSListSpinnerAdapter(Context ctx, int spinnerId, ArrayList<DNSDataModel> arrayList) {
        // The base ArrayAdapter gets no items, so getCount and getView read from array_dns_data
        // instead of the superclass's own list.
        super(ctx, spinnerId);
        this.mContext = ctx;
        this.array_dns_data = arrayList;
    }

    @Override
    public int getCount() {
        return array_dns_data.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder holder = new SpinnerViewHolder();
        // A recycled view already carries its SpinnerViewHolder as its tag, so the TextView lookup
        // runs only when a row is first inflated.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.row_spinner_dns_list, parent, false);
            holder.txt_name = convertView.findViewById(R.id.row_spinner_txt_name);
            convertView.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) convertView.getTag();
        }

        dns_data = array_dns_data.get(position);

        String name = dns_data.getDnsName().trim();

        holder.txt_name.setText(name);
        return convertView;
    }

    private static class SpinnerViewHolder {
        TextView txt_name;
    }
}
