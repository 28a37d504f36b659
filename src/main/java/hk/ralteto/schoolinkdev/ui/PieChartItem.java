/*
 * Supplies one cell of a chart grid: a vertical stack of a title, a 120 dp pie and a percentage
 * text. The stack is built once per recycled view and refilled from the report and the chart data
 * on every getView call.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

/**
 * A course group's attendance pie (punctual against the rest) with the course unit code above it
 * and the current percentage below, built from one report of /api/getAttendanceReport.
 */
public class PieChartItem extends ChartItem {

    public final JsonObject report;

    public PieChartItem(PieData chartData, Context context, JsonObject report) {
        super(chartData);
        this.report = report;
    }

    @Override
    public int getItemType() {
        // The view type is what lets a recycled convertView be assumed to carry a ViewHolder tag
        // below.
        return TYPE_PIECHART;
    }

    @Override
    public View getView(int position, View convertView, Context context) {
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = dip(context, 8);
            layout.setPadding(padding, padding, padding, padding);

            holder = new ViewHolder();
            holder.title = new TextView(context);
            holder.title.setGravity(Gravity.CENTER);
            holder.chart = new PieChart(context);
            holder.percentage = new TextView(context);
            holder.percentage.setGravity(Gravity.CENTER);
            layout.addView(holder.title);
            layout.addView(holder.chart, new LinearLayout.LayoutParams(dip(context, 120), dip(context, 120)));
            layout.addView(holder.percentage);
            // Kept in the tag so a recycled cell can be refilled without walking its children.
            layout.setTag(holder);
            convertView = layout;
        } else {
            // Assumes convertView was built by this method; a view with any other tag would fail
            // the cast.
            holder = (ViewHolder) convertView.getTag();
        }

        // Filled on both paths, so a reused cell never shows the previous report; a
        // currentPercentage of "87.5" shows as "87.5%".
        holder.title.setText(APIHelper.getStringValue(report.get("courseUnitCode")));
        holder.chart.setData(chartData);
        holder.percentage.setText(APIHelper.getStringValue(report.get("currentPercentage")) + "%");
        return convertView;
    }

    private static int dip(Context context, float value) {
        // Truncates to whole pixels; 120 dp at density 2 is 240 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static class ViewHolder {
        public TextView title;
        public PieChart chart;
        public TextView percentage;
    }
}
