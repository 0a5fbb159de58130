/*
 * Binds each Apk to a row showing its name, version and icon, plus a checkbox whose clicks this
 * adapter handles itself. A click writes the checkbox state back into the Apk and adds it to, or
 * drops it from, a selection list that callers read through getSelectedItems.
 */
package com.lanrelia.apkinstaller;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ApkAdapter extends ArrayAdapter<Apk> implements View.OnClickListener {

    /**
     * Same list the superclass was given, so getView reads the rows the adapter counts.
     */
    private ArrayList<Apk> items;
    /**
     * Holds no two equal entries, since onClick checks contains before adding.
     */
    private ArrayList<Apk> selectedItems = new ArrayList<Apk>();

    public ApkAdapter(Context context, int textViewResourceId, ArrayList<Apk> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            // inflate the layout
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.apk_row, null);

        }

        Apk p = items.get(position);
        if (p != null) {
            TextView t = v.findViewById(R.id.textRow);
            TextView t2 = v.findViewById(R.id.versionRow);
            ImageView i = v.findViewById(R.id.thumbnailRow);

            CheckBox chk = v.findViewById(R.id.chkRow);
            chk.setBackgroundColor(Color.WHITE);
            // set the tag so we can identify the correct row in the listener
            chk.setChecked(p.isSelected());
            chk.setTag(p);
            // set the listener
            chk.setOnClickListener(this);

            if (t != null) {
                Log.e("apki", "nombre: " + p.getName());
                t.setText(p.getName());
            }
            if (t2 != null) {
                t2.setText(p.getVersion());
            }
            if (i != null) {
                i.setImageDrawable(p.getIcon());
            }
        }

        return v;
    }

    // the click listener for ListView checkbox
    public void onClick(View v) {
        CheckBox chk = (CheckBox) v;
        Apk apk = (Apk) v.getTag();
        // The Apk's own flag and the selection list are updated together, so both agree after
        // every click.
        apk.setSelected(chk.isChecked());

        if (chk.isChecked()){
            if (!selectedItems.contains(apk))
                selectedItems.add(apk);
        }else{
            if (selectedItems.contains(apk))
                selectedItems.remove(apk);
        }
    }

    public ArrayList<Apk> getSelectedItems(){
        // Returns the live list, so later clicks change what a caller already holds.
        return selectedItems;
    }
}
