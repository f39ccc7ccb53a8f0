/*
 * Lets the user pick a country from a dialog list, saves the pick in shared preferences and
 * notifies the host activity when it changed. onCreateDialog loads the saved code, builds the list
 * from three parallel arrays with the device's locale country moved near the top, and wires the
 * row clicks and the title's close button. Both handlers only record the choice and cancel the
 * dialog; saving and notifying happen in onCancel, guarded by the changed flag.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.CountryAdapter;
import com.obralix.musicforsoundcloud.model.CountryItem;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.ArrayList;
import java.util.List;

public class CountryDialog extends DialogFragment {

    /**
     * The three arrays run in parallel: entry i of countryNames, countryCodes and countryFlags
     * describes one row, and index 0 is the all-countries row with code COUNTRY_ALL.
     * buildCountryList reads all three at every index of countryNames, so an entry added to one
     * must go at the same index in the others.
     */
    private static final String[] countryNames = new String[]{"All countries","Afghanistan","Albania","Algeria","Andorra","Angola","Argentina","Armenia","Australia","Azerbaijan","Bahrain","Bangladesh","Belarus","Belgium","Bhutan","Bolivia","Brazil","Brunei","Bulgaria","Burkina Faso","Burundi","Cambodja","Cameroon","Canada","Chile","China","Colombia","Costa-Rica","Croatia","Cuba","Czech Republic","Denmark","Ecuador","Egypt","El-Salvador","Estonia","Ethiopia","Finland","France","Georgia","Germany","Ghana","Greece","Guatemala","Haiti","Honduras","Hong Kong","Hungary","Iceland","India","Indonesia","Iran","Iraq","Ireland","Israel","Italy","Jamaica","Japan","Jordan","Kazakhstan","Kenya","Laos","Latvia","Liberia","Libya","Luxembourg","Madagascar","Malaysia","Maldives","Malta","Mexico","Moldova","Monaco","Mongolia","Morocco","Mozambique","Myanmar","Nepal","Netherlands","New Zealand","Nigeria","North Korea","Norway","Oman","Pakistan","Palestine","Paraguay","Peru","Philippines","Poland","Portugal","Qatar","Romania","Russian Federation","Saudi Arabia","Senegal","Serbia","Singapore","Slovakia","Slovenia","South Africa","South Korea","Spain","Sweden","Switzerland","Syria","Taiwan","Tanzania","Thailand","Timor-Leste","Togo","Turkey","Ukraine","United Kingdom","USA","Uruguay","Uzbekistan","Venezuela","Vietnam","Yemen","Zambia","Zimbabwe"};
    private static final String[] countryCodes = new String[]{"COUNTRY_ALL","af","al","dz","ad","ao","ar","am","au","az","bh","bd","by","be","bt","bo","br","bn","bg","bf","bi","kh","cm","ca","cl","cn","co","cr","hr","cu","cz","dk","ec","eg","sv","ee","et","fi","fr","ge","de","gh","gr","gt","ht","hn","hk","hu","is","in","id","ir","iq","ie","il","it","jm","jp","jo","kz","ke","la","lv","lr","ly","lu","mg","my","mv","mt","mx","md","mc","mn","ma","mz","mm","np","nl","nz","ng","kp","no","om","pk","ps","py","pe","ph","pl","pt","qa","ro","ru","sa","sn","rs","sg","sk","si","za","kr","es","se","ch","sy","tw","tz","th","tl","tg","tr","ua","gb","us","uy","uz","ve","vn","ye","zm","zw"};
    private static final int[] countryFlags = new int[]{R.drawable.fl_all,R.drawable.fl_af,R.drawable.fl_al,R.drawable.fl_dz,R.drawable.fl_ad,R.drawable.fl_ao,R.drawable.fl_ar,R.drawable.fl_am,R.drawable.fl_au,R.drawable.fl_az,R.drawable.fl_bh,R.drawable.fl_bd,R.drawable.fl_by,R.drawable.fl_be,R.drawable.fl_bt,R.drawable.fl_bo,R.drawable.fl_bz,R.drawable.fl_bn,R.drawable.fl_bg,R.drawable.fl_bf,R.drawable.fl_bi,R.drawable.fl_kh,R.drawable.fl_cm,R.drawable.fl_ca,R.drawable.fl_cl,R.drawable.fl_cn,R.drawable.fl_co,R.drawable.fl_cr,R.drawable.fl_hr,R.drawable.fl_cu,R.drawable.fl_cz,R.drawable.fl_dk,R.drawable.fl_ec,R.drawable.fl_eg,R.drawable.fl_sv,R.drawable.fl_ee,R.drawable.fl_et,R.drawable.fl_fi,R.drawable.fl_fr,R.drawable.fl_ge,R.drawable.fl_de,R.drawable.fl_gh,R.drawable.fl_gr,R.drawable.fl_gt,R.drawable.fl_ht,R.drawable.fl_hn,R.drawable.fl_hk,R.drawable.fl_hu,R.drawable.fl_is,R.drawable.fl_in,R.drawable.fl_id,R.drawable.fl_ir,R.drawable.fl_iq,R.drawable.fl_ie,R.drawable.fl_il,R.drawable.fl_it,R.drawable.fl_jm,R.drawable.fl_jp,R.drawable.fl_jo,R.drawable.fl_kz,R.drawable.fl_ke,R.drawable.fl_la,R.drawable.fl_lv,R.drawable.fl_lr,R.drawable.fl_ly,R.drawable.fl_lu,R.drawable.fl_mg,R.drawable.fl_my,R.drawable.fl_mv,R.drawable.fl_mt,R.drawable.fl_mx,R.drawable.fl_md,R.drawable.fl_mc,R.drawable.fl_mn,R.drawable.fl_ma,R.drawable.fl_mz,R.drawable.fl_mm,R.drawable.fl_np,R.drawable.fl_nl,R.drawable.fl_nz,R.drawable.fl_ng,R.drawable.fl_kp,R.drawable.fl_no,R.drawable.fl_om,R.drawable.fl_pk,R.drawable.fl_ps,R.drawable.fl_py,R.drawable.fl_pe,R.drawable.fl_ph,R.drawable.fl_pl,R.drawable.fl_pt,R.drawable.fl_qa,R.drawable.fl_ro,R.drawable.fl_ru,R.drawable.fl_sa,R.drawable.fl_sn,R.drawable.fl_cs,R.drawable.fl_sg,R.drawable.fl_sk,R.drawable.fl_si,R.drawable.fl_za,R.drawable.fl_kr,R.drawable.fl_es,R.drawable.fl_se,R.drawable.fl_ch,R.drawable.fl_sy,R.drawable.fl_tw,R.drawable.fl_tz,R.drawable.fl_th,R.drawable.fl_tl,R.drawable.fl_tg,R.drawable.fl_tr,R.drawable.fl_ua,R.drawable.fl_gb,R.drawable.fl_us,R.drawable.fl_uy,R.drawable.fl_uz,R.drawable.fl_ve,R.drawable.fl_vn,R.drawable.fl_ye,R.drawable.fl_zm,R.drawable.fl_zw};

    /**
     * Set when a tapped code differs from selectedCountry, or when nothing was saved; onCancel
     * saves only while it is set.
     */
    private boolean changed = false;
    /**
     * The code loaded from preferences, then the code of the tapped row; null when nothing was
     * saved and nothing tapped.
     */
    private String selectedCountry;
    /**
     * Kept so the click listeners can cancel it; onCreateDialog assigns it before the dialog is
     * shown, so it is set whenever they run.
     */
    private android.support.v7.app.AlertDialog dialog;
    private List<CountryItem> countries;
    private CountryAdapter countryAdapter;

    /**
     * Returns one CountryItem per array entry in array order, except that a locale country found
     * among the codes moves to index 1. For example a locale country of "FR" becomes "fr"; France
     * is skipped in the loop and inserted at 1, giving All countries, France, Afghanistan and so
     * on. A null, empty or unknown locale country leaves array order.
     */
    private List<CountryItem> buildCountryList() {
        List<CountryItem> countries = new ArrayList<>();
        String countryCode = AppUtils.getLocaleCountry(getActivity());
        if (countryCode != null && !countryCode.isEmpty()) {
            // The codes are stored lower-case, so the locale value is lowered before the exact
            // comparison.
            countryCode = countryCode.toLowerCase();
            int index = -1;
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCode.equals(countryCodes[i])) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                // the device's own country goes right after "All countries"
                for (int i = 0; i < countryNames.length; i++) {
                    if (i != index) {
                        countries.add(new CountryItem(countryNames[i], countryCodes[i], countryFlags[i]));
                    }
                }
                CountryItem currentCountry = new CountryItem(countryNames[index], countryCodes[index], countryFlags[index]);
                // Inserting at 1 shifts every later row down by one and keeps All countries at 0.
                countries.add(1, currentCountry);
            } else {
                for (int i = 0; i < countryNames.length; i++) {
                    countries.add(new CountryItem(countryNames[i], countryCodes[i], countryFlags[i]));
                }
            }
        } else {
            for (int i = 0; i < countryNames.length; i++) {
                countries.add(new CountryItem(countryNames[i], countryCodes[i], countryFlags[i]));
            }
        }

        return countries;
    }

    /**
     * Writes under the same file and key that onCreateDialog reads; apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void saveCountry(String country) {
        SharedPreferences p = getActivity().getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("COUNTRY_SEL", country);
        editor.apply();
    }

    /**
     * Runs for Back and for both dialog.cancel() calls, so every choice made in the list ends
     * here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // With nothing saved and nothing tapped, closing the dialog still stores COUNTRY_ALL, so
        // the next opening finds a saved value.
        if (selectedCountry == null) {
            selectedCountry = "COUNTRY_ALL";
            changed = true;
        }
        if (changed) {
            // Cleared before saving so a second cancel on this instance does not save and notify
            // again.
            changed = false;
            saveCountry(selectedCountry);
            // MainActivity is asked to refresh its adapter; any other host gets result code 50 for
            // its caller.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshAdapter();
            } else {
                getActivity().setResult(50);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        SharedPreferences p = getActivity().getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", Context.MODE_PRIVATE);
        // null when nothing has been saved yet, which onCancel later turns into COUNTRY_ALL.
        selectedCountry = p.getString("COUNTRY_SEL", null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_choose_country, null);
        countries = buildCountryList();
        ListView countryList = (ListView) layout.findViewById(R.id.lv_country);
        countryAdapter = new CountryAdapter(getActivity(), countries, selectedCountry);
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the reordered countries list, not the arrays, because the
                // locale country may have moved to index 1.
                CountryItem country = countries.get(position);
                if (selectedCountry == null) {
                    selectedCountry = country.getCode();
                    changed = true;
                } else if (!selectedCountry.equals(country.getCode())) {
                    selectedCountry = country.getCode();
                    changed = true;
                }
                // cancel() fires the DialogFragment's cancel listener, so onCancel does the
                // saving.
                dialog.cancel();
            }
        });
        builder.setView(layout);

        View title = inflater.inflate(R.layout.dialog_choose_country_title, null);
        builder.setCustomTitle(title);

        ImageButton close = (ImageButton) title.findViewById(R.id.ib_country_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fade starts and the dialog is cancelled right away, without waiting for the
                // animation to end.
                v.startAnimation(HomeConfig.fadeAnimation);
                dialog.cancel();
            }
        });

        dialog = builder.create();
        return dialog;
    }
}
