/*
 * Shows the loyalty point entries as a vertical list built in code, with the data taken from the
 * response held by LoyaltyFragment. onAttach registers this fragment on LoyaltyActivity as
 * pointsFragment. Updates are stored and passed to the adapter once it exists.
 */
package ir.torravel.prestashop.referralbyphone;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.adapters.LoyaltyOrderAdapter;

public class LoyaltyListFragment extends LoyaltyFragment {
    private LoyaltyOrderAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.response == null || this.response.data == null) {
            // With no response yet, no view is created, the adapter stays null, and updateResponse
            // only stores new data.
            return null;
        }
        adapter = new LoyaltyOrderAdapter(this.response.data);
        RecyclerView view = new RecyclerView(this.activity);
        // Adds 4dp above and below the list.
        view.setPadding(0, ToolsCore.dpToPx(4), 0, ToolsCore.dpToPx(4));
        view.setAdapter(adapter);
        view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // super.onAttach has to run first so that activity is not null here.
        this.activity.pointsFragment = this;
    }

    public void updateResponse(Loyalty.GetLoyaltyResponse response) {
        setResponse(response);
        if (adapter != null) {
            // Passes the new data to the adapter already shown instead of building a new list.
            adapter.setData(response.data);
        }
    }
}
