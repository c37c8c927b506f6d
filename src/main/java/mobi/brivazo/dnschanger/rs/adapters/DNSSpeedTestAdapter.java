/*
 * Shows DNS speed-test results in a RecyclerView, one row per SpeedTestData with its ping value,
 * name and two addresses, plus a button labelled either active or use-it. The active state comes
 * from the selected DNS stored through AppPref. It is read in the constructor and again whenever
 * selectedDns is called, and each of these reads redraws every row. A tap on a row's button goes
 * to the listener with the row's current adapter position.
 */
package mobi.brivazo.dnschanger.rs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.brivazo.dnschanger.rs.R;
import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;
import mobi.brivazo.dnschanger.rs.model.SpeedTestData;

public class DNSSpeedTestAdapter extends RecyclerView.Adapter<DNSSpeedTestAdapter.DnsListViewHolder> {

    ArrayList<SpeedTestData> array_speed_test_data = new ArrayList<>();
    Context mContext;
    OnRecyclerItemClickListener onRecyclerItemClick;
    /**
     * Selection read from AppPref; getSelectedDns returns an empty model instead of null when Gson
     * yields nothing.
     */
    DNSDataModel dns_data;
    protected SpeedTestData mModel;

    public DNSSpeedTestAdapter(Context ctx, ArrayList<SpeedTestData> arrayList, OnRecyclerItemClickListener listener) {
        this.mContext = ctx;
        this.array_speed_test_data = arrayList;
        this.onRecyclerItemClick = listener;
        selectedDns();
    }

    @Override
    public int getItemCount() {
        if (array_speed_test_data != null) {
            return array_speed_test_data.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(DnsListViewHolder holder, final int position) {
        mModel = array_speed_test_data.get(position);

        // Each getter must return a non-null string because every value is trimmed before display.
        String pingValue = mModel.getPingValueMs().trim();
        String dnsName = mModel.getDnsName().trim();
        String dnsAddress = mModel.getDnsAddress().trim();
        String secondDnsAddress = mModel.getSecondDnsAddress().trim();

        holder.txt_ping_value.setText(pingValue);
        holder.txt_dns_name.setText(dnsName);
        holder.txt_dns_1.setText(dnsAddress);
        holder.txt_dns_2.setText(secondDnsAddress);

        // A match with the stored selection gives the active label and background, and any other
        // case gives the use-it style. Both branches set both values, so a recycled row never
        // keeps the look of its previous item.
        if (dns_data != null && dns_data.equals(array_speed_test_data.get(position))) {
            holder.txt_use.setText(mContext.getString(R.string.lbl_active));
            holder.rel_use_it.setBackgroundResource(R.drawable.active_button_selector);
        } else {
            holder.txt_use.setText(mContext.getString(R.string.usetIt));
            holder.rel_use_it.setBackgroundResource(R.drawable.menu_button_selector);
        }
    }

    @Override
    public DnsListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.row_dns_speed_test, null);
        return new DnsListViewHolder(itemView);
    }

    public class DnsListViewHolder extends RecyclerView.ViewHolder {
        /**
         * These initializers run after super(view) has set itemView, so each lookup finds its view
         * in the row being created.
         */
        RelativeLayout rel_main = itemView.findViewById(R.id.row_speed_rel_main);
        TextView txt_ping_value = itemView.findViewById(R.id.row_speed_txt_ping_value);
        TextView txt_dns_name = itemView.findViewById(R.id.row_speed_txt_dns_name);
        TextView txt_dns_1 = itemView.findViewById(R.id.row_speed_txt_dns_1);
        TextView txt_dns_2 = itemView.findViewById(R.id.row_speed_txt_dns_2);
        RelativeLayout rel_use_it = itemView.findViewById(R.id.row_speed_rel_use);
        TextView txt_use = itemView.findViewById(R.id.row_speed_txt_use);

        public DnsListViewHolder(View view) {
            super(view);
            rel_use_it.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, so it reflects moves since binding.
                    // It is RecyclerView.NO_POSITION (-1) while the row's position is unknown, for
                    // example just after removal.
                    onRecyclerItemClick.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Call this after the stored selection changes so that the active labels follow the new
     * selection.
     */
    public void selectedDns() {
        dns_data = AppPref.getSelectedDns(mContext);
        notifyDataSetChanged();
    }

    public interface OnRecyclerItemClickListener {
        public void onItemClick(int pos);
    }
}
