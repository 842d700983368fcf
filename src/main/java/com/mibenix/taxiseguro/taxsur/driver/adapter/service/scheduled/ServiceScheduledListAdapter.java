/*
 * Binds ride services to recycled rows, each showing the origin address, the passenger's full
 * name, a payment label and a date. When the dispatch mode is 2, the date is the schedule date,
 * and payment mode 2 shows the label for code 7. For any other dispatch mode, the date is the
 * finish time and the label follows the payment mode code as it is. A null date shows "-". As with
 * the other adapter, the date is formatted to a string and then passed to Utils for display.
 */
package com.mibenix.taxiseguro.taxsur.driver.adapter.service.scheduled;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.R;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.model.RideService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ServiceScheduledListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<RideService> listData;

    public ServiceScheduledListAdapter(Context context, ArrayList<RideService> listData) {
        this.context = context;
        this.listData = listData;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A new row inflates its layout and caches its four TextViews in the holder stored in the
        // tag; a recycled row just reads that holder back.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_taxi_service_scheduled, null);
            viewHolder = new ViewHolder();
            viewHolder.originAddressView = (TextView) convertView.findViewById(R.id.textViewOriginAddress);
            viewHolder.passengerNameView = (TextView) convertView.findViewById(R.id.textViewPassengerName);
            viewHolder.serviceTypeView = (TextView) convertView.findViewById(R.id.textViewServiceType);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.textViewDate);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.originAddressView.setText(listData.get(position).getOriginAddress());

        // This pattern uses slashes, unlike the dashed pattern in the accepted-services adapter,
        // and stringDate2HumanDateString reads the string it produces.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Java string concatenation prints a null first or last name as "null".
        viewHolder.passengerNameView.setText(listData.get(position).getClientName() + " " + listData.get(position).getClientLastname());
        int assignmentModeCode = listData.get(position).getServiceAssignmentModeCode();
        int dispatchModeCode = listData.get(position).getServiceDispatchModeCode();
        int serviceTypeCode = listData.get(position).getServiceTypeCode();
        int paymentModeCode = listData.get(position).getServicePaymentModeCode();
        String serviceType = Utils.servicePaymentMode2String(context, paymentModeCode);

        // The current time is kept only if the getter below throws. Whenever a getter returns, its
        // value replaces this one, even when that value is null.
        Date itemDate = new Date();
        if (dispatchModeCode == 2) {

            // The code-7 label applies only to scheduled dispatch (mode 2); a finished service
            // with payment mode 2 keeps its own payment label.
            if (paymentModeCode == 2) {
                serviceType = Utils.servicePaymentMode2String(context, 7);
            }

            try {
                itemDate = listData.get(position).getScheduleDate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                itemDate = listData.get(position).getFinishedAt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        viewHolder.serviceTypeView.setText(serviceType);

        // Without this check, format would throw for a service that has no schedule or finish
        // date, so such rows show "-".
        if (itemDate != null) {
            viewHolder.dateView.setText(Utils.stringDate2HumanDateString(String.valueOf(sdf.format(itemDate)), 1).toUpperCase());
        } else {
            viewHolder.dateView.setText("-");
        }

        return convertView;
    }

    /**
     * Caches the four TextViews of one row, so rebinding a recycled row needs no view lookups.
     */
    static class ViewHolder {
        TextView originAddressView;
        TextView passengerNameView;
        TextView serviceTypeView;
        TextView dateView;
    }
}
