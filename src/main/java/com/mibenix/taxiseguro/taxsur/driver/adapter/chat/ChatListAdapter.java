/*
 * Turns a list of chat messages into list rows. Messages the driver sent use the right-hand
 * layout, and all others use the left-hand one. Each row shows the text and a label made of the
 * sender's name and a timestamp. The timestamp is the time-only form when the message is from
 * today and the date form otherwise, which is decided by the isSameDay helpers.
 */
package com.mibenix.taxiseguro.taxsur.driver.adapter.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.R;
import com.mibenix.taxiseguro.taxsur.driver.library.Utils;
import com.mibenix.taxiseguro.taxsur.driver.model.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list is kept as passed, not copied, so getCount and getView always read its current
     * contents.
     */
    private List<Message> messagesItems;

    public ChatListAdapter(Context context, List<Message> messagesItems) {
        this.context = context;
        this.messagesItems = messagesItems;
    }

    /**
     * Compares ERA, YEAR and DAY_OF_YEAR, so the time of day is ignored.
     * Null arguments throw instead of returning false.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        } else {
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * Both dates go into Calendars in the default time zone before the Calendar overload compares
     * them. For example, 23:30 and 00:10 of the next day count as different days.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null){
            throw new IllegalArgumentException("The dates must not be null");
        } else {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return isSameDay(cal1, cal2);
        }
    }

    @Override
    public int getCount() {
        return messagesItems.size();
    }

    @Override
    public Object getItem(int position) {
        return messagesItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift when messages are inserted before a row.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call, so the layout always
        // matches isSelf for this position and never comes from a recycled row of the other side.
        Message record = messagesItems.get(position);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // The receiver or the sender view is inflated according to who sent the message.
        if (messagesItems.get(position).isSelf()) {
            view = layoutInflater.inflate(R.layout.list_item_message_right, null);
        } else {
            view = layoutInflater.inflate(R.layout.list_item_message_left, null);
        }

        TextView lblFrom = (TextView) view.findViewById(R.id.lblMsgFrom);
        TextView txtMsg = (TextView) view.findViewById(R.id.txtMsg);

        // The creation date must not be null, because isSameDay throws IllegalArgumentException
        // for a null date.
        Date messageDate = record.getCreatedAt();
        Date today = new Date();

        String messageTime = Utils.date2HumanDateString(messageDate, 2).toUpperCase();
        // The mode-2 string is already computed, and it is kept for today's messages; older
        // messages switch to the mode-1 string. Both are upper-cased.
        String date = isSameDay(messageDate, today) ? messageTime : Utils.date2HumanDateString(messageDate, 1).toUpperCase();

        txtMsg.setText(record.getMessage());
        // The label has the form "Name (STAMP)".
        lblFrom.setText(record.getFromName() + " (" + date + ")");

        return view;
    }

}
