/*
 * Binds ride services to recycled rows, each showing the origin address, a payment label with an
 * amount, and the creation date. The amount is the voucher value when the payment mode is 2.
 * Otherwise it is the trip cost when that is positive, falling back to the voucher value. The
 * label comes from the payment mode code, except that assignment mode 1 combined with payment mode
 * 2 uses the label for code 7. The date is formatted to a string and then handed to Utils to
 * produce the displayed text.
 */
package com.mibenix.taxiseguro.taxsur.driver.adapter.service.accepted;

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

public class ServiceAcceptedListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<RideService> listData;

    public ServiceAcceptedListAdapter(Context context, ArrayList<RideService> listData) {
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
        // Only a new row inflates the layout and looks up its views; the holder is stored in the
        // tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_taxi_service_accepted, null);
            viewHolder = new ViewHolder();
            viewHolder.originAddressView = (TextView) convertView.findViewById(R.id.textViewOriginAddress);
            viewHolder.serviceInfoView = (TextView) convertView.findViewById(R.id.textViewServiceType);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.textViewDate);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.originAddressView.setText(listData.get(position).getOriginAddress());

        // This pattern turns the date into a string that stringDate2HumanDateString then reads
        // back, so the pattern and that method's input must stay in step.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int assignmentModeCode = listData.get(position).getServiceAssignmentModeCode();
        int serviceTypeCode = listData.get(position).getServiceTypeCode();
        int paymentModeCode = listData.get(position).getServicePaymentModeCode();
        double paymentValue = listData.get(position).getVoucherValue();
        double tripCost = listData.get(position).getTripCost();
        double companyValue = listData.get(position).getVoucherValueCompany();
        double driverValue = listData.get(position).getVoucherValueDriver();

        // The trip cost replaces the voucher value unless it is zero or negative.
        if (!(tripCost <= 0)) {
            paymentValue = tripCost;
        }

        String serviceType = Utils.servicePaymentMode2String(context, paymentModeCode);
        Date createdAt = listData.get(position).getCreatedAt();

        // Assignment mode 1 together with payment mode 2 replaces the label with the code-7 one;
        // payment mode 2 under any other assignment mode keeps its own label.
        if (assignmentModeCode == 1 && paymentModeCode == 2) {
            serviceType = Utils.servicePaymentMode2String(context, 7);
        }

        // Payment mode 2 always shows the voucher value, even when the trip cost is positive. For
        // example, a trip cost of 20 and a voucher of 15 shows 15, while payment mode 1 with the
        // same values shows 20.
        if (listData.get(position).getServicePaymentModeCode() == 2) {
            viewHolder.serviceInfoView.setText(serviceType + ": $" + Utils.double2Currency(listData.get(position).getVoucherValue()));
        } else {
            viewHolder.serviceInfoView.setText(serviceType + ": $" + Utils.double2Currency(paymentValue));
        }
        // If createdAt is null, format() throws and the exception is caught. The recycled row then
        // shows no date rather than the one of its previous item.
        try {
            viewHolder.dateView.setText(Utils.stringDate2HumanDateString(String.valueOf(sdf.format(createdAt)), 1).toUpperCase());
        } catch (Exception ex) {
            viewHolder.dateView.setText("");
            ex.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the three TextViews of one row, so a recycled row can be refilled without searching
     * its view tree again.
     */
    static class ViewHolder {
        TextView originAddressView;
        TextView serviceInfoView;
        TextView dateView;
    }
}
