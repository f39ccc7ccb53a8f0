package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.CountryItem;

import java.util.List;

/**
 * Lists countries with flag and name, and colours the row whose code equals selectedCountry.
 */
public class CountryAdapter extends BaseAdapter {
    private Context context;
    private String selectedCountry;
    private List<CountryItem> countries;

    /**
     * This is the constructor which accepts the necessary data from an
     * external class.
     *
     * @param context          the activity context for this adapter
     * @param countries        the list of data items to process
     * @param selectedCountry  the country to highlight
     */
    public CountryAdapter(Context context, List<CountryItem> countries, String selectedCountry) {
        // set the instance data
        this.context = context;
        this.countries = countries;
        // May be null, in which case no row is highlighted. It is compared with
        // CountryItem.getCode(), not with the displayed name.
        this.selectedCountry = selectedCountry;
    }

    /**
     * This method accepts a position, and retrieves
     * a {@link CountryItem} to work with
     *
     * @param p the list position
     * @return the country item at that position
     */
    public CountryItem getCountry(int p) {
        // return the country item
        return countries.get(p);
    }

    @Override
    public int getCount() {
        // return the number of items
        return countries.size();
    }

    @Override
    public Object getItem(int p) {
        // return an item for this position
        return getCountry(p);
    }

    @Override
    public long getItemId(int p) {
        // return the item id
        return p;
    }

    @Override
    public View getView(int p, View cv, ViewGroup parent) {
        CountryViewHolder viewHolder;

        // we got a country item
        CountryItem country = getCountry(p);

        // for each view we return, we need to check for recycling, or make one
        if (cv == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            cv = inflater.inflate(R.layout.country_row, parent, false);

            // create viewholder, wrap views needing updates
            viewHolder = new CountryViewHolder();
            // These ids must exist in country_row. A missing one leaves a null field and fails at
            // the first setImageResource or setText.
            viewHolder.flag = (ImageView) cv.findViewById(R.id.iv_country_flag);
            viewHolder.name = (TextView) cv.findViewById(R.id.tv_country_name);
            cv.setTag(viewHolder);

        } else {
            // we're recycled, grab viewholder from tag
            viewHolder = (CountryViewHolder) cv.getTag();
        }

        // load flag and country name
        viewHolder.flag.setImageResource(country.getFlagResource());
        viewHolder.name.setText(country.getName());

        // set text color to highlight the selected country
        if (selectedCountry != null && selectedCountry.equals(country.getCode())) {
            // Both branches set a colour because a recycled row otherwise keeps the highlight of
            // the country it showed before.
            viewHolder.name.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorToolbar));
        } else {
            viewHolder.name.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
        }

        return cv;
    }

    /******************************************************************
     * This is the view holder class, which allows us
     * to keep references to the views we inflate
     ******************************************************************/
    private static class CountryViewHolder {
        ImageView flag;
        TextView name;
    }
}
