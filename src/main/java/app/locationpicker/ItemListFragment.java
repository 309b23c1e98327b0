/*
 * Shows the saved locations in a RecyclerView backed by LocationAdapter. When its view is created
 * it first sets the host's chrome through the ViewController (toolbar shown, drawer and
 * add-location item off), then builds the list, and onDestroyView detaches the adapter again.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.forecast.LocationAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * List of saved locations. The add button asks the host to open the add-location screen.
 */
public class ItemListFragment extends BaseFragment {
    private RecyclerView recyclerView;

    public ItemListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_list, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter, which was given this fragment and the RecyclerView, once the view is
        // gone.
        this.recyclerView.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Non-null here, since onViewCreated runs only after onAttach has set the controller.
        ViewController controller = this.getViewController();
        controller.setToolbarVisible(true);
        controller.setDrawerEnabled(false);
        controller.setAddLocationItemVisible(false);
        controller.resetToolbar();

        this.recyclerView = view.findViewById(R.id.list_recycler);
        // Item changes never resize the list itself, so RecyclerView can skip a full relayout on
        // updates.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives both the fragment and the RecyclerView it fills.
        this.recyclerView.setAdapter(new LocationAdapter(this, this.recyclerView));
        FloatingActionButton floatingActionButton = view.findViewById(R.id.location_add);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The add-location screen opens with animation.
                ItemListFragment.this.getViewController().addLocation(true, true);
            }
        });
    }
}
