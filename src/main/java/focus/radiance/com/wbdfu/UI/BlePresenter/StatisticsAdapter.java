/*
 * Shows the device statistics JSON array as a RecyclerView list with one row per entry. Each row
 * shows the entry's ADDRESS, a status text and colour chosen from its STATUS code, and a counter
 * button numbered from 1. The array is read at bind time, so the row count and contents follow
 * what it holds whenever the list binds.
 */
package focus.radiance.com.wbdfu.UI.BlePresenter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import focus.radiance.com.wbdfu.Common.Protocol;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.BleConnection.DeviceDfuStatus;

import org.json.JSONArray;
import org.json.JSONException;

public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.ViewHolder> {
    private String TAG = getClass().getSimpleName();
    /**
     * Entries are JSON objects with ADDRESS and STATUS fields; the array passed in is stored as it
     * is, not copied.
     */
    private JSONArray mDevices;
    /**
     * Supplies the strings, colours and drawables used when binding rows.
     */
    private MainActivity mainActivity;

    StatisticsAdapter(MainActivity mainActivity, JSONArray deviceStatistics) {
        this.mainActivity = mainActivity;
        this.mDevices = deviceStatistics;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; passing parent
        // still applies its layout parameters.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StatisticsAdapter.ViewHolder holder, int position) {
        // When the entry can't be read, mac stays null and status stays 0. ADDRESS is read first,
        // so a missing ADDRESS also leaves status at 0 even if STATUS is present, while a bad
        // STATUS still leaves the address shown.
        String mac = null;
        int status = 0;
        try {

            mac = mDevices.getJSONObject(position).getString(DeviceDfuStatus.ADDRESS);
            status = mDevices.getJSONObject(position).getInt(DeviceDfuStatus.STATUS);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A null mac shows the R.string.mac_not text after the label.
        holder.tvMac.setText(mainActivity.getString(R.string.mac_) + " " + (mac != null ? mac : mainActivity.getString(R.string.mac_not)));
        // Codes 1 to 3 are ignored outcomes shown in orange with a reason; 4 is passed in green; 0
        // and other codes clear what a recycled row showed before, with a grey counter.
        switch (status) {
            case 0:
            default:
                holder.tvStatus.setText("");
                holder.tvReason.setVisibility(View.GONE);
                // Sets a plain colour where the other codes set a drawable, so any drawable
                // background from a recycled row is replaced.
                holder.btnCounter.setBackgroundColor(mainActivity.getResources().getColor(R.color.grey));
                break;
            case Protocol.MODEL_ERROR:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.ignored));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason_) + " " + mainActivity.getString(R.string.model_not_match));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));
                break;
            case Protocol.VERSION_ERROR:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.ignored));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason_) + " " + mainActivity.getString(R.string.device_already_updated));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));
                break;
            case Protocol.VERSION_SAME:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.ignored));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason_) + " " + mainActivity.getString(R.string.firmware_same));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));
                break;
            // The reason line is hidden for a pass, so text from an earlier binding of this row
            // isn't shown.
            case Protocol.SUCCESS:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.passed));
                holder.tvReason.setVisibility(View.GONE);
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.green));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_green));
                break;
        }
        // Set after the switch so every status path gets it; the number is the 1-based position,
        // e.g. the entry at index 2 shows 3.
        holder.btnCounter.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        // Reads the array length on each call, so entries later added to the same array are
        // counted.
        return mDevices.length();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    /**
     * Looks up the row's four views once per inflated row, so binding a recycled row needs no new
     * lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMac, tvStatus, tvReason;
        Button btnCounter;

        ViewHolder(View itemView) {
            super(itemView);
            tvMac = itemView.findViewById(R.id.tvMac);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvReason = itemView.findViewById(R.id.tvReason);
            btnCounter = itemView.findViewById(R.id.btnCounter);
        }
    }
}
