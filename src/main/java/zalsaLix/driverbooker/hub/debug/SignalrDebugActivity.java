/*
 * Shows a live list of SignalR client log lines for debugging. In onCreate a row-colouring adapter
 * is built, then a Logger subscriber is registered with the shared hub logger. Each log call is
 * posted to the UI thread and appended as "level initial:time:message". The subscriber is removed
 * again in onDestroy, so it is attached only while the activity exists.
 */
package zalsaLix.driverbooker.hub.debug;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalsaLix.driver.R;
import zalsaLix.driverbooker.hub.HubConnectionHolder;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;

public class SignalrDebugActivity extends ListActivity {
    private ArrayAdapter<String> mAdapter;
    private Logger subscriber;
    /**
     * Only used inside the UI-thread runnable below, so it is never shared across threads.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new ArrayAdapter<String>(this, R.layout.activity_signalr_debug_list_item) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.activity_signalr_debug_list_item, null);

                // The first character of each line is the log level's initial (see the add call
                // below). Red marks lines starting with "C". The gps check runs second, so a line
                // matching both tests ends up blue.
                if (mAdapter.getItem(position).startsWith("C"))
                    rowView.setBackgroundColor(Color.RED);
                if (mAdapter.getItem(position).contains("gps"))
                    rowView.setBackgroundColor(Color.BLUE);

                TextView debug_text = (TextView) rowView.findViewById(R.id.debug_line);
                debug_text.setText(mAdapter.getItem(position));
                return rowView;
            }
        };


        subscriber = new Logger() {
            @Override
            public void log(final String s, final LogLevel logLevel) {
                // ArrayAdapter and its ListView have to be changed on the UI thread, so each log
                // line is posted there rather than added on the logging thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: level INFORMATION at 14:03:07 with message "connected" is added
                        // as "I:14:03:07:connected".
                        mAdapter.add(logLevel.name().substring(0, 1) + ":" + sdf.format(new Date()) + ":" + s);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        // This registration is paired with removeSubscriber in onDestroy; without that, the shared
        // logger would keep calling into this activity after it is gone.
        HubConnectionHolder.getLogger().addSubscriber(subscriber);

        setListAdapter(mAdapter);
    }

    /**
     * Clicking a log row does nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HubConnectionHolder.getLogger().removeSubscriber(subscriber);
    }
}
