/*
 * Shows a list of DNS entries in a RecyclerView, one row per DNSDataModel with its name and two
 * IPv4 and two IPv6 addresses, and sends taps on a row's edit and delete icons to a
 * CustomDnsItemClickListener. The constructor keeps the caller's list itself rather than a copy,
 * so the caller changes that list and then notifies the adapter. Each row binds from the list by
 * position. Both icon taps play the same push animation before calling back with the row's
 * position.
 */
package mobi.brivazo.dnschanger.rs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.brivazo.dnschanger.rs.R;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;

public class CustomDnsAdapter extends RecyclerView.Adapter<CustomDnsAdapter.DnsListViewHolder> {

    /**
     * The constructor replaces this with the caller's list, so the empty list is never used; if
     * the caller passes null, getItemCount returns 0.
     */
    ArrayList<DNSDataModel> array_dns_data = new ArrayList<>();
    Context mContext;
    CustomDnsItemClickListener onRecyclerItemClick;
    /**
     * Loaded once from R.anim.view_push and shared by every edit and delete icon.
     */
    Animation push_animation;
    /**
     * Holds the item bound most recently; nothing reads it between binds.
     */
    DNSDataModel dns_data;

    public CustomDnsAdapter(Context ctx, ArrayList<DNSDataModel> arrayList, CustomDnsItemClickListener customDnsItemClickListener) {
        this.mContext = ctx;
        this.array_dns_data = arrayList;
        this.onRecyclerItemClick = customDnsItemClickListener;
        push_animation = AnimationUtils.loadAnimation(ctx, R.anim.view_push);
    }

    @Override
    public int getItemCount() {
        if (array_dns_data != null) {
            return array_dns_data.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(DnsListViewHolder holder, final int position) {
        dns_data = array_dns_data.get(position);

        String name = dns_data.getDnsName().trim();
        String v41 = dns_data.getDnsAddress().trim();
        String v42 = dns_data.getSecondDnsAddress().trim();
        String v61 = dns_data.getDnsV6address().trim();
        String v62 = dns_data.getSecondDnsV6address().trim();

        holder.txt_dns_name.setText(name);
        holder.txt_dns_v4_1.setText(v41);
        holder.txt_dns_v4_2.setText(v42);
        holder.txt_dns_v6_1.setText(v61);
        holder.txt_dns_v6_2.setText(v62);

        holder.img_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position passed on is the one captured when this row was bound, not one
                // looked up at click time.
                view.startAnimation(push_animation);
                onRecyclerItemClick.onDNSUpdate(position);
            }
        });

        holder.img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                onRecyclerItemClick.onDNSDelete(position);
            }
        });
    }

    @Override
    public DnsListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.row_custom_dns, null);
        return new DnsListViewHolder(itemView);
    }

    public class DnsListViewHolder extends RecyclerView.ViewHolder {
        LinearLayout lin_main;
        TextView txt_dns_name, txt_dns_v4_1, txt_dns_v4_2, txt_dns_v6_1, txt_dns_v6_2;
        ImageView img_edit, img_delete;

        public DnsListViewHolder(View view) {
            super(view);
            lin_main = view.findViewById(R.id.llView);
            txt_dns_name = view.findViewById(R.id.row_custom_dns_name);
            txt_dns_v4_1 = view.findViewById(R.id.row_custom_dns_v4_1);
            txt_dns_v4_2 = view.findViewById(R.id.row_custom_dns_v4_2);
            txt_dns_v6_1 = view.findViewById(R.id.row_custom_dns_v6_1);
            txt_dns_v6_2 = view.findViewById(R.id.row_custom_dns_v6_2);
            img_edit = view.findViewById(R.id.row_custom_img_edit);
            img_delete = view.findViewById(R.id.row_custom_img_delete);
        }

    }

    public interface CustomDnsItemClickListener {
        public void onDNSUpdate(int pos);

        public void onDNSDelete(int pos);
    }
}
